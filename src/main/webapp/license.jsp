<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,cn.com.norvezo.frame.FrameData" %>
<%!
	static final String[] FIELDS = {"serialno", "Version", "DeadLine", "IP", "From", "MAC", "ip1", "mac1",
		"Organize", "ou", "eform", "System", "Name", "cms", "portal", "workflow", "UserNumber"};
	static String text(Object o) {
		return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
%>
<%
	FrameData fd = FrameData.getInstance();
	String message = null;
	if ("POST".equals(request.getMethod())) {
		try {
			fd.saveLicense(request);
			message = "LICENSE信息已保存，重新启动后生效。";
		} catch (Exception e) {
			message = e.getMessage();
		}
	}
	try {
		fd.loadLicense(request);
	} catch (Exception e) {
		if (message == null) message = "读取LICENSE错误：" + e.getMessage();
	}
	Map content = (Map) request.getAttribute("objContent");
	if (content == null) content = new HashMap();
%>
<html>
<head><title>LICENSE信息</title></head>
<body>
<h3>LICENSE信息</h3>
<% if (message != null) { %><p id="message"><%= text(message) %></p><% } %>
<form action="license.jsp" method="post">
<table>
<% for (int i = 0; i < FIELDS.length; i++) { %>
	<tr><td><%= FIELDS[i] %></td><td><input name="<%= FIELDS[i] %>" value="<%= text(content.get(FIELDS[i])) %>" size="60"/></td></tr>
<% } %>
</table>
<input type="submit" value="保存"/>
</form>
</body>
</html>
