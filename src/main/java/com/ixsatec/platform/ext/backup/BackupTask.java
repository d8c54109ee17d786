/*
 * Produces one backup archive of the platform holding the database files, crawled page snapshots,
 * attachments, the export storage area and the .dat tab settings that sit beside system.config.
 * backup() first commits a BackupFile record, then zips each source into its own temporary file
 * under backup.path and finally stores those files, plus a meta.xml, in the target archive. Each
 * step updates the inherited progress and logger, and checkCancel between steps aborts the run by
 * throwing. SystemLock is held for the whole run; the finally block releases it, removes the
 * temporary files and marks the record complete only when the run finished.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.form.crawl.backup.CrawlDBBackup;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ServiceRegistry;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The progress, logger and canceled members used below are inherited from ProgressReader, so a
 * caller polls or cancels this task through that base type.
 */
public class BackupTask extends ProgressReader {


	/**
	 * Name of the archive inside backup.path; it also names the log and is stored as the record's
	 * file and last log.
	 */
	private String fileName;
	private String desc;
	/**
	 * When set, a target directory; backup() appends a separator and a timestamped file name, so
	 * after a run it holds the full path of the external copy.
	 */
	private String copyToPath;
	public BackupTask() {
		
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCopyToPath() {
		return copyToPath;
	}

	public void setCopyToPath(String copyToPath) {
		this.copyToPath = copyToPath;
	}

	/**
	 * Runs the whole backup on the calling thread; it never throws, and failure is reported only
	 * through progress.setCorrupted and the deletion of the record.
	 */
	public void backup(){
		SystemLock.setLocked(true);
		String backupPath =  SystemConfig.getInstance().getProperty("backup.path");
		
		this.setProgress(new BackupProgress());
		
		this.setLogger(Logger.getLogger(30, fileName));
		
		logger.setLogDir(backupPath+"/logs");
		logger.startLogging();
		// Intermediate files get random UUID names, and addFile names entries by file name only,
		// so these UUIDs become the entry names inside the final archive.
		String dbfile =backupPath+"/"+UUID.randomUUID().toString();
		String attachmentfile = backupPath+"/"+UUID.randomUUID().toString();
		String webpagefile = backupPath+"/"+UUID.randomUUID().toString();
		String storageareafile = backupPath+"/"+UUID.randomUUID().toString();
		String filePath = backupPath+"/"+fileName;
		String tabfile=backupPath+"/"+UUID.randomUUID().toString();
		String indexfile=backupPath+"/"+UUID.randomUUID().toString();//索引备份
		BackupFile bf = new BackupFile();
		try {
			progress.setStatus("开始创建并锁定备份区文件对象");
			logger.log("开始创建并锁定备份区文件对象", 0);
			// The record is committed before any data is copied so the backup shows up with status
			// "0" while running; the catch block deletes it again on failure.
			bf.getContext().beginTransaction();
			bf.setDesc(this.desc);
			bf.setBackupTimestamp(new Timestamp(System.currentTimeMillis()));
			bf.setVersion("3.6.9.0002");
			bf.setFile(this.fileName);
			bf.setLastLog(this.fileName);
			bf.setBackupStatus("0");
			bf.setFileSize("0K");
			bf.setCreatorname(SystemConfig.getInstance().getProperty("ownerNickName"));
			bf.setCreatornum(SystemConfig.getInstance().getProperty("ownerId"));
			bf.setUpdatorname(SystemConfig.getInstance().getProperty("ownerNickName"));
			bf.setUpdatornum(SystemConfig.getInstance().getProperty("ownerId"));
			
			bf = (BackupFile) bf.getContext().create(bf);
			bf.getContext().commit();
			progress.setStatus("成功创建并锁定备份区文件对象");
			logger.log("成功创建并锁定备份区文件对象", 0);
			
			
			checkCancel();
			progress.setStatus("开始备份数据库");
			logger.log("开始备份数据库", 0);
			//备份数据库
			backUpDatabaseWithFreeze(dbfile);
			progress.setStatus("完成备份数据库备份");
			logger.log("完成数据库备份", 0);
			
			checkCancel(); 
			
			
			//备份网页快照
			String webpagePath =  SystemConfig.getInstance().getProperty("crawl.base");
			progress.setStatus("开始备份网页快照数据");
			logger.log("开始备份网页快照数据", 0);
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
					webpagefile));
			zipDir(webpagePath, "download", zos);
			zos.close();
			progress.setStatus("完成备份网页快照数据");
			logger.log("完成备份网页快照数据", 0);
			checkCancel(); 
			
			
			//备份附件
			String attachmentPath =  SystemConfig.getInstance().getProperty("attachment.base");
			progress.setStatus("开始备份附件");
			logger.log("开始备份附件", 0);
			zos = new ZipOutputStream(new FileOutputStream(
					attachmentfile));
			zipDir(attachmentPath, "attachments", zos);
			zos.close();
			progress.setStatus("完成备份附件");
			logger.log("完成备份附件", 0);
			checkCancel(); 
			
			
			//备份存储区
			String storageAreaPath =  SystemConfig.getInstance().getProperty("form.export");
			progress.setStatus("开始备份存储区");
			logger.log("开始备份存储区", 0);
			zos = new ZipOutputStream(new FileOutputStream(
					storageareafile));
			zipDir(storageAreaPath, "export", zos);
			zos.close();
			progress.setStatus("完成存储区备份");
			logger.log("完成存储区备份", 0);
			checkCancel(); 
			//备份Tab页设置
			progress.setStatus("开始备份Tab页设置");
			logger.log("开始备份Tab页设置", 0);
			zos = new ZipOutputStream(new FileOutputStream(tabfile));
			
			URL url = this.getClass().getClassLoader().getResource("system.config");
			String configPath=URLDecoder.decode(url.getFile(),"UTF-8");
			// Only files ending in .dat in the directory that holds system.config are added, each
			// under its bare file name.
			for(File tab:new File(configPath).getParentFile().listFiles()){
				if(tab.getName().endsWith(".dat"))
					addFile(zos, tab.getAbsolutePath());
			}
			zos.close();
			progress.setStatus("完成Tab页设置备份");
			logger.log("完成Tab页设置备份", 0);
			checkCancel();
			progress.setStatus("开始创建备份文件");
			logger.log("开始创建备份文件", 0);
			// An external target is first written to a sibling file ending in "_"; for "D:\bak"
			// the final path becomes "D:\bak\备份文件_" plus the formatted timestamp plus ".mfb", and
			// the temporary file is that path with "_" appended.
			if(this.copyToPath!=null){//保存到外部时先写入带"_"后缀的临时文件
				if(!copyToPath.endsWith("\\")){
					copyToPath+="\\";
				}
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd_HH_mm_ss");
				this.copyToPath+="备份文件_"+sdf.format(bf.getBackupTimestamp())+".mfb";
				filePath=copyToPath+"_";
				bf.setCopyToPath(this.copyToPath);
				
			}
			zos = new ZipOutputStream(new FileOutputStream(
					filePath));
			String base = "";
		
			progress.setStatus("开始写入描述和时间戳");
			logger.log("开始写入描述和时间戳", 0);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Only desc is XML-escaped; the version, timestamp, copyToPath property and service
			// list are inserted as they are.
			byte[] data = new StringBuilder(
					"<mfb><version>")
					.append(bf.getVersion())
					.append("</version>")
					.append("<mfversion>")
					.append(SystemConfig.getInstance().getProperty("version"))
					.append("</mfversion>").append("<desc>")
					.append(escapeXml(desc)).append("</desc>")
					.append("<backupTimestamp>")
					.append(sdf.format(bf.getBackupTimestamp()))
					.append("</backupTimestamp>").append("<copyToPath>")
					.append(SystemConfig.getInstance().getProperty("copyToPath"))
					.append("</copyToPath>").append("<plugins>")
					.append(ServiceRegistry.getInstance().listServices())
					.append("</plugins>").append("</mfb>").toString()
					.getBytes("UTF-8");
			ZipEntry ze = new ZipEntry(base + "meta.xml");
			zos.putNextEntry(ze);
			zos.write(data);
			zos.closeEntry();
			progress.setStatus("完成写入描述和时间戳");
			logger.log("完成写入描述和时间戳", 0);
			checkCancel(); 
			
			progress.setStatus("开始写入数据库文件");
			logger.log("开始写入数据库文件", 0);
			addFile(zos, dbfile);
			progress.setStatus("完成写入数据库文件");
			logger.log("完成写入数据库文件", 0);
			checkCancel(); 
			
			
			progress.setStatus("开始写入网页快照数据");
			logger.log("开始写入网页快照数据", 0);
			addFile(zos, webpagefile);
			progress.setStatus("完成写入网页快照数据");
			logger.log("完成写入网页快照数据", 0);
			checkCancel(); 
			progress.setStatus("开始写入附件");
			logger.log("开始写入附件", 0);
			addFile(zos, attachmentfile);
			progress.setStatus("完成写入附件");
			logger.log("完成写入附件", 0);
			checkCancel(); 
			progress.setStatus("开始写入存储区文件");
			logger.log("开始写入存储区文件", 0);
			addFile(zos, storageareafile);
			progress.setStatus("完成写入存储区文件");
			logger.log("完成写入存储区文件", 0);
			progress.setStatus("开始写入Tab页设置数据");
			logger.log("开始写入Tab页设置数据", 0);
			addFile(zos, tabfile);
			progress.setStatus("完成写入Tab页设置数据");
			logger.log("完成写入Tab页设置数据", 0);
			checkCancel(); 
			//定向采集库备份
			if(ServiceRegistry.getInstance().isServiceInstalled("0e402c8b-2fbc-4550-af3a-469fcd4008e9")){
				CrawlDBBackup crawlBackup=new CrawlDBBackup();
				crawlBackup.backup(zos,progress,logger);
			}
			
			zos.close();
			
		
			checkCancel();
		
			
			progress.setStatus("开始计算文件大小");
			logger.log("开始计算文件大小", 0);
			// Integer division by 1024 picks the unit: 900 bytes gives 0 and is stored as "900字节",
			// while 5000 bytes gives 4 and is stored as "4K".
			long fileLength = new File(filePath)
					.length() / 1024;
		
			
			if (fileLength < 1) {
				bf.setFileSize(new File(filePath).length()
						+ "字节");
			} else {
				bf.setFileSize(fileLength + "K");
			}
			checkCancel();
			// FileWriter copies the temporary archive to the final external path with MD5
			// generation enabled, then the temporary file is deleted.
			if(this.copyToPath!=null){
				FileWriter fw=new FileWriter();
				fw.setFilePath(filePath);
				fw.setGenerateMd5(true);
				fw.write(new FileOutputStream(copyToPath));
				
				new File(filePath).delete();
			}
			progress.setStatus("备份完成");
			logger.log("备份完成", 0);
			progress.setFinished(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			progress.setStatus(ex.getMessage()==null?"备份失败":ex.getMessage());
			logger.log(ex.getMessage()==null?"备份失败":ex.getMessage(), 0);
			progress.setCorrupted(true);
			bf.getContext().beginTransaction();
			bf.getContext().delete(bf);
			bf.getContext().commit(); 
		}finally{
			SystemLock.setLocked(false);
			logger.finishLogging();
			try{
				// setFinished(true) is reached only at the end of the try block, so status "100"
				// is written only for a complete run.
				if(progress.isFinished()){
					bf.getContext().beginTransaction();
					bf.setBackupStatus("100");
					bf.getContext().update(bf);
					bf.getContext().commit();
				}
				deleteFile(dbfile);
				deleteFile(storageareafile);
				deleteFile(tabfile);
				deleteFile(indexfile);
				deleteFile(webpagefile);
				deleteFile(attachmentfile);
			}catch(Exception e){
				e.printStackTrace();
			}
			// The context is closed outside the inner try so it is closed even when cleanup
			// throws.
			bf.getContext().close();
		}
	}
	
	
	/**
	 * Called between steps; once canceled is set, the next call logs at level 2 and throws,
	 * sending backup() into its catch block.
	 */
	private void checkCancel(){
		if(canceled){
			progress.setStatus("用户取消备份任务");
			logger.log("用户取消备份任务", 2);
			throw new RuntimeException("用户取消备份任务");
		}
	}

