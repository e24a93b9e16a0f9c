<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>请登录</title></head>
<body>
<h3>请登录</h3>
<p>访问本页需要登录（或使用动态授权口令pobatokenid）。</p>
<p id="cmd"><%= String.valueOf(request.getAttribute("cmd")).replace("&", "&amp;").replace("<", "&lt;") %></p>
</body>
</html>
