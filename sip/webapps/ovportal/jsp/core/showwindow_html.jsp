<% String heading = "Window"; %><%@ include file="module.jspf" %>
