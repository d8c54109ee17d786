package com.ixsatec.platform.ext.form.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 记录字段的附件：上传、列出、分页、下载（一个或全部打包）、替换、删除，图片的缩略图和旋转；
 * 附件的副本在附件数据库中，删除时一并删除。
 */
public class AttachmentTest {

	private static Session admin;
	private static String space;
	private static String form;

	@BeforeClass
	public static void createForm() throws Exception {
		admin = RunningPlatform.admin();
		space = RunningPlatform.DEFAULT_SPACE;
		form = Forms.createForm(admin, space, Forms.unique("att"), "title", Forms.field("files", "attachment"),
				Forms.field("pics", "image", "iconWidth", "40", "iconHeight", "40"));
	}

	private static String base(String record, String field) {
		return "/magicflu/service/s/" + space + "/forms/" + form + "/records/" + record + "/" + field;
	}

	private static String upload(String url, String name, byte[] content) throws Exception {
		String boundary = "----b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return admin.call("POST", url, body.toByteArray(), "multipart/form-data; boundary=" + boundary);
	}

	static byte[] png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bos);
		return bos.toByteArray();
	}

	private static List<String> ids(String feed) {
		List<String> ids = new ArrayList<String>();
		Matcher m = Pattern.compile("<id>([^<]+)</id>").matcher(feed);
		while (m.find())
			ids.add(m.group(1));
		return ids;
	}

	private static BufferedImage image(byte[] bytes) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	@Test
	public void uploadsListsPagesDownloadsAndReplacesFiles() throws Exception {
		String record = Forms.addRecord(admin, space, form, "title", "files");
		String files = base(record, "files");
		// 页面上传时带查询参数（jqUpload：应答为JSON）
		String json = upload(files + "/attachments?jqUpload", "note.txt", "hello".getBytes("UTF-8"));
		assertEquals(200, admin.status);
		assertTrue(json, json.contains("\"name\":\"note.txt\"") && json.contains("\"size\":5"));
		upload(files + "/attachments?upload", "说明.txt", "world".getBytes("UTF-8"));
		String feed = admin.get(files + "/attachments/feed");
		assertTrue(feed, feed.contains("<fileName>note.txt</fileName>") && feed.contains("<fileName>说明.txt</fileName>"));
		List<String> ids = ids(feed);
		assertEquals(2, ids.size());

		String page = admin.get(files + "/attachments/feed?start=1&limit=1");
		assertTrue(page, page.contains("<totalCount>2</totalCount>"));
		assertEquals(1, ids(page).size());
		assertTrue(page, page.contains("说明.txt"));

		assertEquals("hello", admin.get(files + "/attachments/download/" + ids.get(0)));
		admin.get(files + "/attachments/download/selectAll");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(admin.bytes));
		List<String> names = new ArrayList<String>();
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
			names.add(e.getName());
		assertTrue(names.toString(), names.contains("note.txt") && names.contains("说明.txt") && names.size() == 2);

		assertEquals("succeed", upload(files + "/attachments/r/" + ids.get(0) + "?upload", "new.txt", "replaced".getBytes("UTF-8")));
		feed = admin.get(files + "/attachments/feed");
		assertFalse(feed, feed.contains("note.txt"));
		String replaced = ids(feed).get(0);
		assertTrue(feed, feed.contains("<fileName>new.txt</fileName>"));
		assertEquals("replaced", admin.get(files + "/attachments/download/" + replaced));

		String refused = upload(files + "/attachments?upload", "", new byte[0]);
		assertEquals("没有上传文件", refused);
		assertEquals(2, ids(admin.get(files + "/attachments/feed")).size());
	}

	@Test
	public void makesThumbnailsAndRotatesImages() throws Exception {
		String record = Forms.addRecord(admin, space, form, "title", "pics");
		String pics = base(record, "pics");
		upload(pics + "/attachments?upload", "wide.png", png(200, 100));
		upload(pics + "/attachments?upload", "tall.png", png(50, 80));
		List<String> ids = ids(admin.get(pics + "/attachments/feed"));
		assertEquals(2, ids.size());

		admin.get(pics + "/attachments/play/thumbnail/" + ids.get(0));
		assertEquals("image/png", admin.contentType);
		BufferedImage thumb = image(admin.bytes);
		assertEquals(40, thumb.getWidth());
		assertEquals(20, thumb.getHeight());

		admin.post(pics + "/images/rotate/" + ids.get(0) + "/90", "", "text/plain");
		assertEquals(200, admin.status);
		BufferedImage rotated = image(bytes(admin, pics + "/attachments/play/" + ids.get(0)));
		assertEquals(100, rotated.getWidth());
		assertEquals(200, rotated.getHeight());
		thumb = image(bytes(admin, pics + "/attachments/play/thumbnail/" + ids.get(0)));
		assertEquals(20, thumb.getWidth());
		assertEquals(40, thumb.getHeight());
	}

	/**
	 * 批量上传：同一个文件加到查询出的每条记录上，超过一页（10条）时逐页加，每条记录一份
	 */
	@Test
	public void bulkUploadAttachesTheFileOnceToEveryRecord() throws Exception {
		String bulkForm = Forms.createForm(admin, space, Forms.unique("bulk"), "title", Forms.field("files", "attachment"));
		List<String> records = new ArrayList<String>();
		for (int i = 0; i < 12; i++)
			records.add(Forms.addRecord(admin, space, bulkForm, "title", "r" + i));
		String bulk = "/magicflu/service/s/" + space + "/forms/" + bulkForm + "/records/bulk/files/attachments?upload";
		upload(bulk, "all.txt", "same".getBytes("UTF-8"));
		assertEquals(200, admin.status);
		for (String record : records) {
			String feed = admin.get("/magicflu/service/s/" + space + "/forms/" + bulkForm + "/records/" + record + "/files/attachments/feed");
			assertEquals(record + " " + feed, 1, ids(feed).size());
		}
	}

	private static byte[] bytes(Session s, String url) throws Exception {
		s.get(url);
		assertEquals(200, s.status);
		return s.bytes;
	}

	/**
	 * 附件数据库中的副本：附件目录中的文件不见了仍能下载；删除附件后副本和缩略图都不在了
	 */
	@Test
	public void deletingRemovesTheFileItsCopyAndItsThumbnail() throws Exception {
		String record = Forms.addRecord(admin, space, form, "title", "delete");
		String pics = base(record, "pics");
		byte[] content = png(30, 30);
		upload(pics + "/attachments?upload", "gone.png", content);
		String id = ids(admin.get(pics + "/attachments/feed")).get(0);
		File stored = find(new File(System.getProperty("magicflu.home"), "attachment/" + form), id + ".png");
		assertTrue(stored.delete());
		long end = System.currentTimeMillis() + 20000;
		byte[] fromDatabase = null;
		while (System.currentTimeMillis() < end) {
			admin.get(pics + "/attachments/download/" + id);
			if (admin.status == 200 && admin.bytes.length == content.length) {
				fromDatabase = admin.bytes;
				break;
			}
			Thread.sleep(200);
		}
		assertArrayEquals(content, fromDatabase);

		admin.delete(pics + "/attachments/" + id);
		assertEquals(200, admin.status);
		assertFalse(admin.get(pics + "/attachments/feed").contains(id));
		admin.get(pics + "/attachments/download/" + id);
		assertEquals(500, admin.status);
		admin.get(pics + "/attachments/play/thumbnail/" + id);
		assertEquals(404, admin.status);

		// 删除记录时删除它的附件目录
		upload(pics + "/attachments?upload", "kept.png", content);
		File dir = find(new File(System.getProperty("magicflu.home"), "attachment/" + form),
				ids(admin.get(pics + "/attachments/feed")).get(0) + ".png").getParentFile().getParentFile();
		admin.delete("/magicflu/service/s/" + space + "/forms/" + form + "/records/" + record);
		assertEquals(200, admin.status);
		for (int i = 0; i < 100 && dir.exists(); i++)
			Thread.sleep(100);
		assertFalse(dir.getPath(), dir.exists());
	}

	private static File find(File dir, String name) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().equals(name))
				return files[i];
			File f = find(files[i], name);
			if (f != null)
				return f;
		}
		return null;
	}
}
