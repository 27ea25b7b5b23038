<%@ page contentType="text/html; charset=UTF-8" import="com.hp.ov.portal.util.PortalIDs" %>
<jsp:useBean id="error_msg" scope="session" class="com.hp.ov.portal.security.LoginErrorMsg"/>
<html>
<head><title>Portal logout</title></head>
<body>
<h2>You are logged out.</h2>
<p><%= error_msg.getErrorMsg() %></p>
<p><a href="<%= PortalIDs.PORTAL_URL + "/" %>">Log in again</a></p>
</body>
</html>
