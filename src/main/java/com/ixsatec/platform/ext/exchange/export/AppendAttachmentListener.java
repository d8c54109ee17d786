/*
 * Builds a zip archive of the attachments that belong to exported form records. start() scans the
 * selected field names for attachment-like field types and remembers the ID column and the first
 * webpage column. It then opens a zip stream in a randomly named file under the configured export
 * directory. notify() runs once per exported line and writes an attachments/<id>/ folder, filled
 * from the crawl store when a webpage field exists, and otherwise per attachment field from the
 * attachment store on disk or from the file database. The shared zos stream requires the order
 * start, then notify for each row, then finish.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.attachment.FileDatabase;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppendAttachmentListener implements BeforeExportListener{

	//附件写入路径
	private String attachmentPath; 
	
	
	//用于写出zip信息的对象
	private ZipOutputStream zos;
	
	//记录ID的index
	private int IDIndex; 
	
	//记录哪些字段是附件字段
	private List<Integer> attachmentIndexes; 
	
	//记录此表单
	private Form form;
	
	private List<String> selectedFieldNames;
	
	/**
	 * Set by start when any selected field has type webpage; it switches notify to copying crawled
	 * content instead of per-field attachments.
	 */
	private boolean hasWebpage1 = false;
	
	//记录webpage字段的index
	private int webpageIndex = -1;
 
	public AppendAttachmentListener(Form form) {
		this.form = form;
	}
	
	public Form getForm() {
		return form;
	}

	public List<String> getSelectedFieldNames() {
		return selectedFieldNames;
	}


	public void setSelectedFieldNames(List<String> selectedFieldNames) {
		this.selectedFieldNames = selectedFieldNames;
	}


	public String getAttachmentPath() {
		return attachmentPath;
	}
	
	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}

	@Override
	public void finish() {
		try{
			// close() writes the zip's central directory, so the archive at attachmentPath is only
			// complete after finish; if start failed, zos is null and the catch prints the
			// exception.
			zos.closeEntry();
			zos.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	//每一行写出的附件
	@Override
	public void notify(List<String> line, Form sourceForm, List<String> selectedFieldNames, String recordAttachmentPath) {
		try{
			String id = line.get(IDIndex);
			if(hasWebpage1){ //任务的抓取内容相当于附件，都抓取到一起
				zos.putNextEntry(new ZipEntry("attachments/"+id+"/")); //先创建记录ID的目录
				String value = line.get(webpageIndex);
				// Example: "/magicflu/html/download/abc/page.html" becomes "/abc/page.html", its
				// parent is crawl.base + "/abc", and addDir writes its files under
				// attachments/<id>/abc/.
				if(value != null && value.startsWith("/magicflu/html/download")){ //如果是抓取的信息，attachments目录下保存 "/magicflu/html/download之后的值"
					value = value.substring("/magicflu/html/download".length());
					String crawlBase = SystemConfig.getInstance().getProperty("crawl.base");
					File file = new File(crawlBase + value);
					value = file.getParent(); //取其父目录的文件列表
					// Rejects a parent directory that resolves outside crawl.base, for instance
					// through ".." segments in the stored value.
					if(value != null && isWithinBase(crawlBase, new File(value))){
						addDir(zos, value, "attachments", id); //id目录下有token目录，附件都在token目录下
					}
				}
				zos.closeEntry();
			}else{
				zos.putNextEntry(new ZipEntry("attachments/"+id+"/")); //先创建记录ID的目录
				// The indexes come from the field list scanned in start but are resolved against
				// the selectedFieldNames parameter, so both lists must be in the same order.
				for(Integer index :attachmentIndexes){
					String value = line.get(index);				
					if(value != null && !value.trim().equals("")){
						if(value.startsWith("/magicflu/html/form/attachments")){//如果是webpage, attachments目录下保存 "/magicflu/html/form/attachments之后的值"
							value = value.substring("/magicflu/html/form/attachments".length());
							String attachmentBase = SystemConfig.getInstance().getProperty("attachment.base");
							File file = new File(attachmentBase + value);
							value = file.getParent(); //取其父目录的文件列表
							if(value != null && isWithinBase(attachmentBase, new File(value))){
								// The folder is named "_" plus the field name, and the same
								// prefixed name is the field key if addAttachmentFieldDir falls
								// back to the database.
								addAttachmentFieldDir(zos, value, "attachments/"+id, id, "_"+selectedFieldNames.get(index));
							}
						}else{ //如果是非导入webpage或webpage2字段,attachments目录下id目录下，使用与前台一样的id目录，再加字段name
							//id目录下，每个字段名独立目录
							value = SystemConfig.getInstance().getProperty("attachment.base") + "/" + form.getId() + recordAttachmentPath + selectedFieldNames.get(index);
							addAttachmentFieldDir(zos, value, "attachments/"+id, id, selectedFieldNames.get(index));
						}
					}
				}
				zos.closeEntry();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void start() {
		try {			
			IDIndex = selectedFieldNames.indexOf("ID".toLowerCase());
			attachmentIndexes = new ArrayList<Integer>();
			webpageIndex = -1;
			
			int index = 0;
			for(String fieldName:selectedFieldNames){
				// Fields of type webpage, webpage2, html, attachment and image all become
				// attachment columns; only webpage also sets webpageIndex and hasWebpage1.
				if("webpage".equals(form.fieldType(fieldName))){//记录字段name的index
					attachmentIndexes.add(index);
					if(webpageIndex < 0) webpageIndex = index;
					hasWebpage1 = true;						
				}else if("webpage2".equals(form.fieldType(fieldName))){
					attachmentIndexes.add(index);
				}else if("html".equals(form.fieldType(fieldName))){
					attachmentIndexes.add(index);
				}else if("attachment".equals(form.fieldType(fieldName))){
					attachmentIndexes.add(index);
				}else if("image".equals(form.fieldType(fieldName))){
					attachmentIndexes.add(index);
				}
				index++;
			}
			
			// The file name is a random UUID with no extension; getAttachmentPath returns the full
			// path only after start has run.
			attachmentPath = UUID.randomUUID().toString();
			
			String exportDir = SystemConfig.getInstance().getProperty("form.export");
			attachmentPath = exportDir+"/" + attachmentPath;
			
			//附件目录
			zos = new ZipOutputStream(new FileOutputStream(attachmentPath));
			zos.putNextEntry(new ZipEntry("attachments/"));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, so links and ".." are resolved first; the separator-terminated
	 * prefix keeps "/data/base2/x" from matching base "/data/base".
	 */
	private static boolean isWithinBase(String base, File file) throws IOException {
		String basePath = new File(base + "/").getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/*
	 * path:attachment文件夹路径
	 */
	protected void addAttachmentDir(ZipOutputStream zos, String path, String root, String recordId){
		try {
			//记录一级目录结构(记录ID)
			File dir = new File(path);
			String base = root + "/"  + recordId;

			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					zos.putNextEntry(new ZipEntry(base + "/" + file.getName()));
					FileInputStream fis = new FileInputStream(file);
					byte[] buf = new byte[8192];
					int len = -1;
					while ((len = fis.read(buf)) > -1) {
						zos.write(buf, 0, len);
						zos.flush();
					}					
					zos.closeEntry();
				}
			}
			zos.putNextEntry(new ZipEntry(base+"/end/"));
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * path:attachment文件夹路径，如果不存在fieldName从数据库取, parent:父目录
	 */
	protected void addAttachmentFieldDir(ZipOutputStream zos, String path, String parent, String recordId, String entryName){
		try {
			//记所有附件字段的结构
			File dir = new File(path);
			
			String base = parent + "/"   + entryName + "/";
			zos.putNextEntry(new ZipEntry(base)); //路径parent/id/字段
			try{
				// Database fallback: attachments are looked up by form id, record id and
				// entryName, and every file is loaded through a single connection that the finally
				// block closes.
				if(!dir.exists()){  //目录不存在时从数据库取文件
					Connection con = FileDatabase.get().getConnection();
					try{
						List<FileDatabase.AttachmentInfo> list = FileDatabase.get().findAttachmentInfo(form.getId(),recordId,entryName); 
						for(FileDatabase.AttachmentInfo ai :list){
							zos.putNextEntry(new ZipEntry(base + ai.getName()));
							try{
								BufferedInputStream bis = new BufferedInputStream(FileDatabase.get().load(ai.getId(), con)); 								
								byte[] buf = new byte[8192];
								int len = -1;
								while ((len = bis.read(buf)) > -1) {
									zos.write(buf, 0, len);
									zos.flush();
								}
							}catch(Exception ex){
								
							}finally{
								zos.closeEntry(); //文件结束
							}
						}					
					}finally{
						FileDatabase.get().close(con);
					}
				}else{
					File[] files = dir.listFiles();
					if (files != null) {
						for (File file : files) {
							zos.putNextEntry(new ZipEntry(base + file.getName()));
							FileInputStream fis = null;
							try{
								fis = new FileInputStream(file);
								byte[] buf = new byte[8192];
								int len = -1;
								while ((len = fis.read(buf)) > -1) {
									zos.write(buf, 0, len);
									zos.flush();
								}								
							}catch(Exception ex){
								
							}finally{
								CloseHelper.closeInputStream(fis);
								zos.closeEntry(); //文件结束
							}
						}
					}	
				}				
			}finally{
				// Runs in finally, so the end/ marker is written even when listing or loading
				// fails partway.
				zos.putNextEntry(new ZipEntry(base+"end/")); //字段结束
				zos.closeEntry();
				zos.closeEntry(); //字段结束
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes root/recordId/<last path component>/ with each file in path, then an end/ marker;
	 * files in subdirectories are not descended into.
	 */
	protected void addDir(ZipOutputStream zos, String path, String root, String recordId){
		try {
			File dir = new File(path);
			String base = root + "/"  + recordId + "/" + dir.getName();
			zos.putNextEntry(new ZipEntry(base + "/")); //路径root/id/目录名
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					zos.putNextEntry(new ZipEntry(base + "/" + file.getName()));
					FileInputStream fis = new FileInputStream(file);
					try{
						byte[] buf = new byte[8192];
						int len = -1;
						while ((len = fis.read(buf)) > -1) {
							zos.write(buf, 0, len);
							zos.flush();
						}
					}finally{
						fis.close();
					}
					zos.closeEntry();
				}
			}
			zos.putNextEntry(new ZipEntry(base+"/end/")); //字段结束
			zos.closeEntry();
			
			zos.closeEntry(); //记录结束
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
