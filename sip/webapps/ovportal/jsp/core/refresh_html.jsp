<%@ page contentType="text/html; charset=UTF-8" %><%
  // the action is done: show the portal page again
  response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/"));
%>
