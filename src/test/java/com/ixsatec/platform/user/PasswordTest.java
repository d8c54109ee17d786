package com.ixsatec.platform.user;

import static com.ixsatec.platform.user.Accounts.login;
import static com.ixsatec.platform.user.Accounts.newUser;
import static com.ixsatec.platform.user.Accounts.path;
import static com.ixsatec.platform.user.Accounts.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.runtime.LocalLoginServlet;
import com.ixsatec.platform.runtime.PasswordServlet;
import com.ixsatec.platform.util.MessageDigestUtil;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * 修改自己的密码（PUT /passwords/modify/{账号}、PasswordServlet）和密码的摘要
 */
public class PasswordTest {

	private static String change(String account, String oldPassword, String password) {
		return "<entry><content type=\"xml\"><user><oldPassword>" + oldPassword + "</oldPassword><password>" + password
				+ "</password></user></content></entry>";
	}

	@Test
	public void aUserChangesTheirPasswordAndLogsInWithTheNewOne() throws Exception {
		String account = unique("p");
		newUser(account, "Changer");
		Session user = login(account, account);
		String modify = "/magicflu/service/passwords/modify/" + account;

		String answer = user.put(modify, change(account, "wrong", "New#Pass1"));
		assertEquals(500, user.status);
		assertTrue(answer, answer.contains("原密码错误"));
		// 增强安全（EnhancedSecurity）时检查密码强度
		answer = user.put(modify, change(account, account, "short"));
		assertEquals(500, user.status);
		assertTrue(answer, answer.contains("至少为6个字符"));
		user.put(modify, change(account, account, "New#Pass1"));
		assertEquals(200, user.status);

		assertEquals("/magicflu/start", path(login(account, "New#Pass1")));
		assertTrue(path(login(account, account)).contains("errorCode=3"));

		// 密码页面的PasswordServlet（/magicflu/password）
		user.post("/magicflu/password", "oldPassword=" + "New%23Pass1" + "&password=third", "application/x-www-form-urlencoded");
		assertEquals(200, user.status);
		assertEquals("/magicflu/start", path(login(account, "third")));
		assertTrue(user.get("/magicflu/html/user/modifyPassword.jsp").contains("var account = '" + account + "';"));

		// 管理员的旧密码错时不修改
		RunningPlatform.admin().put("/magicflu/service/passwords/modify/admin", change("admin", "wrong", "other"));
		assertEquals("/magicflu/start", RunningPlatform.admin().location.replaceFirst("^http://[^/]+", ""));
	}

	@Test
	public void passwordsAreKeptAsTheBase64OfTheirShaDigest() throws Exception {
		Properties config = new Properties();
		InputStream in = getClass().getResourceAsStream("/system.config");
		config.load(in);
		in.close();
		assertEquals(config.getProperty("adminPassword"), LocalLoginServlet.encode("admin"));
		assertEquals("0DPiKuNIrrVmD8IUCuw1hQxNqZc=", MessageDigestUtil.encode("admin"));
		assertEquals(MessageDigestUtil.encode("密码#1"), PasswordServlet.encode("密码#1"));
		assertEquals(MessageDigestUtil.encode("密码#1"), LocalLoginServlet.encode("密码#1"));
	}
}
