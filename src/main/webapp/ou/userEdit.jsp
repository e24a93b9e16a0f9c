<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%@ taglib uri="/WEB-INF/chx.tld" prefix="chx" %>
<chx:getDictID file="ou-sysconfig" catagory="user-status" id="statusIds" name="statusNames"/>
<chx:getContentID sql="select ORGCODE,ORGNAME from ou_organize order by ORGCODE" id="orgIds" name="orgNames"/>
<%!
	static String text(Object o) {
		return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	static String options(Object ids, Object names, Object selected) {
		String s = "";
		for (int i = 0; ids != null && i < ((List) ids).size(); i++) {
			Object id = ((List) ids).get(i);
			s += "<option value=\"" + text(id) + "\"" + (id.equals(selected) ? " selected" : "") + ">"
				+ text(((List) names).get(i)) + "</option>";
		}
		return s;
	}
%>
<%
	Map f = (Map) request.getAttribute("objForm");
	if (f == null) f = new HashMap();
	boolean isNew = "add".equals(request.getAttribute("actionType"));
%>
<html>
<head><title><%= isNew ? "新增用户" : "修改用户" %></title></head>
<body>
<h3><%= isNew ? "新增用户" : "修改用户" %></h3>
<% if (request.getAttribute("error") != null) { %><p id="error"><%= text(request.getAttribute("error")) %></p><% } %>
<form action="ouUser.do" method="post">
	<input type="hidden" name="actionType" value="<%= isNew ? "save" : "update" %>"/>
	<input type="hidden" name="$id" value="<%= text(f.get("$id")) %>"/>
	用户代码 <input name="$userid" value="<%= text(f.get("$userid")) %>"/><br/>
	用户名 <input name="$username" value="<%= text(f.get("$username")) %>"/><br/>
	密码 <input type="password" name="$password" value="<%= text(f.get("$password")) %>"/><br/>
	机构 <select name="$orgcode"><%= options(pageContext.getAttribute("orgIds"), pageContext.getAttribute("orgNames"), f.get("$orgcode")) %></select><br/>
	状态 <select name="$status"><%= options(pageContext.getAttribute("statusIds"), pageContext.getAttribute("statusNames"), f.get("$status")) %></select><br/>
	<input type="submit" value="保存"/> <a href="ouUser.do?actionType=query">返回</a>
</form>
</body>
</html>
