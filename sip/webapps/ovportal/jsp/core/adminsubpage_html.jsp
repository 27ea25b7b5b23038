<% String heading = "Administration"; %><%@ include file="module.jspf" %>
