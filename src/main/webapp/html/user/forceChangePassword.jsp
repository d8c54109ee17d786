<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	String title = "修改密码";
	boolean force = true;
%><%@ include file="/WEB-INF/jspf/password-form.jspf" %>
