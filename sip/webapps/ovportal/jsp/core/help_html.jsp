<%
  // /helpservlet?topic=<topic>: the help page <topic>.html as /Help/ shows it; no topic, the portal's help
  String topic = request.getParameter("topic");
  request.getRequestDispatcher("/Help/" + (topic == null ? "portal" : topic) + ".html").forward(request, response);
%>
