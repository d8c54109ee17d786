/*
 * Restores a saved backup archive and decides by the format version in its metadata whether this
 * class or the base RestoreTask does the work. restore reads the first zip entry of the backup
 * into a scratch file and checks the version. It then hands newer formats to internalRestore.
 * internalRestore unpacks the whole archive with an external 7za process into a temp directory,
 * restores the Derby database, the file areas, the tab settings and the crawl data, and then
 * resets caches, connections, sequences and indexes. Progress, logger and the cancel flag come
 * from the base class and are shared by every step.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.database.MFDInstaller;
import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.ext.form.crawl.backup.Z7CrawlDBRestore;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.ext.form.serial.SerialNoFactory;
import com.ixsatec.platform.ext.fulltext.RebuildAllIndex;
import com.ixsatec.platform.ext.tabs.DefaultOpenTabs;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.util.FileUtil;
import com.ixsatec.platform.util.OEMUtil;
import com.ixsatec.platform.workspace.Workspace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Z7RestoreTask extends RestoreTask {

	/**
	 * Whatever the setters store is replaced during internalRestore by the includeStorageArea and
	 * includeFiles flags in the backup's metadata, with true when a flag is missing.
	 */
	private boolean backupStorageArea;
	private boolean backupFile;

	public boolean isBackupStorageArea() {
		return backupStorageArea;
	}

	public void setBackupStorageArea(boolean backupStorageArea) {
		this.backupStorageArea = backupStorageArea;
	}

	public boolean isBackupFile() {
		return backupFile;
	}

	public void setBackupFile(boolean backupFile) {
		this.backupFile = backupFile;
	}

	/**
	 * Set to true before the Derby shutdown request and back to false if that request throws.
	 */
	private boolean shutdown = false;

	@Override
	public void restore() {
		// The scratch metadata file gets a random UUID name under backup.path, so parallel
		// restores do not clash; the finally block deletes it.
		String backupId = super.getBackupId();
		String backupPath = SystemConfig.getInstance().getProperty(
				"backup.path");
		setProgress(new BackupProgress());
		setLogger(Logger.getLogger(30, backupId));
		logger.setLogDir(backupPath + "/logs");
		new File(logger.getLogDir()).mkdirs();
		logger.startLogging();
		progress.setStatus("准备还原数据");
		logger.log("准备还原数据", 0);
		String metafile = backupPath + "/" + UUID.randomUUID().toString();
		BackupFile bf = new BackupFile();
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try {
			bf.setId(backupId);
			bf = (BackupFile) bf.getContext().load(bf);
			String filePath = backupPath + "/" + bf.getFile();
			if (!bf.getCopyToPath().equals("")) {
				filePath = FileUtil.unixPath(bf.getCopyToPath());
			}
			// With a copy path set, the backup is read from that external location instead of
			// backup.path plus the stored file name.
			fis = new FileInputStream(filePath);
			if (!bf.getCopyToPath().equals("")) {
				// copied backup files start with a 32-byte hash header
				byte[] hash = new byte[32];
				// The header is read and dropped only so the zip reader starts at the archive
				// bytes that follow it.
				fis.read(hash, 0, 32);
			}
			zis = new ZipInputStream(fis);
			// Only the first zip entry is read, which is the metadata XML that the version check
			// below needs.
			zis.getNextEntry();
			writeFile(zis, metafile);
			zis.closeEntry();
			zis.close();
			fis.close();
			// Any failure to parse the metadata or find /mfb/version is swallowed, so the restore
			// falls through to internalRestore rather than the legacy path.
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setNamespaceAware(false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder;
				builder = factory.newDocumentBuilder();
				FileInputStream metaStream = new FileInputStream(metafile);
				Document document;
				try {
					document = builder.parse(new InputSource(metaStream));
				} finally {
					CloseHelper.closeInputStream(metaStream);
				}
				String version = XPathAPI
						.selectSingleNode(document, "/mfb/version")
						.getTextContent();
				// older backup formats are restored by the base class
				if (version.compareTo("3.6.0.0001") < 0
						&& !version.equals("3.5.8.0011")) {
					// The outer finally still runs after this return, deleting the scratch file
					// and closing the context.
					super.restore();
					return;
				}
			} catch (Exception ex) {
			}
			internalRestore();

		} catch (Exception ex) {
			ex.printStackTrace();
			progress.setStatus("还原失败：" + ex.getMessage()); // 备份文件读不出时进度页也要结束
			progress.setCorrupted(true);
		} finally {
			CloseHelper.closeInputStream(zis);
			CloseHelper.closeInputStream(fis);
			deleteFile(metafile);
			bf.getContext().close();
		}
	}

	protected void internalRestore() {
		String backupId = super.getBackupId();
		// The crawl database is shut down first, since its resource files are overwritten later by
		// Z7CrawlDBRestore.
		CrawlDBOperations.getOperations().shutdown();
		String backupPath = SystemConfig.getInstance().getProperty(
				"backup.path");
		// Every path below is a fixed entry name inside the unpacked archive under a random temp
		// directory, which the outer finally removes.
		String tempDir = backupPath + "/" + UUID.randomUUID().toString();
		String dbfile = tempDir + "/derby.zip";
		String attachmentfile = tempDir + "/attachment.zip";
		String webpagefile = tempDir + "/webpage.zip";
		String storageareafile = tempDir + "/storagearea.zip";
		String resourcefile = tempDir + "/resource.zip";
		String resourceindexfile = tempDir + "/resourceindex.zip";
		String tabfile = tempDir + "/tab.zip";
		String metafile = tempDir + "/meta.xml";
		BackupFile bf = new BackupFile();
		String dbpath = SystemConfig.getInstance().getProperty(
				"derby.system.home")
				+ "/magicflu";

		try {
			try {
				bf.setId(backupId);
				bf = (BackupFile) bf.getContext().load(bf);

				progress.setStatus("开始锁定备份区文件对象");
				logger.log("开始锁定备份区文件对象", 0);
				// Status "0" marks the record as being restored; the outer finally always writes
				// "100", whether the restore succeeded or failed.
				bf.setRestoreStatus("0");
				bf.setLastLog(backupId);
				bf.getContext().update(bf);
				progress.setStatus("完成锁定备份区文件对象");
				logger.log("完成锁定备份区文件对象", 0);

				checkCancel();
				progress.setStatus("开始读取备份文件");
				logger.log("开始读取备份文件", 0);
				String filePath = backupPath + "/" + bf.getFile();
				if (!bf.getCopyToPath().equals("")) {
					filePath = FileUtil.unixPath(bf.getCopyToPath());
				}
				// Unpacking the full backup produces meta.xml and the inner zip files that later
				// steps unpack again.
				z7extract(filePath, tempDir);
				progress.setStatus("完成读取备份文件");
				logger.log("完成读取备份文件", 0);

				progress.setStatus("开始检查备份文件版本");
				logger.log("开始检查备份文件版本", 0);
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setNamespaceAware(false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder;
				builder = factory.newDocumentBuilder();
				FileInputStream metaStream = new FileInputStream(metafile);
				Document document;
				try {
					document = builder.parse(new InputSource(metaStream));
				} finally {
					CloseHelper.closeInputStream(metaStream);
				}
				String version = XPathAPI
						.selectSingleNode(document, "/mfb/version")
						.getTextContent();
				org.w3c.dom.Node mfversionNode = XPathAPI
						.selectSingleNode(document, "/mfb/mfversion");
				// Backups without an mfversion node are treated as coming from 3.6.0.0001, and
				// this value later becomes upgradeFrom.
				String mfversion = mfversionNode == null ? "3.6.0.0001" // MFB兼容旧版本
						: mfversionNode.getTextContent();
				// The string comparison rejects newer formats: "5.8.0.0001" sorts above
				// "5.7.4.0002" and throws, stopping the restore before any data is changed.
				if (version.compareTo("5.7.4.0002") > 0) {
					throw new RuntimeException("MFB版本不支持，请安装"
							+ version + "以上版本" + OEMUtil.getProductName());
				}
				progress.setStatus("完成检查备份文件版本");
				logger.log("完成检查备份文件版本", 0);
				String includeStorageArea = null;
				// A missing node makes getTextContent throw on null, and the catch turns that into
				// the default of true.
				try {
					includeStorageArea = XPathAPI.selectSingleNode(document,
							"/mfb/includeStorageArea").getTextContent();
				} catch (Exception ex) {
					includeStorageArea = "true";
				}
				backupStorageArea = Boolean.parseBoolean(includeStorageArea);
				try {
					backupFile = Boolean.parseBoolean(XPathAPI.selectSingleNode(
							document, "/mfb/includeFiles").getTextContent());
				} catch (Exception ex) {
					backupFile = true;
				}
				// Errors while applying the backup's copy path are only printed and never stop the
				// restore. The value is saved to the config file only outside debug mode.
				try {
					String copyToPath = XPathAPI.selectSingleNode(document,
							"/mfb/copyToPath").getTextContent();
					if (copyToPath.trim().equals("")) {
						String currentCopyToPath = SystemConfig.getInstance()
								.getProperty("copyToPath");
						if ((currentCopyToPath == null || currentCopyToPath
								.trim().equals(""))
								&& new File(copyToPath).exists()
								&& new File(copyToPath).isDirectory()) {
							SystemConfig.getInstance().setProperty(
									"copyToPath", copyToPath);
							if (!SystemConfig.getInstance().isDebug()) {
								SystemConfig.getInstance().save();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				progress.setStatus("开始还原数据");
				logger.log("开始还原数据", 0);
				// This is the first step that overwrites live data; everything before it only
				// reads the backup.
				restoreDatabaseWithFreeze(dbfile);

				String webpagePath = SystemConfig.getInstance().getProperty(
						"crawl.base");
				String attachmentPath = SystemConfig.getInstance().getProperty(
						"attachment.base");
				String storageAreaPath = SystemConfig.getInstance()
						.getProperty("form.export");
				progress.setStatus("开始还原网页快照数据");
				logger.log("开始还原网页快照数据", 0);
				// Each archive is unpacked into the parent of its configured directory, and 7za's
				// -aoa switch overwrites files that already exist there.
				z7extract(webpagefile, new File(webpagePath).getParentFile()
						.getAbsolutePath());
				if (backupFile) {
					progress.setStatus("开始还原附件数据");
					logger.log("开始还原附件数据", 0);
					z7extract(attachmentfile, new File(attachmentPath)
							.getParentFile().getAbsolutePath());
				}
				if (backupStorageArea) {
					progress.setStatus("开始还原存储区数据");
					logger.log("开始还原存储区数据", 0);
					z7extract(storageareafile, new File(storageAreaPath)
							.getParentFile().getAbsolutePath());
				}
				progress.setStatus("开始还原Tab页设置");
				logger.log("开始还原Tab页设置", 0);
				String configPath = SystemConfig.getInstance()
						.getConfigFilePath();
				if (new File(tabfile).exists()) // 没有Tab页设置文件时备份包中没有tab.zip
				z7extract(tabfile, new File(configPath).getParentFile()
						.getAbsolutePath());
				DefaultOpenTabs.setNeedRefresh(true);
				Z7CrawlDBRestore cr = new Z7CrawlDBRestore();
				cr.setIndexfile(resourceindexfile);
				cr.setResourcefile(resourcefile);
				// Restores the crawl resources and their index from the two inner zips with the
				// shared progress and logger.
				cr.restore(progress, logger);
				checkCancel();

				// The lock is released and caches and pooled connections are reset before
				// upgrades, so the steps below work against the restored database rather than
				// stale state.
				SystemLock.setLocked(false);
				FormCache.clearFormCache();
				ConnectionFactory.reset();
				MFDInstaller mfdi = new MFDInstaller();
				mfdi.upgradeSystemForm(false);

				DatabaseModel.getInstance().reloadModel(
						ConnectionFactory.getInstance().getConnection());
				// upgradeFrom must be set before DatabaseUpgrader.upgrade runs so the upgrade
				// knows which product version the data came from.
				SystemConfig.getInstance().setProperty("upgradeFrom", mfversion);
				DatabaseUpgrader.upgrade(bf.getVersion());
				SequenceGenerator.init();
				Workspace.setDefaultWorkspaceId(null);
				SerialNoFactory.initAllSerials();

				// When the backup had no storage area, its database references are cleared so they
				// do not point at files that were never restored.
				if (!backupStorageArea)
					DatabaseUpgrader.clearStorageArea();
				RebuildAllIndex.asyncRebuild();
				progress.setStatus("完成数据还原");
				logger.log("完成数据还原", 0);
				progress.setFinished(true);
			} catch (Exception ex) {
				ex.printStackTrace();
				progress.setStatus(
						ex.getMessage() == null ? "还原失败" : ex.getMessage());
				logger.log(ex.getMessage() == null ? "还原失败" : ex.getMessage(),
						0);
				progress.setCorrupted(true);
			}
		} finally {
			// Runs even on failure so the system is not left flagged as restoring; errors while
			// updating the record or removing the temp directory are ignored.
			SystemLock.setRestoring(false);
			logger.finishLogging();
			try {
				bf.setRestoreStatus("100");
				bf.getContext().update(bf);
				removeDir(tempDir);
			} catch (Exception ex) {
			}
		}
	}

	private void deleteFile(String file) {
		try {
			new File(file).delete();
		} catch (Exception ex) {
		}
	}

	private void checkCancel() {
		// canceled comes from the base class. Throwing makes internalRestore's catch mark the task
		// corrupted and skip the remaining steps.
		if (canceled) {
			progress.setStatus("用户取消数据还原任务");
			logger.log("用户取消数据还原任务", 2);
			throw new RuntimeException("用户取消数据还原任务");
		}
	}

	private void restoreDatabaseWithFreeze(String dbfile) throws Exception {
		// For any other database type the method returns at once and the database archive is not
		// applied.
		if ("Derby".equals(SystemConfig.getInstance()
				.getProperty("databaseType"))) {
			try {
				SystemLock.setRestoring(true);
				shutdown = true;
				// Derby shuts the database down through this URL and reports success by throwing,
				// so reaching the catch is the normal path.
				DriverManager
						.getConnection("jdbc:derby:magicflu;shutdown=true");
			} catch (Exception ex) {
				shutdown = false;
				if (SystemConfig.getInstance().isDebug()) {
					ex.printStackTrace();
				}
			}
			String temp = SystemConfig.getInstance().getProperty(
					"derby.system.home")
					+ "/temp";
			new File(temp).mkdir();
			// An old extracted copy is removed first so files from an earlier restore cannot mix
			// with this backup.
			if (new File(temp + "/magicflu").exists()) {
				FileUtils.deleteDirectory(new File(temp + "/magicflu"));
			}
			z7extract(dbfile, temp);
			try {
				// Derby's restoreFrom attribute replaces the database with the extracted copy; a
				// failure is rethrown so the whole restore is marked corrupted.
				DriverManager.getConnection("jdbc:derby:magicflu;restoreFrom="
						+ temp + "/magicflu");
			} catch (Exception ex) {
				if (SystemConfig.getInstance().isDebug()) {
					ex.printStackTrace();
				}
				throw new RuntimeException(ex);
			} finally {
				SystemLock.setRestoring(false);
			}
		}
	}

	@Override
	protected void writeFile(InputStream is, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			byte[] data = new byte[8192];
			int len = -1;
			while ((len = is.read(data, 0, (int) data.length)) > -1) {
				fos.write(data, 0, len);
			}
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Unpacks src into target with 7za. On '/' separator systems the tool is taken from the PATH
	 * with an argument array. Otherwise the lib directory beside the config directory's parent is
	 * used through cmd.exe with quoted paths.
	 */
	public static void z7extract(String src, String target) {
		try {
			String dir = new File(SystemConfig.getInstance().getConfigFilePath()).getParentFile().getParent() + "\\lib";
			String z7exe = new File(SystemConfig.getInstance().getConfigFilePath()).getParentFile().getParent() + "\\lib\\7za.exe";
			z7exe = "\"" + z7exe + "\"";
			z7exe = z7exe + " x \"" + src + "\" -aoa -o" + "\"" + target + "\"";
			String cmd = "cmd.exe /C \"" + z7exe + "\"";
			Process p = File.separatorChar == '/' ? Runtime.getRuntime().exec(new String[] { "7za", "x", src, "-aoa", "-o" + target }) : Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String line = null;
			// Output is drained so the child process cannot block on a full pipe before it exits.
			while ((line = br.readLine()) != null) {
			}
			p.waitFor();
			int value = p.exitValue();
			// Only exit codes 0 and 1 count as success; any other code aborts with an error
			// message that carries the code.
			if (value != 0 && value != 1) {
				throw new RuntimeException("还原操作解压缩时出现异常 请重试或联系客服 错误代码"+ value  );
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void removeDir(String dir) {
		try {
			FileUtils.deleteDirectory(new File(dir));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The directory is moved rather than copied, so the source no longer exists afterwards; errors
	 * are only printed.
	 */
	protected void copyFiles(String dir, String target) {
		try {
			FileUtils.moveDirectory(new File(dir), new File(target));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
