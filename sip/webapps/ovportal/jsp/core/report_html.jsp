<% String heading = "Report"; %><%@ include file="module.jspf" %>
