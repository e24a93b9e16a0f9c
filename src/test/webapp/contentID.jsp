<%@ page contentType="text/plain; charset=UTF-8" %><%@ taglib uri="/WEB-INF/chx.tld" prefix="chx" %>
<chx:getContentID sql="select id, username from ou_user where id<=3 order by id" id="ids" name="names"/>
<%= pageContext.getAttribute("ids") %>|<%= pageContext.getAttribute("names") %>
