<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.hp.ov.portal.core.Profile,com.hp.ov.portal.util.NameAndTitle,com.hp.ov.portal.util.PortalIDs,com.hp.ov.portal.util.XMLHelper" %><%!
  // the options of a select, the current value selected
  static String options(List pairs, String current) {
    StringBuffer sb = new StringBuffer();
    for (Iterator i = pairs.iterator(); i.hasNext(); ) {
      NameAndTitle p = (NameAndTitle) i.next();
      sb.append("<option value=\"").append(XMLHelper.encodeAttribute(p.getName())).append('"');
      if (p.getName().equals(current)) sb.append(" selected");
      sb.append('>').append(XMLHelper.encodeText(p.getTitle())).append("</option>\n");
    }
    return sb.toString();
  }
%><%
  Profile profile = (Profile) request.getAttribute("portalProfile");
  List tabs = profile.getAllTabs();
  StringBuffer tabList = new StringBuffer();
  for (Iterator i = tabs.iterator(); i.hasNext(); )
    tabList.append(tabList.length() > 0 ? "," : "").append(((NameAndTitle) i.next()).getName());
%>
<html>
<head>
<title>Portal options</title>
<link rel="stylesheet" type="text/css" href="<%= profile.getColorSchemeUrl() %>">
</head>
<body>
<h2>Options</h2>
<form method="post" action="<%= response.encodeURL(PortalIDs.PORTAL_URL + "/") %>">
<input type="hidden" name="portalAction" value="ModifyOptions">
<input type="hidden" name="nextPage" value="<%= request.getContextPath() %>/">
<table>
<tr><td>Display name</td><td><input type="text" name="NameEdit" value="<%= XMLHelper.encodeAttribute(profile.getUserDisplayName()) %>"></td></tr>
<tr><td>Colour scheme</td><td><select name="ColorCombo"><%= options(profile.getColorSchemes(), profile.getColorSchemeUrl()) %></select></td></tr>
<% if (profile.hasPermission("2")) { %>
<tr><td>Refresh</td><td><select name="RefreshCombo"><%= options(profile.getRefreshRates(), profile.getRefreshRate()) %></select></td></tr>
<tr><td>Default tab</td><td><select name="SelectTab"><%= options(tabs, profile.getDefaultTab()) %></select></td></tr>
<tr><td>Show name</td><td><select name="showDisplayName">
  <option value="yes"<%= profile.getShowUserDisplayName() ? " selected" : "" %>>yes</option>
  <option value="no"<%= profile.getShowUserDisplayName() ? "" : " selected" %>>no</option></select></td></tr>
<tr><td>Show date</td><td><select name="showDateTime">
  <option value="yes"<%= profile.getShowDateTime() ? " selected" : "" %>>yes</option>
  <option value="no"<%= profile.getShowDateTime() ? "" : " selected" %>>no</option></select></td></tr>
<tr><td>Tab order (tab ids)</td><td><input type="text" name="tabList" value="<%= tabList %>"></td></tr>
<% } %>
<tr><td>Role</td><td><select name="Role"><%= options(profile.getAllUserRoles(), profile.getCurrentUserRole()) %></select></td></tr>
<tr><td></td><td><input type="submit" value="Save"></td></tr>
</table>
</form>
<% if (profile.hasPermission("2")) { %>
<h3>Tabs</h3>
<table>
<% for (Iterator i = tabs.iterator(); i.hasNext(); ) {
     NameAndTitle tab = (NameAndTitle) i.next(); %>
<tr><td><%= XMLHelper.encodeText(tab.getTitle()) %> (<%= tab.getName() %>)</td>
  <td><a href="<%= PortalIDs.makeTabActionURL("EditTab", tab.getName(), response) %>">Edit</a></td>
  <td><a href="<%= PortalIDs.makeTabActionURL("RemoveTab", tab.getName(), response) %>">Remove</a></td></tr>
<% } %>
</table>
<p><a href="<%= PortalIDs.makePortalActionURL("AddTab", response) %>">Add a tab</a>
 | <% } else { %><p><% } %><a href="<%= profile.getPortalHomeUrl() %>/">Back to the portal</a></p>
</body>
</html>
