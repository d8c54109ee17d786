package com.ixsatec.platform.ext.config.wpconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.util.UUID;

import org.junit.Test;

/**
 * 网页配置：新建、读取、列出、修改、恢复默认（自动保存）、删除。
 * Windows注册表的副本（WpConfigProcessor经cmd.exe运行regedit）在这里没有，配置只保存在表中
 */
public class WpConfigTest {

	@Test
	public void readsChangesResetsAndDeletesAnEntry() throws Exception {
		Session admin = RunningPlatform.admin();
		String title = "配置" + UUID.randomUUID();
		String id = admin.post("/magicflu/service/wpconfig", "<entry><title>" + title
				+ "</title><content type=\"xml\"><wpconfig><isautosave>0</isautosave></wpconfig></content></entry>", "text/xml");
		assertEquals(201, admin.status);
		assertTrue(admin.get("/magicflu/service/wpconfig/feed").contains("<title>" + title + "</title>"));
		assertTrue(admin.get("/magicflu/service/wpconfig/" + id).contains("<isautosave>0</isautosave>"));

		admin.put("/magicflu/service/wpconfig/" + id, "<entry><id>" + id + "</id><title>" + title
				+ "</title><content type=\"xml\"><wpconfig><isautosave>0</isautosave><content>baidu.com</content></wpconfig></content></entry>");
		assertEquals(200, admin.status);
		String entry = admin.get("/magicflu/service/wpconfig/" + id);
		assertTrue(entry, entry.contains("<content>baidu.com</content>") && entry.contains("<isautosave>0</isautosave>"));

		// 恢复默认：自动保存
		admin.put("/magicflu/service/wpconfig/default/" + id, "<entry/>");
		assertEquals(200, admin.status);
		entry = admin.get("/magicflu/service/wpconfig/default/" + id);
		assertTrue(entry, entry.contains("<isautosave>1</isautosave>") && entry.contains("<content>baidu.com</content>"));

		admin.delete("/magicflu/service/wpconfig/" + id);
		assertEquals(200, admin.status);
		String answer = admin.get("/magicflu/service/wpconfig/" + id);
		assertEquals(500, admin.status);
		assertTrue(answer, answer.contains("网页配置不存在"));
	}
}
