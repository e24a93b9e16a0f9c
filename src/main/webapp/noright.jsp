<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>没有权限</title></head>
<body>
<h3>没有权限</h3>
<p id="error"><%= String.valueOf(request.getAttribute("error")).replace("&", "&amp;").replace("<", "&lt;") %></p>
</body>
</html>
