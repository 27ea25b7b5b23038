<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.hp.ov.portal.core.Profile,com.hp.ov.portal.util.NameAndTitle,com.hp.ov.portal.util.PortalIDs,com.hp.ov.portal.util.XMLHelper" %><%
  Profile profile = (Profile) request.getAttribute("portalProfile");
  String tab = profile.getCurrentTab();
%>
<html>
<head>
<title>Edit the page</title>
<link rel="stylesheet" type="text/css" href="<%= profile.getColorSchemeUrl() %>">
</head>
<body>
<h2>Edit the tab "<%= XMLHelper.encodeText(profile.getTabTitle(tab)) %>"</h2>
<table width="100%"><tr valign="top">
<% for (Iterator c = profile.getColumns(tab).iterator(); c.hasNext(); ) {
     NameAndTitle column = (NameAndTitle) c.next();
     String col = column.getName(); %>
<td class="<%= column.getTitle() %>">
  <p>Column <%= col %> (<%= column.getTitle() %>)
    <a href="<%= PortalIDs.makeTabActionURL("EditColumn", tab, new com.hp.ov.portal.util.Pair[] { new com.hp.ov.portal.util.Pair("colID", col) }, response) %>">Edit column</a></p>
  <ul>
<%   for (Iterator m = profile.getModules(tab, col).iterator(); m.hasNext(); ) {
       NameAndTitle module = (NameAndTitle) m.next(); %>
    <li><%= XMLHelper.encodeText(module.getTitle()) %>
      <% if (profile.getModuleEditUrl(module.getName()) != null) { %><a href="<%= profile.getModuleEditUrl(module.getName()) %>">Edit</a><% } %>
      <a href="<%= PortalIDs.makePortalActionURL("ConfirmRemoveModule", module.getName(), response) %>">Remove</a></li>
<%   } %>
  </ul>
  <form method="post" action="<%= response.encodeURL(PortalIDs.PORTAL_URL + "/") %>">
    <input type="hidden" name="portalAction" value="AddModule">
    <input type="hidden" name="AddSheet" value="<%= XMLHelper.encodeAttribute(tab) %>">
    <input type="hidden" name="AddColumn" value="<%= col %>">
    <select name="AddModuleClassID">
<%   for (Iterator r = profile.getModuleRegistrationNames(tab, col).iterator(); r.hasNext(); ) {
       NameAndTitle reg = (NameAndTitle) r.next(); %>
      <option value="<%= reg.getName() %>"><%= XMLHelper.encodeText(reg.getTitle()) %></option>
<%   } %>
    </select>
    <input type="submit" value="Add">
  </form>
</td>
<% } %>
</tr></table>
<p><a href="<%= profile.getPortalHomeUrl() %>/">Back to the portal</a></p>
</body>
</html>
