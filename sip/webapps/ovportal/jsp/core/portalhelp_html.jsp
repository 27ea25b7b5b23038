<%@ page contentType="text/html; charset=UTF-8" import="com.hp.ov.portal.core.Profile" %><%
  // the help file of the path /Help/<file>, as it is
  ((Profile) request.getAttribute("portalProfile")).getHelpOutput(out);
%>
