<%@ page contentType="text/html; charset=UTF-8" import="com.hp.ov.portal.core.Profile,com.hp.ov.portal.util.XMLHelper" %><%
  Profile profile = (Profile) request.getAttribute("portalProfile");
  String module = request.getParameter("module");
%>
<html>
<head>
<title>Remove module</title>
<link rel="stylesheet" type="text/css" href="<%= profile.getColorSchemeUrl() %>">
</head>
<body>
<h2>Remove the module "<%= XMLHelper.encodeText(profile.getModuleTitle(module)) %>" from the page?</h2>
<p><a href="<%= profile.getModuleRemoveUrl(module) %>">Remove</a>
 | <a href="<%= profile.getPortalHomeUrl() %>/">Cancel</a></p>
</body>
</html>