	/**
	 * Uses the Derby system procedures to freeze writes so the files under
	 * derby.system.home/magicflu are copied in a consistent state.
	 */
	private void backUpDatabaseWithFreeze(String dbfile) throws Exception {

		Connection conn = ConnectionFactory.getInstance().getConnection();
		Statement s = conn.createStatement();
		//冻结数据库
		s.executeUpdate("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
					dbfile));
			String dbpath = SystemConfig.getInstance().getProperty("derby.system.home")+"/magicflu";
			
			zipDir(dbpath, "magicflu", zos);
			zos.close();
		} finally {
			//解锁数据库
			s.executeUpdate("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
			s.close();
		}
		
	}
	

	/**
	 * Recursively adds every regular file under dir2zip as a STORED entry. The entry name is the
	 * path after the first occurrence of root plus one separator, so ".../attachments/a/b.txt"
	 * with root "attachments" becomes "a/b.txt"; passing the same root when recursing keeps nested
	 * paths relative. Each file is read twice because STORED entries need size and CRC before
	 * putNextEntry. Any exception is rethrown wrapped in a RuntimeException.
	 */
	public void zipDir(String dir2zip, String root, ZipOutputStream zos) {
		try {
			File zipDir = new File(dir2zip);
			String[] dirList = zipDir.list();
			byte[] readBuffer = new byte[8192];
			int bytesIn = -1;
			for (int i = 0; i < dirList.length; i++) {
				File f = new File(zipDir, dirList[i]);
				if (f.isDirectory()) {
					String filePath = f.getPath();
					zipDir(filePath, root, zos);
				} else {
					java.io.FileInputStream fis = new java.io.FileInputStream(
							f);
					CRC32 crc = new CRC32();
					crc.reset();
					while ((bytesIn = fis.read(readBuffer)) != -1) {
						crc.update(readBuffer, 0, bytesIn);
					}
					fis.close();
					ZipEntry anEntry = new ZipEntry(FileUtil.unixPath(
							f.getPath().substring(
									f.getPath().indexOf(root)
											+ root.length()
											+ 1)));
					anEntry.setMethod(ZipEntry.STORED);
					anEntry.setSize(f.length());
					anEntry.setCompressedSize(f.length());
					anEntry.setCrc(crc.getValue());
					zos.putNextEntry(anEntry);
					fis = new java.io.FileInputStream(
							f);
					while ((bytesIn = fis.read(readBuffer)) != -1) {
						zos.write(readBuffer, 0, bytesIn);
					}
					fis.close();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds one file as a STORED entry named by its bare file name, reading it once for the CRC and
	 * once for the data, which STORED mode requires; errors are rethrown as RuntimeException.
	 */
	protected void addFile(ZipOutputStream zos, String path) {
		try {
			File file = new File(path);

			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len = -1;

			CRC32 crc = new CRC32();
			crc.reset();
			while ((len = fis.read(buf)) != -1) {
				crc.update(buf, 0, len);
			}
			fis.close();

			
			ZipEntry ze = new ZipEntry(file.getName());
			ze.setMethod(ZipEntry.STORED);
			ze.setSize(file.length());
			ze.setCompressedSize(file.length());
			ze.setCrc(crc.getValue());
			zos.putNextEntry(ze);

			fis = new FileInputStream(file);

			while ((len = fis.read(buf)) > -1) {
				zos.write(buf, 0, len);
				zos.flush();
			}
			fis.close();

			zos.closeEntry();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}
	
	/**
	 * Best-effort removal; failures are ignored so the remaining cleanup in backup() still runs.
	 */
	private void deleteFile(String file){
		try{
			new File(file).delete();
		}catch(Exception e){
		}
		

	}

	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped again; a
	 * null argument is returned as null, which the StringBuilder in backup() appends as "null".
	 */
	protected static String escapeXml(String s) {
		if (s == null) return s;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
