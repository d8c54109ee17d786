<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
  注销：结束会话，清除“记住我”的Cookie，回到登录页面
--%><%
	session.removeAttribute("MF_QUERYRESULT"); // 会话有效时解除，其valueUnbound要读会话
	session.invalidate();
	Cookie[] cookies = request.getCookies();
	for (int i = 0; cookies != null && i < cookies.length; i++) {
		String name = cookies[i].getName();
		if ("MFREMBERME".equals(name) || "MFDIGITALID".equals(name) || "MFNICKNAME".equals(name)) {
			Cookie cookie = new Cookie(name, "");
			cookie.setPath("/magicflu/");
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
	}
	String spaceId = request.getParameter("spaceId");
	response.sendRedirect("/magicflu/html/login-all.jsp"
			+ (spaceId == null ? "" : "?spaceId=" + java.net.URLEncoder.encode(spaceId, "UTF-8")));
%>
