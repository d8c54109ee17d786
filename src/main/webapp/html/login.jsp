<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	String title = "用户登录";
	boolean admin = false;
%><%@ include file="/WEB-INF/jspf/login-form.jspf" %>
