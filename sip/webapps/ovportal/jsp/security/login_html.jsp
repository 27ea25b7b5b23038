<%@ page contentType="text/html; charset=UTF-8" import="com.hp.ov.portal.security.LoginErrorMsg,com.hp.ov.portal.util.PortalIDs" %>
<jsp:useBean id="error_msg" scope="session" class="com.hp.ov.portal.security.LoginErrorMsg"/>
<html>
<head><title>Portal login</title></head>
<body>
<h2>Portal login</h2>
<%= error_msg.getErrorMsg() %>
<form method="post" action="<%= response.encodeURL(PortalIDs.PORTAL_URL + "/") %>">
<table>
<tr><td>User name:</td><td><input type="text" name="J_USERNAME"></td></tr>
<tr><td>Password:</td><td><input type="password" name="J_PASSWORD"></td></tr>
<tr><td></td><td><input type="submit" value="Log in"></td></tr>
</table>
</form>
</body>
</html>
