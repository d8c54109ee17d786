/*
 * Restores the platform from a backup archive: it locks the system, marks the backup record as
 * restoring, copies the zip entries in a fixed order into staging files under the backup path,
 * then unpacks each one into its live location. The database is restored by shutting down the
 * embedded Derby engine, unzipping into a temp directory and moving that over the database
 * directory. Caches, the connection pool, system forms, the model and the indexes are then
 * refreshed. Progress and log messages go through the inherited progress and logger, and
 * checkCancel between steps aborts the run by throwing. The shutdown field links
 * restoreDatabaseWithFreeze to the error path, which restarts the engine if it was stopped.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.database.MFDInstaller;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.ext.form.crawl.backup.CrawlDBRestore;
import com.ixsatec.platform.ext.fulltext.RebuildAllIndex;
import com.ixsatec.platform.ext.tabs.DefaultOpenTabs;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;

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

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RestoreTask extends ProgressReader{

	/**
	 * Id of the backup record to restore; it must be set before restore(), which loads the record
	 * by it and also uses it as the log name.
	 */
	private String backupId;
	/**
	 * Set to true once the Derby shutdown is attempted; it tells the catch block in restore to
	 * clear the temp directory and reopen the engine.
	 */
	private boolean shutdown = false;
	
	/**
	 * @return the backupId
	 */
	public String getBackupId() {
		return backupId;
	}
	/**
	 * @param backupId the backupId to set
	 */
	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	/**
	 * Exceptions are caught, shown as the status text and mark progress as corrupted; the finally
	 * block unlocks the system and deletes the staging files.
	 */
	public void restore()
	{
		//锁定系统
		SystemLock.setLocked(true);
		//获取备份区路径
		String backupPath = SystemConfig.getInstance().getProperty("backup.path");
		//初始化进度实例
		setProgress(new BackupProgress());
		//初始化日志
		setLogger(Logger.getLogger(30, backupId));
		logger.setLogDir(backupPath + "/logs");
		//开始日志
		logger.startLogging();
		//目标备份文件
		String dbfile = backupPath + "/" + UUID.randomUUID().toString();
		String attachmentfile = backupPath + "/" + UUID.randomUUID().toString();
		String webpagefile = backupPath + "/" + UUID.randomUUID().toString();
		String storageareafile = backupPath + "/" + UUID.randomUUID().toString();
		String tabfile = backupPath + "/" + UUID.randomUUID().toString();
		String crawlfile = backupPath + "/" + UUID.randomUUID().toString();
		
		BackupFile bf = new BackupFile();
		// The database is unpacked into temp before it replaces dbpath; both paths sit under
		// derby.system.home.
		String temp = SystemConfig.getInstance().getProperty("derby.system.home") + "/temp";
		String dbpath = SystemConfig.getInstance().getProperty("derby.system.home") + "/magicflu";
		try
		{
			
			bf.setId(backupId);
			// load replaces bf with the stored record, whose file name, copy-to path and version
			// drive the rest of the restore.
			bf = (BackupFile)bf.getContext().load(bf);
			
			//锁定备份文件对象
			progress.setStatus("开始锁定备份区文件对象");
			logger.log("开始锁定备份区文件对象",0);
			// The status change is committed in its own transaction, before the long work starts.
			bf.getContext().beginTransaction();
			bf.setRestoreStatus("0"); //开始还原
			bf.setLastLog(backupId);
			bf.getContext().update(bf);
			bf.getContext().commit();
			progress.setStatus("完成锁定备份区文件对象");
			logger.log("完成锁定备份区文件对象",0);
			
			//取消检测
			checkCancel();

			progress.setStatus("开始读取备份文件");
			logger.log("开始读取备份文件",0);

			// By default the archive is the record's file inside the backup path; a non-empty
			// copy-to path on the record points to the archive instead.
			String filePath = backupPath + "/" + bf.getFile(); 
			if(!bf.getCopyToPath().equals(""))
			{
				filePath = FileUtil.unixPath(bf.getCopyToPath());
			}
			FileInputStream fis = new FileInputStream(filePath);
			if(!bf.getCopyToPath().equals(""))
			{
				// For a copy-to archive, the first 32 bytes are read and discarded before zip
				// parsing, so ZipInputStream starts past them.
				byte[] hash = new byte[32];
				fis.read(hash, 0, 32);
			}
			
			//读取文件
			ZipInputStream zis = new ZipInputStream(fis);
			// The first entry is the XML metadata that holds version, copyToPath and, optionally,
			// plugins.
			zis.getNextEntry();
			
			//写出meta文件
			String metafile = backupPath + "/" + UUID.randomUUID().toString();
			writeFile(zis,metafile);
			//验证版本兼容性
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	factory.setNamespaceAware(false);
        	//不解析外部实体
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
        	Document document = builder.parse(new InputSource(new FileInputStream(metafile)));
        	// Versions are compared as plain strings, e.g. "3.5.10.0000" against "3.5.9.0000": '1'
        	// sorts before '9', so it counts as lower and is accepted.
        	String version = XPathAPI.selectSingleNode(document, "/mfb/version").getTextContent();
        	//只兼容不高于3.5.9.0000的版本
        	if(version.compareTo("3.5.9.0000") > 0)
        	{
        		throw new RuntimeException("MFB版本不支持，请安装" + version + "以上版本" + SystemConfig.getInstance().getProperty("productName"));
        	}
        	
        	try
        	{
				// The backup's copyToPath is adopted only when the current config has none and the
				// path exists as a directory; the config is saved only outside debug mode. Any
				// failure here, such as a missing node, is printed and ignored.
				String copyToPath = XPathAPI.selectSingleNode(document, "/mfb/copyToPath").getTextContent();
				if(!copyToPath.trim().equals("")
						&& !copyToPath.equals("null"))
				{
					String currentCopyToPath = SystemConfig.getInstance().getProperty("copyToPath");
					if((currentCopyToPath==null || currentCopyToPath.trim().equals("")) 
							&& new File(copyToPath).exists() && new File(copyToPath).isDirectory())
					{
						SystemConfig.getInstance().setProperty("copyToPath", copyToPath);
						if(!SystemConfig.getInstance().isDebug())
						{
							SystemConfig.getInstance().save();
						}
					}
				}
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}
			zis.closeEntry();
			
			progress.setStatus("开始读取数据库文件");
			logger.log("开始读取数据库文件",0);
			// Entries after the metadata are taken by position, not by name, so this sequence must
			// match the archive layout.
			zis.getNextEntry();
			writeFile(zis,dbfile);
			zis.closeEntry();
			progress.setStatus("完成读取数据库文件");
			logger.log("完成读取数据库文件",0);

			//取消检测
			checkCancel();

			progress.setStatus("开始读取网页快照数据");
			logger.log("开始读取网页快照数据",0);
			zis.getNextEntry();
			writeFile(zis,webpagefile);
			zis.closeEntry();
			progress.setStatus("完成读取网页快照数据");
			logger.log("完成读取网页快照数据",0);
			
			//取消检测
			checkCancel();

			// e.g. "3.5.8.0000" sorts below "3.5.8.0001", so such an archive is read without an
			// attachment entry and the next entry is taken as the storage area.
			if(version.compareTo("3.5.8.0001") >= 0) //3581之后
			{
				progress.setStatus("开始读取附件文件");
				logger.log("开始读取附件文件",0);
				zis.getNextEntry();
				writeFile(zis,attachmentfile);
				zis.closeEntry();
				progress.setStatus("完成读取附件文件");
				logger.log("完成读取附件文件",0);
				
				//取消检测
				checkCancel();
			}
			progress.setStatus("开始读取存储区文件");
			logger.log("开始读取存储区文件",0);
			zis.getNextEntry();
			writeFile(zis,storageareafile);
			zis.closeEntry();
			progress.setStatus("完成读取存储区文件");
			logger.log("完成读取存储区文件",0);
			
			//取消检测
			checkCancel();

			
			//读取TAB页设置
			boolean hasTab = zis.getNextEntry() != null;
			// The tab entry is optional; a null next entry means no tab settings are staged or
			// restored.
			if(hasTab)
			{
				progress.setStatus("开始读取Tab页设置");
				logger.log("开始读取Tab页设置",0);
				writeFile(zis,tabfile);
				zis.closeEntry();
				progress.setStatus("完成读取Tab页设置");
				logger.log("完成读取Tab页设置",0);
				
				//取消检测
				checkCancel();
			}

			String plugins = null;
			try {
				// A missing plugins node ends in a swallowed exception, which leaves plugins null
				// and skips the crawl data.
				plugins = XPathAPI.selectSingleNode(document, "/mfb/plugins").getTextContent();
			} catch (Exception e) {
			}

			CrawlDBRestore cr = null;
			if(plugins != null) //拷贝爬虫管理数据
			{
				cr = new CrawlDBRestore();
				cr.setPlugins(plugins);
				// CrawlDBRestore reads its own entries from the same stream, so it must run before
				// zis is closed.
				cr.extract(zis, progress, logger);
				//取消检测
				checkCancel();
			}
			
			zis.close();
			
			//还原数据
			progress.setStatus("开始还原数据");
			logger.log("开始还原数据",0);
			//还原数据库时要冻结系统
			restoreDatabaseWithFreeze(dbfile);
			String webpagePath = SystemConfig.getInstance().getProperty("crawl.base");
			String attachmentPath = SystemConfig.getInstance().getProperty("attachment.base");
			String storageAreaPath = SystemConfig.getInstance().getProperty("form.export");
			
			UnZip unzip = new UnZip();
			
			//WEBPAGE
			progress.setStatus("开始还原网页快照数据");
			logger.log("开始还原网页快照数据",0);
			unzip.unZip(webpagefile,webpagePath);
			
			//ATTACHMENT
			if(version.compareTo("3.5.8.0001") >= 0) //3581之后
			{
				progress.setStatus("开始还原附件数据");
				logger.log("开始还原附件数据",0);
				unzip.unZip(attachmentfile,attachmentPath);
			}
			
			//STORAGEAREA
			progress.setStatus("开始还原存储区数据");
			logger.log("开始还原存储区数据",0);
			unzip.unZip(storageareafile,storageAreaPath);
			
			if(hasTab)
			{
				//TABS
				progress.setStatus("开始还原Tab页设置");
				logger.log("开始还原Tab页设置",0);
				URL url = getClass().getClassLoader().getResource("system.config");
				String configPath = URLDecoder.decode(url.getFile(), "UTF-8");
				// Tab settings are unpacked next to system.config found on the class path; the URL
				// path is decoded so that encoded characters such as spaces become real file
				// names.
				unzip.unZip(tabfile,new File(configPath).getParentFile().getAbsolutePath());
				DefaultOpenTabs.setNeedRefresh(true);
			}
			
			if(plugins != null) //还原爬虫数据
			{
				cr.restore(progress, logger);
				//取消检测
				checkCancel();
			}
			//删除原数据
			removeDir(dbpath);
			//更名临时目录
			org.apache.commons.io.FileUtils.moveDirectory(new File(temp), new File(dbpath));
			//清除表单缓存
			FormCache.clearFormCache();
			//刷新数据库连接池
			ConnectionFactory.reset();
			//重新加载系统表单
			MFDInstaller mfdi = new MFDInstaller();
			// These steps run only after temp has been moved into dbpath, so the reloads and the
			// upgrade from the backup's version work on the restored database.
			mfdi.upgradeSystemForm(false);
			//重新加载模型
			DatabaseModel.reloadModel(ConnectionFactory.getInstance().getConnection());
			//数据升级
			DatabaseUpgrader.upgrade(bf.getVersion());
			//启动异步索引重建
			RebuildAllIndex.asyncRebuild();
			//任务完成
			progress.setStatus("完成数据还原");
			logger.log("完成数据还原",0);
			//完全结束
			progress.setFinished(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			progress.setStatus(ex.getMessage() == null ? "还原失败" : ex.getMessage());
			logger.log(ex.getMessage() == null ? "还原失败" : ex.getMessage(),0);
			//发生异常
			progress.setCorrupted(true);
			//如果数据库引擎已关闭，要清理目录
			if(shutdown)
			{
				if(new File(temp).exists())
				{
					removeDir(temp);
				}
				//重建引擎
				try
				{
					// The connection is opened only to restart the embedded engine on the original
					// database and is not used further.
					java.sql.Connection conn = DriverManager.getConnection("jdbc:derby:magicflu");
				}
				catch(Exception exx)
				{
					exx.printStackTrace();
				}
			}
		}
		finally
		{
			// Runs after success, failure and cancel alike, so the system lock is released in each
			// case.
			SystemLock.setLocked(false);
			logger.finishLogging();
			try
			{
				bf.getContext().beginTransaction();
				// Status "100" is written whether the restore succeeded or not; a failure shows
				// only through the corrupted flag on progress.
				bf.setRestoreStatus("100");
				bf.getContext().update(bf);
				bf.getContext().commit();
				deleteFile(dbfile);
				deleteFile(attachmentfile);
				deleteFile(storageareafile);
				deleteFile(tabfile);
				deleteFile(webpagefile);
			}
			catch(Exception ex)
			{
			}
			// The context is closed outside the try, so it is still closed when the status update
			// throws.
			bf.getContext().close();
		}

	}

	private void deleteFile(String file) {
		try
		{
			// File.delete returns false rather than throwing when the file does not exist, so
			// staging files that were never written cause no error.
			new File(file).delete();
		}
		catch(Exception ex)
		{
			
		}
		
	}

	private void checkCancel() {
		// canceled is inherited; turning it into a RuntimeException lets restore handle a cancel
		// like any other failure, including the corrupted flag.
		if(canceled) //用户取消
		{
			progress.setStatus("用户取消数据还原任务");
			logger.log("用户取消数据还原任务",2);
			//任务取消
			throw new RuntimeException("用户取消数据还原任务");
		}
	}

	private void restoreDatabaseWithFreeze(String dbfile) throws Exception{

		//关闭数据库引擎
		try
		{
			// The flag is set before the call, so the error path treats the engine as stopped even
			// if shutdown fails. Derby reports a successful shutdown by throwing an SQLException,
			// so the exception is only printed.
			shutdown = true;
			java.sql.DriverManager.getConnection("jdbc:derby:;shutdown=true");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		//建立路径
		String temp = SystemConfig.getInstance().getProperty("derby.system.home") + "/temp";
		//建立目标路径
		(new File(temp)).mkdir();
		
		//开始读取数据
		UnZip unzip = new UnZip();
		// restore later deletes the live database directory and moves this temp directory into its
		// place.
		unzip.unZip(dbfile, temp);
	}
	
	/**
	 * 将输入流写入指定文件路径
	 * @param is
	 * @param path
	 */
	protected void writeFile(InputStream is, String path) {

		try
		{
			FileOutputStream fos = new FileOutputStream(path);
			byte[] data = new byte[8192];
			int len = -1;
			// read returns -1 at the end of the current zip entry, so only that entry is copied
			// and the stream stays usable for the next one.
			while( (len=is.read(data, 0, 8192)) > -1)
			{
				fos.write(data, 0, len);
			}
			fos.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Wrapping the error in a RuntimeException makes an I/O failure abort the whole
			// restore through its catch block.
			throw new RuntimeException(ex);
		}

	}
	
	/**
	 * 删除目录 
	 * @param dir
	 */
	protected void removeDir(String dir)
	{
		try {
			//建立命令行
			String[] cmd = new String[3];
			cmd[0] = "cmd.exe";
			cmd[1] = "/C";
			// Deletion goes through the Windows command shell with a quiet, recursive rmdir;
			// waitFor blocks until it ends, so the following move does not start early. Failures
			// are only printed.
			cmd[2] = "rmdir /S /Q \"" + dir + "\"";
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
