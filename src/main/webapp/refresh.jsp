<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>刷新框架配置</title></head>
<body>
<h3>刷新框架配置</h3>
<p>框架配置只能从服务器本机刷新；服务器日志记录了本次请求的结果。</p>
</body>
</html>
