<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Portal</title></head>
<body>
<h2>No authentication is available.</h2>
<p>The portal's authentication provider could not be started. Please contact your portal administrator.</p>
</body>
</html>
