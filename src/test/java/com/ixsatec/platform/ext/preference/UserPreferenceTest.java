package com.ixsatec.platform.ext.preference;

import static org.junit.Assert.assertEquals;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import org.junit.Test;

/**
 * 用户偏好：按用户和键保存、读取、删除。
 */
public class UserPreferenceTest {

	@Test
	public void setsReadsAndDeletesAPreference() throws Exception {
		Session admin = RunningPlatform.admin();
		String key = "/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE + "/preferences/cols" + System.nanoTime();
		assertEquals("", admin.get(key));
		admin.put(key, "<columns><width>120</width></columns>");
		assertEquals(200, admin.status);
		assertEquals("<columns><width>120</width></columns>", admin.get(key).trim());
		admin.delete(key);
		assertEquals(200, admin.status);
		assertEquals("", admin.get(key));
	}
}
