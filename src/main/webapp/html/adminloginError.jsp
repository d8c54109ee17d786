<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	String title = "管理员登录";
	boolean admin = true;
%><%@ include file="/WEB-INF/jspf/login-form.jspf" %>
