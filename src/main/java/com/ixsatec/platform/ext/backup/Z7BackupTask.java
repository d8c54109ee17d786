/*
 * Runs a full system backup. It stages the database, web snapshot, attachment, storage-area and
 * tab-setting archives as separate zips in a random temp directory under backup.path, then packs
 * them with a meta.xml into one outer archive. backup() drives every stage, calls checkCancel
 * between stages, and shells out to the 7za tool through the static helpers zipDir, z7zip and
 * addFile. The inherited progress, logger and canceled fields and the SystemLock flags are shared
 * state; the locks are raised at the start and cleared in finally on every exit path. A BackupFile
 * row is committed first, deleted on failure, and set to status "100" on success.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.crawl.backup.Z7CrawlDBBackup;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ServiceRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class Z7BackupTask extends BackupTask {
	/**
	 * Defaults to false; when true, the form.export directory is staged and packed, and meta.xml
	 * records the flag as includeStorageArea.
	 */
	private boolean backupStorageArea;
	/**
	 * Defaults to true and gates the attachment stage in both the staging phase and the packing
	 * phase.
	 */
	private boolean backupFile = true;

	public boolean isBackupFile() {
		return backupFile;
	}

	public void setBackupFile(boolean backupFile) {
		this.backupFile = backupFile;
	}

	public boolean isBackupStorageArea() {
		return backupStorageArea;
	}

	public void setBackupStorageArea(boolean backupStorageArea) {
		this.backupStorageArea = backupStorageArea;
	}

	@Override
	public void backup() {
		String fileName = super.getFileName();
		String copyToPath = super.getCopyToPath();
		String desc = super.getDesc();
		// These flags are cleared only in finally, so a failure or a cancel still releases them.
		SystemLock.setLocked(true);
		SystemLock.setBackuping(true); // BackupLockFilter按isBackuping拦截其他请求
		String backupPath = SystemConfig.getInstance().getProperty("backup.path");
		setProgress(new BackupProgress());
		setLogger(Logger.getLogger(30, fileName));
		logger.setLogDir(backupPath + "/logs");
		new File(logger.getLogDir()).mkdirs();
		logger.startLogging();
		// Every intermediate file lives under this random directory, so the single removeDir call
		// in finally cleans up all of them.
		String tempDir = UUID.randomUUID().toString();
		String dbfile = backupPath + "/" + tempDir + "/derby.zip";
		String attachmentfile = backupPath + "/" + tempDir + "/attachment.zip";
		String webpagefile = backupPath + "/" + tempDir + "/webpage.zip";
		String storageareafile = backupPath + "/" + tempDir + "/storagearea.zip";
		// When no copyToPath is given, the archive is built here and the trailing .zip is dropped
		// at the end; for example fileName "nightly" gives backupPath/nightly.zip, which becomes
		// backupPath/nightly.
		String filePath = backupPath + "/" + fileName + ".zip";
		String tabfile = backupPath + "/" + tempDir + "/tab.zip";
		String metafile = backupPath + "/" + tempDir + "/meta.xml";
		BackupFile bf = new BackupFile();
		try {
			progress.setStatus("开始创建并锁定备份区文件对象");
			logger.log("开始创建并锁定备份区文件对象", 0);
			// The row is committed before the heavy work, with status "0" and size "0K", so an
			// in-progress backup already has a record; the catch block deletes it again.
			bf.getContext().beginTransaction();
			bf.setDesc(desc);
			bf.setBackupTimestamp(new Timestamp(System.currentTimeMillis()));
			bf.setVersion("3.6.9.0002");
			bf.setFile(fileName);
			bf.setLastLog(fileName);
			bf.setBackupStatus("0");
			bf.setFileSize("0K");
			bf.setCreatorname(SystemConfig.getInstance().getProperty("ownerNickName"));
			bf.setCreatornum(SystemConfig.getInstance().getProperty("ownerId"));
			bf.setUpdatorname(SystemConfig.getInstance().getProperty("ownerNickName"));
			bf.setUpdatornum(SystemConfig.getInstance().getProperty("ownerId"));
			// create returns the persisted object, and later update and delete calls need that
			// instance, not the local one.
			bf = (BackupFile) bf.getContext().create(bf);
			bf.getContext().commit();
			progress.setStatus("成功创建并锁定备份区文件对象");
			logger.log("成功创建并锁定备份区文件对象", 0);
			this.checkCancel();
			
			progress.setStatus("开始备份数据库");
			logger.log("开始备份数据库", 0);
			backUpDatabaseWithFreeze(dbfile);
			progress.setStatus("完成备份数据库备份");
			logger.log("完成数据库备份", 0);
			this.checkCancel();
			
			String webpagePath = SystemConfig.getInstance().getProperty("crawl.base");
			progress.setStatus("开始备份网页快照数据");
			logger.log("开始备份网页快照数据", 0);
			this.zipDir(webpagePath, webpagefile, false);
			progress.setStatus("完成备份网页快照数据");
			logger.log("完成备份网页快照数据", 0);
			
			this.checkCancel();
			if(backupFile){
			String attachmentPath = SystemConfig.getInstance().getProperty("attachment.base");
			progress.setStatus("开始备份附件");
			logger.log("开始备份附件", 0);
			this.zipDir(attachmentPath, attachmentfile, false);
			progress.setStatus("完成备份附件");
			logger.log("完成备份附件", 0);
			}
			this.checkCancel();
			
			if(backupStorageArea){
				String storageAreaPath = SystemConfig.getInstance().getProperty("form.export");
				progress.setStatus("开始备份存储区");
				logger.log("开始备份存储区", 0);
				this.zipDir(storageAreaPath, storageareafile, false);
				progress.setStatus("完成存储区备份");
				logger.log("完成存储区备份", 0);
				this.checkCancel();
			}
			progress.setStatus("开始备份Tab页设置");
			logger.log("开始备份Tab页设置", 0);
			String configPath = SystemConfig.getInstance().getConfigFilePath();
			// Only files in the config directory ending in .dat are appended to tab.zip, one 7za
			// call each; if there are none, tab.zip is never created and the later addFile only
			// prints the failure.
			for(File tab: new File(configPath).getParentFile().listFiles()){
				if(tab.getName().endsWith(".dat")){
					this.addFile(tab.getAbsolutePath(), tabfile, false);
				}
			}
			progress.setStatus("完成Tab页设置备份");
			logger.log("完成Tab页设置备份", 0);
			this.checkCancel();
			
			progress.setStatus("开始创建备份文件");
			logger.log("开始创建备份文件", 0);
			// With a copy target, the outer archive is built inside the temp directory under a
			// timestamped name, and the final .mfb is written to the copy target further down.
			if (copyToPath != null) {
				if(!copyToPath.endsWith(File.separator)){
					copyToPath = copyToPath + File.separator;
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
				copyToPath = copyToPath + "备份文件_" + sdf.format(bf.getBackupTimestamp()) + ".mfb";
				filePath = backupPath + "/" + tempDir + "/备份文件_" + sdf.format(bf.getBackupTimestamp()) + ".zip";
				bf.setCopyToPath(copyToPath);
			}

			progress.setStatus("开始写入描述和时间戳");
			logger.log("开始写入描述和时间戳", 0);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Only desc goes through escapeXml; the other values are inserted raw, and the
			// copyToPath element comes from the system property, not from the local copyToPath
			// variable.
			byte[] data = ("<mfb>"
					+ "<version>" + bf.getVersion() + "</version>"
					+ "<mfversion>" + SystemConfig.getInstance().getProperty("version") + "</mfversion>"
					+ "<desc>" + escapeXml(desc) + "</desc>"
					+ "<includeStorageArea>"+this.backupStorageArea+"</includeStorageArea>"
					+ "<includeFiles>"+this.backupFile+"</includeFiles>"
					+ "<backupTimestamp>" + sdf.format(bf.getBackupTimestamp()) + "</backupTimestamp>"
					+ "<copyToPath>"+SystemConfig.getInstance().getProperty("copyToPath")+"</copyToPath>"
					+ "<plugins>"+ServiceRegistry.getInstance().listServices()+"</plugins>"
					+ "</mfb>").getBytes("UTF-8");
			FileOutputStream fos = new FileOutputStream(metafile);
			fos.write(data);
			fos.close();
			// Outer members use compress=true (-mx=1), while the staged inner zips were stored
			// with -mx=0; meta.xml is added first.
			this.addFile(metafile, filePath, true);
			progress.setStatus("完成写入描述和时间戳");
			logger.log("完成写入描述和时间戳", 0);

			this.checkCancel();
			progress.setStatus("开始写入数据库文件");
			logger.log("开始写入数据库文件", 0);
			addFile(dbfile, filePath,true);
			progress.setStatus("完成写入数据库文件");
			logger.log("完成写入数据库文件", 0);
			
			this.checkCancel();
			progress.setStatus("开始写入网页快照数据");
			logger.log("开始写入网页快照数据", 0);
			this.addFile(webpagefile, filePath,true);
			progress.setStatus("完成写入网页快照数据");
			logger.log("完成写入网页快照数据", 0);
			
			this.checkCancel();
			if(backupFile){
			progress.setStatus("开始写入附件");
			logger.log("开始写入附件", 0);
			this.addFile(attachmentfile, filePath,true);
			progress.setStatus("完成写入附件");
			logger.log("完成写入附件", 0);
			}
			
			this.checkCancel();
			if(this.backupStorageArea){
				progress.setStatus("开始写入存储区文件");
				logger.log("开始写入存储区文件", 0);
				this.addFile(storageareafile, filePath,true);
				progress.setStatus("完成写入存储区文件");
				logger.log("完成写入存储区文件", 0);
				this.checkCancel();
			}
			progress.setStatus("开始写入Tab页设置数据");
			logger.log("开始写入Tab页设置数据", 0);
			this.addFile(tabfile, filePath,true);
			progress.setStatus("完成写入Tab页设置数据");
			logger.log("完成写入Tab页设置数据", 0);
			
			this.checkCancel();
			Z7CrawlDBBackup crawlBackup = new Z7CrawlDBBackup();
			// The crawl database backup appends into the same outer archive and reports through
			// the same progress and logger.
			crawlBackup.backup(filePath, progress, logger);
			
			this.checkCancel();
			progress.setStatus("开始计算文件大小");
			logger.log("开始计算文件大小", 0);
			// Integer division gives whole kilobytes: 800 bytes gives 0, so "800字节" is stored;
			// 5000 bytes gives 4, so "4K" is stored.
			long fileLength = new File(filePath).length() / 1024;
			if (fileLength < 1) {
				bf.setFileSize(new File(filePath).length() + "字节");
			} else {
				bf.setFileSize(fileLength + "K");
			}

			this.checkCancel();
			if (copyToPath != null) {
				String fakehash = "ffffffffffffffffffffffffffffffff";
				// The .mfb file is 32 ASCII 'f' bytes followed by an unchanged byte copy of the
				// outer archive.
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(copyToPath));
				// 文件头写入占位的哈希值
				bos.write(fakehash.getBytes());
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath));
				int len = -1;
				byte[] buf = new byte[8192];
				while ((len = bis.read(buf)) > -1) {
					bos.write(buf, 0, len);
				}
				bos.close();
				bis.close();
			}else{
				//rename the file extension
				new File(filePath).renameTo(new File(filePath.substring(0, filePath.lastIndexOf("."))));
			}
			progress.setStatus("备份完成");
			logger.log("备份完成", 0);
			progress.setFinished(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Falls back to a fixed failure text when the exception has no message, such as a bare
			// RuntimeException.
			progress.setStatus(ex.getMessage() == null ? "备份失败" : ex.getMessage());
			logger.log(ex.getMessage() == null ? "备份失败" : ex.getMessage(), 0);
			// Deleting the row runs in its own transaction, because the creating transaction was
			// already committed.
			progress.setCorrupted(true);
			bf.getContext().beginTransaction();
			bf.getContext().delete(bf);
			bf.getContext().commit();
		} finally {
			SystemLock.setLocked(false);
			SystemLock.setBackuping(false);
			logger.finishLogging();
			try {
				// finished is set only as the last step of the success path, so status "100" is
				// written only after a complete backup.
				if (progress.isFinished()) {
					bf.getContext().beginTransaction();
					bf.setBackupStatus("100");
					bf.getContext().update(bf);
					bf.getContext().commit();
				}
				this.removeDir(backupPath+"/"+tempDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The persistence context is closed last, after both the success path and the failure
			// path have used it.
			bf.getContext().close();
		}
	}

	/**
	 * Cancellation is cooperative and is checked only between stages; the thrown exception goes to
	 * backup's catch, so a cancel follows the failure path and the row is deleted.
	 */
	private void checkCancel() {
		if (canceled) {
			progress.setStatus("用户取消备份任务");
			logger.log("用户取消备份任务", 2);
			throw new RuntimeException("用户取消备份任务");
		}
	}

	/**
	 * 直接复制数据库文件，并压缩
	 * @param dbfile 目标压缩文件
	 */
	private void backUpDatabaseWithFreeze(String dbfile) throws Exception {
		try{
			SystemLock.setRestoring(true); // 关库和复制时不让其他线程连接数据库，同还原
			// A Derby system shutdown reports success by throwing an SQLException, so the empty
			// catch also absorbs the normal outcome.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (Exception ex){}
		// The zipped directory is the magicflu database under derby.system.home.
		String dbpath = SystemConfig.getInstance().getProperty(
				"derby.system.home")+"/magicflu";
		try {
			zipDir(dbpath, dbfile, false);
			// The connection factory is reset while the restoring flag is still set, so no thread
			// connects before the files are copied.
			ConnectionFactory.reset(); // 数据库重新启动后才放开连接
		} finally {
			SystemLock.setRestoring(false);
		}
		// Runs only if zipping succeeded, because a zip failure propagates past this line after
		// the flag is cleared.
		DatabaseModel.getInstance().reloadModel(ConnectionFactory.getInstance().getConnection());
	}

	public static void zipDir(String dir2zip, String targetFile, boolean compress) {
		try {
			// The trailing slash makes 7za take the directory path as given.
			if(!dir2zip.endsWith("/")) dir2zip += "/";
			z7zip(dir2zip,targetFile, compress);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void z7zip(String src, String target, boolean compress){
		try {
			// On Windows the bundled 7za.exe under lib, two levels above the config file, is used;
			// other platforms call 7za from the PATH.
			String z7exe = new File(SystemConfig.getInstance().getConfigFilePath()).getParentFile().getParent() + "\\lib\\7za.exe";
			if (File.separatorChar == '/') z7exe = "7za"; // 非Windows：用Debian的p7zip-full
			// -mx=0 only stores files and -mx=1 is the fastest compression level; -ssw lets 7za
			// read files that are open for writing.
			String level = compress ? "-mx=1" : "-mx=0";
			// The "a" command appends to an existing archive, which is how repeated calls build up
			// one outer zip.
			String[] cmd = new String[] { z7exe, "a", "-tzip", target, level, "-ssw", src };
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				// 读空输出，避免进程阻塞
			}
			int exit = p.waitFor();
			if (exit != 0 && exit != 1) { // 1为警告（如压缩时文件有变动），同还原时的z7extract
				throw new RuntimeException("备份操作压缩时出现异常 请重试或联系客服 错误代码" + exit);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * 添加文件到压缩包中
	 * 
	 * @param path 要添加的文件
	 * @param targetFile 目标压缩包
	 */
	public static void addFile(String path, String targetFile, boolean compress) {
		// Unlike zipDir, failures here are only printed, so a missing staged zip does not abort
		// the backup.
		try {
			z7zip(path, targetFile, compress);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void deleteFile(String file) {
		try{
			new File(file).delete();
		}catch(Exception ex){ }
	}

	protected void removeDir(String dir) {
		try {
			// Deletion errors and exit codes are not checked; a failure is only printed.
			String[] cmd = new String[] { "cmd.exe", "/C", "rmdir /S /Q \"" + dir + "\"" };
			if (File.separatorChar == '/') cmd = new String[] { "rm", "-rf", dir };
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
