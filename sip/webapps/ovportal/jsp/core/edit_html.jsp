<% String heading = "Edit"; %><%@ include file="module.jspf" %>
