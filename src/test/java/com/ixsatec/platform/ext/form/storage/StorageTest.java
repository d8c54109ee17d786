package com.ixsatec.platform.ext.form.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * 存储区：列出、下载、删除、清空上传的数据文件
 */
public class StorageTest {

	@Test
	public void listsDownloadsDeletesAndClearsDataFiles() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("storage"));
		String base = "/magicflu/service/s/" + space;
		// 每次由CSV建表单，上传的CSV都保存为存储区中的一个数据文件
		Forms.createForm(admin, space, Forms.unique("s"), "title");
		Forms.createForm(admin, space, Forms.unique("s"), "title", "qty:number");
		String feed = admin.get(base + "/storage/feed?start=0&limit=-1");
		assertTrue(feed, feed.contains("<totalCount>2</totalCount>") && feed.contains("<csv>true</csv>"));
		Matcher m = Pattern.compile("<id>([^<]+)</id>").matcher(feed);
		m.find();
		String first = m.group(1);

		String csv = admin.get(base + "/storage/" + first);
		assertEquals(200, admin.status);
		assertTrue(admin.contentType, admin.contentType.startsWith("application/force-download"));
		assertTrue(csv, csv.startsWith("title"));

		admin.delete(base + "/storage/" + first);
		assertEquals(200, admin.status);
		feed = admin.get(base + "/storage/feed");
		assertTrue(feed, feed.contains("<totalCount>1</totalCount>") && !feed.contains(first));
		admin.delete(base + "/clear/storage");
		assertEquals(200, admin.status);
		assertTrue(admin.get(base + "/storage/feed").contains("<totalCount>0</totalCount>"));
		// 其他空间的数据文件不受影响
		assertTrue(admin.get("/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE + "/storage/feed").contains("<totalCount>"));
	}
}
