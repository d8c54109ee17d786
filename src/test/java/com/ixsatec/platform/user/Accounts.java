package com.ixsatec.platform.user;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 测试用的账号、空间和会话（经HTTP在运行中的平台上创建，名称各不相同）
 */
public class Accounts {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	/**
	 * 不重复的名称（英文字母和数字）
	 */
	public static String unique(String prefix) {
		return prefix + Long.toString(System.currentTimeMillis() % 100000000L, 36) + COUNTER.incrementAndGet();
	}

	/**
	 * 管理员新建一个登录账号（密码为空时与账号相同），返回其id
	 */
	public static String newUser(String account, String name) throws Exception {
		Session admin = RunningPlatform.admin();
		String id = admin.post("/magicflu/service/users", "<entry><content type=\"xml\"><user><account>" + account
				+ "</account><xname>" + name + "</xname></user></content></entry>", "text/xml; charset=UTF-8");
		if (admin.status != 201)
			throw new IllegalStateException(id);
		return id.trim();
	}

	/**
	 * 管理员新建一个需登录访问的空间，返回其id
	 */
	public static String newSpace(String label) throws Exception {
		Session admin = RunningPlatform.admin();
		String id = admin.post("/magicflu/service/spaces", "<entry><content type=\"xml\"><workspace><label>" + label
				+ "</label><enableAnonymous>0</enableAnonymous></workspace></content></entry>", "text/xml; charset=UTF-8");
		if (admin.status != 201)
			throw new IllegalStateException(id);
		return id.trim();
	}

	/**
	 * 管理员在空间中新建一个用户组（成员为账号），返回其id
	 */
	public static String newGroup(String space, String name, String... accounts) throws Exception {
		StringBuilder xml = new StringBuilder("<entry><content type=\"xml\"><authority><name>" + name + "</name><spaceId>"
				+ space + "</spaceId><typeId>1</typeId><members>");
		for (String a : accounts)
			xml.append("<member id=\"").append(a).append("\" name=\"").append(a).append("\"/>");
		xml.append("</members></authority></content></entry>");
		Session admin = RunningPlatform.admin();
		String id = admin.post("/magicflu/service/s/" + space + "/authorities", xml.toString(), "text/xml");
		if (admin.status != 201)
			throw new IllegalStateException(id);
		return id.trim();
	}

	/**
	 * 以普通用户的登录表单登录，返回会话（其location为登录的结果）
	 */
	public static Session login(String account, String password) throws Exception {
		Session s = new Session();
		s.post("/magicflu/login", "action=login&j_username=" + URLEncoder.encode(account, "UTF-8") + "&j_password="
				+ URLEncoder.encode(password, "UTF-8") + "&service=/magicflu/start", "application/x-www-form-urlencoded");
		return s;
	}

	/**
	 * 重定向地址的路径部分
	 */
	public static String path(Session s) {
		return s.location == null ? null : s.location.replaceFirst("^http://[^/]+", "");
	}

	/**
	 * XML中第一个该名称元素的文本
	 */
	public static String value(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}
}
