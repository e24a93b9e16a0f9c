<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>运行结果</title></head>
<body>
<h3>运行结果</h3>
<p id="error"><%= String.valueOf(request.getAttribute("error")).replace("&", "&amp;").replace("<", "&lt;") %></p>
</body>
</html>
