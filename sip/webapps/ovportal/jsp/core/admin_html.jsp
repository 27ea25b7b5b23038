<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.hp.ov.portal.core.AdminBean,com.hp.ov.portal.core.Profile,com.hp.ov.portal.util.NameAndTitle,com.hp.ov.portal.util.XMLHelper" %><%
  Profile profile = (Profile) request.getAttribute("portalProfile");
  AdminBean adminBean = (AdminBean) session.getAttribute("adminBean");
  adminBean.setCurrentTab(request);
  String currentTab = adminBean.getCurrentTab();
  String errorMessage = request.getParameter("errorMessage");
%>
<html>
<head>
<title>Portal administration</title>
<link rel="stylesheet" type="text/css" href="<%= adminBean.getColorSchemeUrl(request) %>">
</head>
<body>
<div class="header">
  <span class="displayname"><%= XMLHelper.encodeText(profile.getUserDisplayName()) %></span>
  <% if (profile.getPortalLogoutUrl() != null) { %><a href="<%= profile.getPortalLogoutUrl() %>">Logout</a><% } %>
</div>
<% if (errorMessage != null) { %><p class="error"><%= XMLHelper.encodeText(errorMessage) %></p><% } %>
<div class="tabs">
<% for (Iterator i = adminBean.getAllTabs().iterator(); i.hasNext(); ) {
     NameAndTitle tab = (NameAndTitle) i.next(); %>
  <a class="<%= tab.getName().equals(currentTab) ? "current" : "tab" %>" href="<%= adminBean.getTabUrl(tab.getName(), request) %>"><%= XMLHelper.encodeText(tab.getTitle()) %></a>
<% } %>
</div>
<div class="module">
<% profile.getModuleOutput(out, currentTab); %>
</div>
</body>
</html>
