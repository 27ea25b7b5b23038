<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.hp.ov.portal.core.Profile,com.hp.ov.portal.util.NameAndTitle,com.hp.ov.portal.util.PortalIDs,com.hp.ov.portal.util.XMLHelper" %><%
  Profile profile = (Profile) request.getAttribute("portalProfile");
  String currentTab = profile.getCurrentTab();
  String refresh = profile.getRefreshRate();
  String errorMessage = request.getParameter("errorMessage");
%>
<html>
<head>
<title>Portal</title>
<link rel="stylesheet" type="text/css" href="<%= profile.getColorSchemeUrl() %>">
<% if (refresh != null && refresh.length() > 0 && !refresh.equals("0")) { %>
<meta http-equiv="refresh" content="<%= refresh %>;URL=<%= profile.getRefreshUrl() %>">
<% } %>
</head>
<body>
<% if (profile.getShowHeader()) { %>
<div class="header">
  <%= profile.getPortalHeader() == null ? "" : profile.getPortalHeader() %>
  <% if (profile.getShowUserDisplayName()) { %><span class="displayname"><%= XMLHelper.encodeText(profile.getUserDisplayName()) %></span><% } %>
  <% if (profile.getShowDateTime()) { %><span class="date"><%= java.text.DateFormat.getDateTimeInstance().format(new Date()) %></span><% } %>
  <% if (profile.getPortalOptionsUrl() != null) { %><a href="<%= profile.getPortalOptionsUrl() %>">Options</a><% } %>
  <% if (profile.hasPermission("2")) { %><a href="<%= PortalIDs.makePortalActionURL("Edit", response) %>">Edit page</a><% } %>
  <% if (profile.getPortalAdminUrl() != null) { %><a href="<%= profile.getPortalAdminUrl() %>">Administration</a><% } %>
  <a href="<%= profile.getPortalHelpUrl() %>">Help</a>
  <% if (profile.getPortalLogoutUrl() != null) { %><a href="<%= profile.getPortalLogoutUrl() %>">Logout</a><% } %>
</div>
<% } %>
<% if (errorMessage != null) { %><p class="error"><%= XMLHelper.encodeText(errorMessage) %></p><% } %>
<% if (profile.getShowTabs()) { %>
<div class="tabs">
<% for (Iterator i = profile.getAllTabs().iterator(); i.hasNext(); ) {
     NameAndTitle tab = (NameAndTitle) i.next(); %>
  <a class="<%= tab.getName().equals(currentTab) ? "current" : "tab" %>" href="<%= profile.getTabUrl(tab.getName()) %>"><%= XMLHelper.encodeText(tab.getTitle()) %></a>
<% } %>
</div>
<% } %>
<table width="100%"><tr valign="top">
<% for (Iterator c = profile.getColumns(currentTab).iterator(); c.hasNext(); ) {
     NameAndTitle column = (NameAndTitle) c.next(); %>
<td class="<%= column.getTitle() %>">
<%   for (Iterator m = profile.getModules(currentTab, column.getName()).iterator(); m.hasNext(); ) {
       NameAndTitle module = (NameAndTitle) m.next();
       String id = module.getName();
       boolean rolledUp = profile.isModuleRolledUp(id); %>
  <div class="module">
    <div class="moduletitle"><%= XMLHelper.encodeText(module.getTitle()) %>
      <a href="<%= rolledUp ? profile.getModuleRollDnUrl(id) : profile.getModuleRollUpUrl(id) %>"><%= rolledUp ? "Roll down" : "Roll up" %></a>
      <% if (profile.getModuleEditUrl(id) != null) { %><a href="<%= profile.getModuleEditUrl(id) %>">Edit</a><% } %>
      <% if (profile.getModuleHelpUrl(id) != null) { %><a href="<%= profile.getModuleHelpUrl(id) %>">Help</a><% } %>
      <a href="<%= profile.getModuleShowWindowUrl(id) %>" target="_blank">Window</a>
      <% if (profile.getModuleRemoveUrl(id) != null) { %><a href="<%= PortalIDs.makePortalActionURL("ConfirmRemoveModule", id, response) %>">Remove</a><% } %>
    </div>
<%     if (!rolledUp) {
         profile.getModuleOutput(out, id);
         profile.getModuleFooter(out, id);
       } %>
  </div>
<%   } %>
</td>
<% } %>
</tr></table>
</body>
</html>
