<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Close</title></head>
<body onload="window.close()">
<p>This window can be closed.</p>
</body>
</html>
