<% String heading = "Module"; %><%@ include file="module.jspf" %>
