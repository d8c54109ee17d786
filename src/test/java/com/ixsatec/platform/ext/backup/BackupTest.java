package com.ixsatec.platform.ext.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.exchange.Exchange;
import com.ixsatec.platform.ext.form.Forms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * 整个系统的备份与还原（7-Zip在Linux上为Debian的p7zip-full），备份文件的管理和自动备份
 */
public class BackupTest {

	private static final String BACKUPS = "/magicflu/service/backups";

	/**
	 * 备份（描述中带上是否备份存储区、附件），等备份完成，返回备份文件的ID
	 */
	static String backUp(Session admin, String desc) throws Exception {
		admin.get(BACKUPS + "/operate?" + URLEncoder.encode(desc, "UTF-8") + "backupStorageArea=truebackupFile=true;normal");
		assertEquals(303, admin.status);
		assertTrue(admin.location, admin.location.contains("/magicflu/html/backup/backupprogress.jsp?taskId="));
		String taskId = Exchange.value(admin.location, "taskId=([^&]+)");
		String progress = Exchange.waitFor(admin, BACKUPS + "/progress/" + taskId + "?backup");
		assertTrue(progress, progress.contains("<status>备份完成</status>"));
		assertTrue(progress, progress.contains("开始备份数据库") && progress.contains("开始备份附件"));
		return backupId(admin, desc);
	}

	static String backupId(Session admin, String desc) throws Exception {
		String feed = admin.get(BACKUPS + "/feed");
		String id = Exchange.value(feed, "<id>([^<]+)</id>(?:(?!</entry>).)*<desc>" + desc + "</desc>");
		assertTrue(feed, id != null);
		return id;
	}

	static String restore(Session admin, String backupId) throws Exception {
		admin.get(BACKUPS + "/operate/" + backupId);
		assertEquals(303, admin.status);
		String taskId = Exchange.value(admin.location, "taskId=([^&]+)");
		return Exchange.waitFor(admin, BACKUPS + "/progress/" + taskId + "?restore");
	}

