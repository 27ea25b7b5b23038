<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.hp.ov.portal.core.Profile,com.hp.ov.portal.util.NameAndTitle,com.hp.ov.portal.util.PortalIDs,com.hp.ov.portal.util.XMLHelper" %><%
  Profile profile = (Profile) request.getAttribute("portalProfile");
  String tabID = request.getParameter("tabID");
  String title = "";
  String columnList = "1:wide,2:narrow";
  if (tabID != null) {
    // an existing tab: its columns by their 1-based positions
    title = profile.getTabTitle(tabID);
    StringBuffer sb = new StringBuffer();
    for (Iterator i = profile.getColumns(tabID).iterator(); i.hasNext(); )
      sb.append(sb.length() > 0 ? "," : "").append(((NameAndTitle) i.next()).getName());
    columnList = sb.toString();
  }
%>
<html>
<head>
<title>Portal tab</title>
<link rel="stylesheet" type="text/css" href="<%= profile.getColorSchemeUrl() %>">
</head>
<body>
<h2><%= tabID == null ? "Add a tab" : "Edit the tab" %></h2>
<form method="post" action="<%= response.encodeURL(PortalIDs.PORTAL_URL + "/") %>">
<input type="hidden" name="portalAction" value="HandleTabEdit">
<input type="hidden" name="returnURL" value="selectTab">
<% if (tabID != null) { %><input type="hidden" name="tabID" value="<%= XMLHelper.encodeAttribute(tabID) %>"><% } %>
<table>
<tr><td>Name</td><td><input type="text" name="tabName" value="<%= XMLHelper.encodeAttribute(title) %>"></td></tr>
<tr><td>Columns</td><td><input type="text" name="columnList" value="<%= columnList %>">
  (comma-separated: the position of a column to keep, or -1:wide / -1:narrow for a new one)</td></tr>
<tr><td></td><td><input type="submit" value="Save"></td></tr>
</table>
</form>
</body>
</html>
