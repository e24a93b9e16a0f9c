<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,cn.com.norvezo.util.PageControl" %>
<%@ taglib uri="/WEB-INF/chx.tld" prefix="chx" %>
<chx:getDictID file="ou-sysconfig" catagory="user-status" id="statusIds" name="statusNames"/>
<chx:getContentID sql="select ORGCODE,ORGNAME from ou_organize order by ORGCODE" id="orgIds" name="orgNames"/>
<%!
	static String text(Object o) {
		return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	static String name(Object ids, Object names, Object key) {
		int i = ids == null ? -1 : ((List) ids).indexOf(key);
		return i < 0 ? text(key) : text(((List) names).get(i));
	}
%>
<%
	String[] conditions = {"q_like_x_username", "q_equal_x_status", "q_more_equ_id", "q_from_x_id", "q_to_x_id"};
	String query = "";
	for (int i = 0; i < conditions.length; i++) {
		String v = request.getParameter(conditions[i]);
		if (v != null) query += "&" + conditions[i] + "=" + java.net.URLEncoder.encode(v, "UTF-8");
	}
	List statusIds = (List) pageContext.getAttribute("statusIds");
	List statusNames = (List) pageContext.getAttribute("statusNames");
%>
<html>
<head><title>用户列表</title></head>
<body>
<h3>用户列表</h3>
<% if (request.getAttribute("error") != null) { %><p id="error"><%= text(request.getAttribute("error")) %></p><% } %>
<form action="ouUser.do" method="post">
	<input type="hidden" name="actionType" value="query"/>
	用户名 <input name="q_like_x_username" value="<%= text(request.getParameter("q_like_x_username")) %>"/>
	状态 <select name="q_equal_x_status"><option value="">全部</option>
	<% for (int i = 0; statusIds != null && i < statusIds.size(); i++) { %>
		<option value="<%= text(statusIds.get(i)) %>"><%= text(statusNames.get(i)) %></option>
	<% } %>
	</select>
	编号从 <input name="q_from_x_id" size="4" value="<%= text(request.getParameter("q_from_x_id")) %>"/>
	到 <input name="q_to_x_id" size="4" value="<%= text(request.getParameter("q_to_x_id")) %>"/>
	<input type="submit" value="查询"/>
</form>
<form action="ouUser.do" method="post">
<input type="hidden" name="actionType" value="delete"/>
<table border="1">
	<tr><th></th><th>编号</th><th>用户代码</th><th>用户名</th><th>机构</th><th>状态</th></tr>
<%
	List rows = (List) request.getAttribute("RecordSet");
	for (int i = 0; rows != null && i < rows.size(); i++) {
		Map row = (Map) rows.get(i);
%>
	<tr class="row">
		<td><input type="checkbox" name="selected" value="<%= text(row.get("$id")) %>"/></td>
		<td><a href="ouUser.do?actionType=find&amp;doKey=<%= text(row.get("$id")) %>"><%= text(row.get("$id")) %></a></td>
		<td><%= text(row.get("$userid")) %></td>
		<td><%= text(row.get("$username")) %></td>
		<td><%= name(pageContext.getAttribute("orgIds"), pageContext.getAttribute("orgNames"), row.get("$orgcode")) %></td>
		<td><%= name(statusIds, statusNames, row.get("$status")) %></td>
	</tr>
<% } %>
</table>
<%
	PageControl pc = (PageControl) request.getAttribute("pagectl");
	if (pc != null) {
%>
<p id="pages">第<%= pc.currentPage %>/<%= pc.totalPage %>页，共<%= pc.totalRow %>条
	<a href="ouUser.do?actionType=prev&amp;toPage=<%= pc.currentPage %><%= text(query) %>">上一页</a>
	<a href="ouUser.do?actionType=next&amp;toPage=<%= pc.currentPage %><%= text(query) %>">下一页</a>
</p>
<% } %>
<input type="submit" value="删除选中"/> <a href="ouUser.do?actionType=add">新增</a>
</form>
</body>
</html>
