<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.hp.ov.portal.core.Profile,com.hp.ov.portal.util.NameAndTitle,com.hp.ov.portal.util.PortalIDs,com.hp.ov.portal.util.XMLHelper" %><%
  Profile profile = (Profile) request.getAttribute("portalProfile");
  String tab = request.getParameter("tabID");
  String col = request.getParameter("colID");
  StringBuffer columnList = new StringBuffer();
  List modules = profile.getModules(tab, col);
  for (int i = 1; i <= modules.size(); i++)
    columnList.append(i > 1 ? "," : "").append(i);
%>
<html>
<head>
<title>Edit the column</title>
<link rel="stylesheet" type="text/css" href="<%= profile.getColorSchemeUrl() %>">
</head>
<body>
<h2>Column <%= XMLHelper.encodeText(col) %> of the tab "<%= XMLHelper.encodeText(profile.getTabTitle(tab)) %>"</h2>
<ol>
<% for (Iterator m = modules.iterator(); m.hasNext(); ) { %>
  <li><%= XMLHelper.encodeText(((NameAndTitle) m.next()).getTitle()) %></li>
<% } %>
</ol>
<p>Modules that may be added (-1:classid):</p>
<ul>
<% for (Iterator r = profile.getModuleRegistrationNames(tab, col).iterator(); r.hasNext(); ) {
     NameAndTitle reg = (NameAndTitle) r.next(); %>
  <li><%= XMLHelper.encodeText(reg.getTitle()) %>: <%= reg.getName() %></li>
<% } %>
</ul>
<form method="post" action="<%= response.encodeURL(PortalIDs.PORTAL_URL + "/") %>">
<input type="hidden" name="portalAction" value="HandleColumnEdit">
<input type="hidden" name="tabID" value="<%= XMLHelper.encodeAttribute(tab) %>">
<input type="hidden" name="colID" value="<%= XMLHelper.encodeAttribute(col) %>">
<input type="hidden" name="returnURL" value="<%= request.getContextPath() %>/">
Modules in their new order (comma-separated positions above, -1:classid for a new one):
<input type="text" name="columnList" value="<%= columnList %>">
<input type="submit" value="Save">
</form>
</body>
</html>