	@Test
	public void backsUpAndRestoresRecordsWithTheirAttachments() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("备份"));
		String form = Forms.createForm(admin, space, Forms.unique("Docs"), "title", "file:attachment");
		String record = Forms.addRecord(admin, space, form, "title", "合同");
		String files = "/magicflu/service/s/" + space + "/forms/" + form + "/records/" + record + "/file/attachments";
		Exchange.upload(admin, files + "?x=1", "合同.txt", "the contract".getBytes("UTF-8"));
		assertTrue(admin.get(files + "/feed").contains("<fileName>合同.txt</fileName>"));

		String desc = Forms.unique("backup");
		String backupId = backUp(admin, desc);
		admin.delete("/magicflu/service/s/" + space + "/forms/" + form + "/records/" + record);
		assertEquals(200, admin.status);
		assertTrue(admin.get("/magicflu/service/s/" + space + "/forms/" + form + "/records/feed").contains("<totalCount>0</totalCount>"));

		String progress = restore(admin, backupId);
		assertTrue(progress, progress.contains("<status>完成数据还原</status>"));
		assertTrue(progress, progress.contains("开始还原附件数据"));
		String records = admin.get("/magicflu/service/s/" + space + "/forms/" + form + "/records/feed");
		assertTrue(records, records.contains("<totalCount>1</totalCount>") && records.contains("合同"));
		assertTrue(admin.get(files + "/feed").contains("<fileName>合同.txt</fileName>"));
		// 备份文件的列表在单独的数据库中，还原后仍在
		assertEquals(backupId, backupId(admin, desc));
	}

	@Test
	public void downloadsUploadsAndDeletesBackupFiles() throws Exception {
		Session admin = RunningPlatform.admin();
		String desc = Forms.unique("download");
		String backupId = backUp(admin, desc);
		admin.get(BACKUPS + "/" + backupId);
		assertEquals(200, admin.status);
		byte[] mfb = admin.bytes;
		// 下载的文件：32字节的占位校验码，然后是zip：meta.xml和各部分的zip
		assertEquals("ffffffffffffffffffffffffffffffff", new String(mfb, 0, 32, "US-ASCII"));
		Map<String, byte[]> entries = Exchange.entries(mfb, 32);
		String meta = new String(entries.get("meta.xml"), "UTF-8");
		assertTrue(meta, meta.contains("<desc>" + desc + "</desc>") && meta.contains("<version>3.6.9.0002</version>"));
		assertTrue(entries.keySet().toString(), entries.keySet().containsAll(java.util.Arrays.asList("derby.zip", "attachment.zip",
				"webpage.zip", "storagearea.zip", "resource.zip", "resourceindex.zip")));
		assertTrue(Exchange.entries(entries.get("derby.zip"), 0).containsKey("magicflu/service.properties"));

		// 上传下载的文件：列表中多一项同样描述的备份
		String before = admin.get(BACKUPS + "/feed");
		Exchange.upload(admin, BACKUPS, "b.mfb", mfb);
		assertEquals(200, admin.status);
		String after = admin.get(BACKUPS + "/feed");
		assertEquals(count(before, "<desc>" + desc + "</desc>") + 1, count(after, "<desc>" + desc + "</desc>"));

		// 删除：记录和文件都不在了
		String file = Exchange.value(after, "<id>" + backupId + "</id>(?:(?!</entry>).)*<file>([^<]+)</file>");
		File onDisk = new File(System.getProperty("magicflu.home"), "backup/" + file);
		assertTrue(onDisk.exists());
		admin.delete(BACKUPS + "/" + backupId);
		assertEquals(200, admin.status);
		assertFalse(admin.get(BACKUPS + "/feed").contains("<id>" + backupId + "</id>"));
		assertFalse(onDisk.exists());
	}

	@Test
	public void keepsTheBackupReadableWhenItsDescriptionHasAnAmpersand() throws Exception {
		Session admin = RunningPlatform.admin();
		String desc = Forms.unique("R&D");
		admin.get(BACKUPS + "/operate?" + URLEncoder.encode(desc, "UTF-8") + "backupStorageArea=truebackupFile=true;normal");
		String progress = Exchange.waitFor(admin, BACKUPS + "/progress/" + Exchange.value(admin.location, "taskId=([^&]+)") + "?backup");
		assertTrue(progress, progress.contains("<status>备份完成</status>"));
		String backupId = backupId(admin, desc.replace("&", "&amp;"));
		admin.get(BACKUPS + "/" + backupId);
		assertEquals(200, admin.status);
		byte[] mfb = admin.bytes;
		// 下载的文件能再上传，其中的描述原样读出
		Exchange.upload(admin, BACKUPS, "rd.mfb", mfb);
		assertEquals(200, admin.status);
		String meta = new String(Exchange.entries(mfb, 32).get("meta.xml"), "UTF-8");
		assertEquals(desc, javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(meta))).getElementsByTagName("desc").item(0).getTextContent());
	}

	@Test
	public void refusesFilesThatAreNotBackupsOfThisEdition() throws Exception {
		Session admin = RunningPlatform.admin();
		String before = admin.get(BACKUPS + "/feed");
		// 不是备份文件：校验码不符
		Exchange.upload(admin, BACKUPS, "notes.mfb", "just some notes, not a backup".getBytes("UTF-8"));
		assertEquals(404, admin.status);
		// 企业版和更高版本的备份
		Exchange.upload(admin, BACKUPS, "e.mfb", backupWithVersion("3.6.9.0002e"));
		assertEquals(405, admin.status);
		Exchange.upload(admin, BACKUPS, "n.mfb", backupWithVersion("9.0.0.0001"));
		assertEquals(405, admin.status);
		assertEquals(count(before, "<entry>"), count(admin.get(BACKUPS + "/feed"), "<entry>"));
	}

	private static byte[] backupWithVersion(String version) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.putNextEntry(new ZipEntry("meta.xml"));
		zos.write(("<mfb><version>" + version + "</version><desc>x</desc><backupTimestamp>2020-01-01 00:00:00</backupTimestamp></mfb>")
				.getBytes("UTF-8"));
		zos.close();
		return bos.toByteArray();
	}

	@Test
	public void holdsOtherRequestsWhileABackupRuns() throws Exception {
		Session admin = RunningPlatform.admin();
		Class<?> lock = Exchange.programClass("com.ixsatec.platform.ext.backup.SystemLock");
		lock.getMethod("setBackuping", boolean.class).invoke(null, true);
		try {
			assertEquals("系统正在备份或还原数据库，请您稍后再试", admin.get("/magicflu/service/spaces/feed"));
			assertEquals(403, admin.status);
			assertTrue(admin.get(BACKUPS + "/operate?xbackupStorageArea=truebackupFile=true;normal").contains("系统正在备份或还原数据库"));
			admin.get(BACKUPS + "/feed");
			assertEquals(200, admin.status);
		} finally {
			lock.getMethod("setBackuping", boolean.class).invoke(null, false);
		}
		admin.get("/magicflu/service/spaces/feed");
		assertEquals(200, admin.status);
	}

	@Test
	public void makesTheAutomaticBackupAtTheSetTimeInTheTargetFolder() throws Exception {
		Session admin = RunningPlatform.admin();
		File folder = new File(System.getProperty("magicflu.home"), Forms.unique("copy"));
		// 下一分钟（离下一分钟太近时再往后一分钟）
		long at = System.currentTimeMillis() + 60000 + (System.currentTimeMillis() % 60000 > 50000 ? 60000 : 0);
		String cron = new SimpleDateFormat("m H").format(new Date(at)) + " * * *";
		String settings = "enableAutoBackup=true&backupFileAuto=true&backupStorageAreaAuto=false&cronStringBackup="
				+ URLEncoder.encode(cron, "UTF-8");
		admin.post(BACKUPS + "/copyToPath?" + URLEncoder.encode(folder.getPath(), "UTF-8"), settings, "application/x-www-form-urlencoded");
		assertEquals(200, admin.status);
		try {
			String shown = admin.get(BACKUPS + "/copyToPath");
			assertTrue(shown, shown.startsWith(folder.getPath() + "\nfalse\ntrue\ntrue\n"));
			assertTrue(shown, shown.contains(cron));
			// 备份时数据库会关闭再启动：等备份文件出现在目标文件夹、备份结束后再读列表
			long end = at + 60000;
			while (System.currentTimeMillis() < end && (folder.list() == null || folder.list().length == 0))
				Thread.sleep(1000);
			String feed = null;
			while (System.currentTimeMillis() < end + 30000) {
				Thread.sleep(1000);
				feed = admin.get(BACKUPS + "/feed");
				if (feed.contains(folder.getPath()) && feed.contains("<isauto>1</isauto>"))
					break;
			}
			String copy = Exchange.value(feed, "<copyToPath>(" + folder.getPath() + "/备份文件_[^<]+\\.mfb)</copyToPath>");
			assertTrue(feed, copy != null);
			assertTrue(new File(copy).length() > 1000);
		} finally {
			admin.post(BACKUPS + "/copyToPath?" + URLEncoder.encode(folder.getPath(), "UTF-8"), "enableAutoBackup=false",
					"application/x-www-form-urlencoded");
		}
	}

	@Test
	public void zipsAFolderUnderItsNameAndExtractsItBack() throws Exception {
		File work = java.nio.file.Files.createTempDirectory("z7").toFile();
		File dir = new File(work, "magicflu/seg0");
		dir.mkdirs();
		java.nio.file.Files.write(new File(dir, "c1.dat").toPath(), "数据".getBytes("UTF-8"));
		String zip = new File(work, "derby.zip").getPath();
		Z7BackupTask.zipDir(new File(work, "magicflu").getPath(), zip, false);
		Z7BackupTask.addFile(zip, new File(work, "all.zip").getPath(), true);
		Z7RestoreTask.z7extract(new File(work, "all.zip").getPath(), new File(work, "out").getPath());
		Z7RestoreTask.z7extract(new File(work, "out/derby.zip").getPath(), new File(work, "out").getPath());
		assertEquals("数据", new String(java.nio.file.Files.readAllBytes(new File(work, "out/magicflu/seg0/c1.dat").toPath()), "UTF-8"));
		try {
			Z7RestoreTask.z7extract(new File(work, "missing.zip").getPath(), work.getPath());
			throw new AssertionError("extracted a missing archive");
		} catch (RuntimeException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("还原操作解压缩时出现异常"));
		}
		// 页面的时间设置“分 时 日 月 周 命令”转为Quartz表达式
		assertEquals("0\t30\t2\t*\t*\t?", AutoBackupJob.toQuartzExpression("30\t2\t*\t*\t*\tbackup"));
		assertEquals(null, AutoBackupJob.toQuartzExpression("30 2"));
	}

	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}
}
