/*
 * Restores a backup archive over the live system while a global lock is held. It loads the
 * backup's record and marks its restore status "0", then reads the archive's zip entries in a
 * fixed order (metadata, database, web snapshots, attachments when the version allows, storage
 * area, optional tab settings, plugin crawl data) into temporary files. It then shuts down Derby,
 * unpacks the database into a temp directory and swaps it in place of the live one. Every other
 * archive is unpacked into its configured directory, and caches, connections, schema and indexes
 * are rebuilt. The shutdown flag tells the failure path whether the database must be reopened.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.database.MFDInstaller;
import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.ext.form.crawl.backup.CrawlDBRestore;
import com.ixsatec.platform.ext.fulltext.RebuildAllIndex;
import com.ixsatec.platform.ext.tabs.DefaultOpenTabs;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;
import com.ixsatec.platform.util.OEMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RestoreTask extends ProgressReader {

	/**
	 * Id of the backup record to load; must be set before restore() is called.
	 */
	private String backupId;
	
	/**
	 * Set by restoreDatabaseWithFreeze just before Derby is shut down, so the failure handler
	 * knows it must clean the temp directory and reconnect.
	 */
	private boolean shutdown = false;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}
	
	/**
	 * Runs the whole restore synchronously and never rethrows: any exception, including a user
	 * cancel, ends in the catch block, which marks the progress as corrupted.
	 */
	public void restore() {
		SystemLock.setLocked(true);
		String backupPath = (String)SystemConfig.getInstance().getProperty("backup.path");

		setProgress(new BackupProgress());
		
		setLogger(Logger.getLogger(30, backupId));
		logger.setLogDir(backupPath + "/logs");
		logger.startLogging();
		
		// Each extracted entry goes to a random UUID-named file under the backup path, so it
		// cannot collide with stored backup files; the finally block deletes these.
		String dbfile = backupPath + "/" + UUID.randomUUID().toString();
		String attachmentfile = backupPath + "/" + UUID.randomUUID().toString();
		String webpagefile = backupPath + "/" + UUID.randomUUID().toString();
		String storageareafile = backupPath + "/" + UUID.randomUUID().toString();
		String tabfile = backupPath + "/" + UUID.randomUUID().toString();
		String indexfile = backupPath + "/" + UUID.randomUUID().toString();
		BackupFile bf = new BackupFile();	
		// The database is unpacked into temp first and only moved over dbpath after all other
		// stages succeed.
		String temp = SystemConfig.getInstance().getProperty("derby.system.home") + "/temp";
		String dbpath = SystemConfig.getInstance().getProperty("derby.system.home") + "/magicflu";
		try {
			bf.setId(backupId);
			bf = (BackupFile)bf.getContext().load(bf);		
			
			progress.setStatus("开始锁定备份区文件对象");
			logger.log("开始锁定备份区文件对象", 0);
			// Status "0" is committed before any reading starts; the finally block sets "100"
			// whether the restore succeeded or failed.
			bf.getContext().beginTransaction();
			bf.setRestoreStatus("0");
			bf.setLastLog(backupId);
			bf.getContext().update(bf);
			bf.getContext().commit();
			progress.setStatus("完成锁定备份区文件对象");
			logger.log("完成锁定备份区文件对象", 0);
			checkCancel();
			progress.setStatus("开始读取备份文件");
			logger.log("开始读取备份文件", 0);
			String filePath = backupPath + "/" + bf.getFile();
			if(!bf.getCopyToPath().equals("")){
				filePath = FileUtil.unixPath(bf.getCopyToPath());
			}
			FileInputStream fis = new FileInputStream(filePath);
			if(!bf.getCopyToPath().equals("")){//如果备份设置了多副本路径，则跳过验证内容，读取32字节
				byte[] hash = new byte[32];
				fis.read(hash, 0, 32);
			}			
			ZipInputStream zis = new ZipInputStream(fis);
			// Zip entries are consumed strictly in sequence, so the order of the reads below must
			// match the order in which the archive was written; the first entry is the metadata
			// XML.
			zis.getNextEntry();
		
			String metafile = backupPath + "/" + UUID.randomUUID().toString();
			writeFile(zis, metafile);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// External entities and DTD loading are switched off for the metadata parse.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new FileInputStream(metafile)));
		
			// A missing version node makes this throw, which sends the restore into the failure
			// path.
			String version = XPathAPI.selectSingleNode(document, "/mfb/version").getTextContent();
			org.w3c.dom.Node mfversionNode = XPathAPI.selectSingleNode(document, "/mfb/mfversion");
			String mfversion = mfversionNode == null ? null : mfversionNode.getTextContent();

			if (mfversion == null)
				mfversion = "3.6.0.0001"; // MFB兼容旧版本
						
			// Plain string comparison: "3.5.8.0001".compareTo("3.5.9.0000") is negative, so that
			// archive passes, while any larger version string aborts the restore.
			if (version.compareTo("3.5.9.0000") > 0) {
				throw new RuntimeException("MFB版本不支持，请安装" + version + "以上版本" + OEMUtil.getProductName());
			}
			
			// A copy-to path from the backup is adopted only when none is configured and the path
			// is an existing directory; errors here are printed and ignored.
			try {
				String copyToPath = XPathAPI.selectSingleNode(document, "/mfb/copyToPath").getTextContent();
				if(!copyToPath.trim().equals("") && !copyToPath.equals("null")){
					String currentCopyToPath = (String)SystemConfig.getInstance().getProperty("copyToPath");
					if((currentCopyToPath==null || currentCopyToPath.trim().equals("")) && new File(copyToPath).exists() && new File(copyToPath).isDirectory()){
						SystemConfig.getInstance().setProperty("copyToPath", copyToPath);
						if (!SystemConfig.getInstance().isDebug()) {
							SystemConfig.getInstance().save();
						}
					}
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		
			zis.closeEntry();
			
			progress.setStatus("开始读取数据库文件");
			logger.log("开始读取数据库文件", 0);
			zis.getNextEntry();
			writeFile(zis, dbfile);
			zis.closeEntry();
			
			progress.setStatus("完成读取数据库文件");
			logger.log("完成读取数据库文件", 0);
			checkCancel();
		
			progress.setStatus("开始读取网页快照数据");
			logger.log("开始读取网页快照数据", 0);
			zis.getNextEntry();
			writeFile(zis, webpagefile);
			zis.closeEntry();
			
			progress.setStatus("完成读取网页快照数据");
			logger.log("完成读取网页快照数据", 0);
			checkCancel();
			
			// Only archives at or above 3.5.8.0001 contain an attachments entry; skipping it for
			// e.g. "3.5.7.9999" keeps the following reads on the right entries.
			if (version.compareTo("3.5.8.0001") >= 0) {
				progress.setStatus("开始读取附件文件");
				logger.log("开始读取附件文件", 0);
				zis.getNextEntry();
				writeFile(zis, attachmentfile);
				zis.closeEntry();
				
				progress.setStatus("完成读取附件文件");
				logger.log("完成读取附件文件", 0);
				checkCancel();		
			}
			
			progress.setStatus("开始读取存储区文件");
			logger.log("开始读取存储区文件", 0);
			zis.getNextEntry();
			writeFile(zis, storageareafile);
			zis.closeEntry();
			progress.setStatus("完成读取存储区文件");
			logger.log("完成读取存储区文件", 0);
			checkCancel();
			// The tab entry is optional: getNextEntry returns null at the end of the archive.
			boolean hasTab = zis.getNextEntry() != null;
			if (hasTab){
				progress.setStatus("开始读取Tab页设置");
				logger.log("开始读取Tab页设置", 0);
				writeFile(zis, tabfile);
				zis.closeEntry();
				progress.setStatus("完成读取Tab页设置");
				logger.log("完成读取Tab页设置", 0);
				checkCancel();
			}
			
			// When the plugins node is missing the lookup throws, the exception is swallowed and
			// plugins stays null, so no crawl data is extracted or restored.
			String plugins = null;
			try {
				plugins = XPathAPI.selectSingleNode(document, "/mfb/plugins").getTextContent();				
			}catch(Exception ex) {
			}
			CrawlDBRestore cr = null;
			if (plugins != null) {	
				cr = new CrawlDBRestore();
				cr.setPlugins(plugins);
				// Crawl extraction continues on the same zip stream, after the last entry read
				// above.
				cr.extract(zis, progress, logger);
				checkCancel();
			}
			zis.close();
			
			progress.setStatus("开始还原数据");
			logger.log("开始还原数据", 0);
			// From here on Derby is shut down, so a failure leaves the shutdown flag true.
			restoreDatabaseWithFreeze(dbfile);
			
			String webpagePath = (String)SystemConfig.getInstance().getProperty("crawl.base");
			String attachmentPath = (String)SystemConfig.getInstance().getProperty("attachment.base");
			String storageAreaPath = (String)SystemConfig.getInstance().getProperty("form.export");
			com.ixsatec.platform.util.UnZip unzip = new com.ixsatec.platform.util.UnZip();
			
			progress.setStatus("开始还原网页快照数据");
			logger.log("开始还原网页快照数据", 0);
			unzip.unZip(webpagefile, webpagePath);
			
			if (version.compareTo("3.5.8.0001") >= 0) {
				progress.setStatus("开始还原附件数据");
				logger.log("开始还原附件数据", 0);
				unzip.unZip(attachmentfile, attachmentPath);
			}
	
			progress.setStatus("开始还原存储区数据");
			logger.log("开始还原存储区数据", 0);
			unzip.unZip(storageareafile, storageAreaPath);
			
			if (hasTab) {			
				progress.setStatus("开始还原Tab页设置");
				logger.log("开始还原Tab页设置", 0);
				// Tab settings are unpacked into the directory holding system.config on the
				// classpath; decoding turns escapes such as %20 back into characters.
				URL url = this.getClass().getClassLoader().getResource("system.config");
				String configPath = URLDecoder.decode(url.getFile(), "UTF-8");
				unzip.unZip(tabfile, new File(configPath).getParentFile().getAbsolutePath());
				
				DefaultOpenTabs.setNeedRefresh(true);
			}
			if (plugins != null) {
				cr.restore(progress, logger);	
				checkCancel();
			}
			// The live database directory can be deleted only because Derby was shut down earlier;
			// the unpacked temp directory then takes its place.
			removeDir(dbpath);
			FileUtils.moveDirectory(new File(temp), new File(dbpath));
			FormCache.clearFormCache();
			// Connections are reset before the model is reloaded, so the reload reads the restored
			// database.
			ConnectionFactory.reset();
			MFDInstaller mfdi = new MFDInstaller();
			mfdi.upgradeSystemForm(false);				
			DatabaseModel.getInstance().reloadModel(ConnectionFactory.getInstance().getConnection());
			// mfversion falls back to "3.6.0.0001" when the metadata lacks it.
			SystemConfig.getInstance().setProperty("upgradeFrom", mfversion);
			
			DatabaseUpgrader.upgrade(bf.getVersion());
			
			SequenceGenerator.init();		
			RebuildAllIndex.asyncRebuild();
			progress.setStatus("完成数据还原");
			logger.log("完成数据还原", 0);
			progress.setFinished(true);
		}catch(Exception ex) {
			ex.printStackTrace();
			progress.setStatus(ex.getMessage() == null ? "还原失败" : ex.getMessage());
			logger.log(ex.getMessage() == null ? "还原失败" : ex.getMessage(), 0);
			progress.setCorrupted(true);
			
			// After a failed restore past the shutdown, the partial temp directory is removed and
			// the unchanged magicflu database is opened again; before the shutdown there is
			// nothing to undo.
			if (shutdown) {
				if(new File(temp).exists())
					removeDir(temp);
				try {
					DriverManager.getConnection("jdbc:derby:magicflu");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}finally {
			// The lock is always released; errors while updating the status or deleting temporary
			// files are ignored.
			SystemLock.setLocked(false);
			logger.finishLogging();
			
			try {
				bf.getContext().beginTransaction();
				bf.setRestoreStatus("100");
				bf.getContext().update(bf);
				bf.getContext().commit();
				
				deleteFile(dbfile);
				deleteFile(attachmentfile);
				deleteFile(storageareafile);
				deleteFile(tabfile);
				deleteFile(webpagefile);
			}catch(Exception ex) {
			}
			
			bf.getContext().close();
		}
	}
	
	private void deleteFile(String file) {
		try {
			new File(file).delete();
		}catch(Exception ex) {
		}
	}
	
	/**
	 * Called between stages; throwing reuses the restore's failure handling, so a cancel is
	 * reported like any other error.
	 */
	private void checkCancel() {
		if (canceled) {		
			progress.setStatus("用户取消数据还原任务");
			logger.log("用户取消数据还原任务", 2);
			throw new RuntimeException("用户取消数据还原任务");
		}
	}
	
	/**
	 * Derby reports a successful shutdown by throwing an SQLException, so the exception here is
	 * expected and only printed.
	 */
	private void restoreDatabaseWithFreeze(String dbfile) throws Exception{		
		try {
			shutdown = true;
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		
		String temp = SystemConfig.getInstance().getProperty("derby.system.home") + "/temp";
		(new File(temp)).mkdir();
		com.ixsatec.platform.util.UnZip unzip = new com.ixsatec.platform.util.UnZip();
		unzip.unZip(dbfile, temp);
	}

	/**
	 * On a ZipInputStream read returns -1 at the end of the current entry, so each call writes
	 * exactly one entry; failures are wrapped in a RuntimeException and abort the restore.
	 */
	protected void writeFile(InputStream input, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			byte[] data = new byte[8192];
			int len = -1;					
			while((len = input.read(data, 0, 8192)) > -1) {
				fos.write(data, 0, len);
			}
			fos.close();
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Errors are printed, not thrown, so a failed removal does not stop the caller.
	 */
	protected void removeDir(String dir) {
		try {
            FileUtils.deleteDirectory(new File(dir));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
}
