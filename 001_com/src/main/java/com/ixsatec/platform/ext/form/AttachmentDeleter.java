/*
 * Deletes attachment directories and saved web-page directories on a background thread. Each
 * public method wraps its work in a Runnable from one of the createProcessor overloads and passes
 * it to BackgroundExecutor.execute, so the caller returns before anything is deleted and errors
 * are only printed. Directories are removed by rmdir, which runs Windows cmd.exe "rmdir /S /Q" on
 * a quoted path and waits for it to finish. Record deletion maps URL-style field values onto the
 * attachment.base and crawl.base directories and deletes them only when they resolve inside those
 * bases.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * 附件删除器，在后台对附件文件及转存文件的目录进行删除操作。
 * 涉及的目录为attachment.base配置的附件目录和crawl.base配置的转存网页目录。
 * 本类被设计为线程安全的。
 */
public class AttachmentDeleter {

	public AttachmentDeleter() {
	}
	
	/**
	 * 删除一条记录，在记录被删除时，查看是否存在webpage字段或attachment字段，如果存在查看数据文件目录，
	 * 进行相应目录的删除
	 * @param record 要删除的记录数据
	 */
	public void delete(Record record){
		// Returns at once; the deletion runs later on the executor.
		BackgroundExecutor.execute(createProcessor(record));
	}
	
	
	/**
	 * 根据删除日志路径进行删除操作，日志中每行是一个要删除的目录
	 * @param deleteLogPath 删除日志路径
	 */
	public void bulkDelete(String deleteLogPath){
		BackgroundExecutor.execute(createProcessor(deleteLogPath));
	}
	
	
	/**
	* 按字段删除转存附件，当前不做任何处理
	* @param form 所更新到的表单
	* @param result 比较结果
	*/
	public void deleteAttachmentByField(Form form,CompareResult result){
	}
	
	
	/**
	 * 根据表单删除，删除后台的crawl目录中该表单的数据文件
	 * @param form 要删除的表单
	 */
	public void deleteAttachmentByForm(Form form){
		BackgroundExecutor.execute(createProcessor(form));
	}
	
	
	/**
	 * Only direct children are removed, with File.delete, which returns false instead of throwing.
	 * A non-empty subdirectory therefore survives, and the parent delete then fails as well.
	 */
	protected void deleteDir(String path){
		File parent=new File(path);
		for(File f:parent.listFiles()){
			try{
				f.delete();
			}
			catch(Exception e){				
			}
		}
		parent.delete();
	}
	
	
	protected Runnable createProcessor(final Record record){
		Runnable r=new Runnable(){
			@Override
			public void run(){
				try{
					//删除附件空间中存取的附件
					rmdir(record.getAbsoluteAttachmentPath());
					
					//删除uuid转存附件
					String attachmentDir=SystemConfig.getInstance().
						getProperty("attachment.base");
					// Each field value is read under the key "COL_" plus the upper-case field
					// name. Example: a value "/magicflu/html/form/attachments/ab/x.jpg" becomes
					// attachmentDir+"/ab/x.jpg", and its parent attachmentDir+"/ab" is removed.
					List<String> attachments=record.getForm().getWebpage2Fields();
					for(String field:attachments){
						Object value=record.getData().
								get("COL_"+field.toUpperCase());
						if(value==null){
							continue;
						}
						
						String path=value.toString();
						if(path.startsWith("/magicflu/html/form/attachments")){
							File target=new File(attachmentDir+
								path.substring("/magicflu/html/form/attachments".length())).
								getParentFile();
							// The containment check stops values that contain ".." from reaching
							// directories outside the base.
							if(isUnder(target,attachmentDir)){
								rmdir(target.getAbsolutePath());
							}
						}
					}
					
					//删除crawl转存的网页
					String webpageDir=SystemConfig.getInstance().getProperty("crawl.base");
					List<String> webpages=record.getForm().getWebpage1Fields();
					for(String field:webpages){
						Object value=record.getData().
								get("COL_"+field.toUpperCase());
						if(value==null){
							continue;
						}
						
						String path=value.toString();
						// Handles web-page fields the same way, mapping the
						// "/magicflu/html/download" prefix onto crawl.base.
						if(path.startsWith("/magicflu/html/download")){
							File target=new File(webpageDir+
								path.substring("/magicflu/html/download".length())).
								getParentFile();
							if(isUnder(target,webpageDir)){
								rmdir(target.getAbsolutePath());
							}
						}
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		};
		
		return r;
	}
	
	
	protected Runnable createProcessor(final Form form){
		Runnable r=new Runnable(){
			@Override
			public void run(){
				try{
					String attachmentDir=SystemConfig.getInstance().
						getProperty("crawl.base");
					
					// The removed directory is crawl.base followed by "/" and the form id.
					String[] cmd=new String[]{
							"cmd.exe","/C","rmdir /S /Q \""+attachmentDir+
							"/"+form.getId()+"\""};
					
					Process p=Runtime.getRuntime().exec(cmd);
					p.waitFor();
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		};
		
		return r;
	}
	
	
	protected Runnable createProcessor(final String deleteLogPath){
		Runnable r=new Runnable(){
			@Override
			public void run(){
				BufferedReader br=null;
				try{
					br=new BufferedReader(new FileReader(deleteLogPath));
					String line=null;
					// Each line is handed to rmdir unchanged, one directory per line.
					while((line=br.readLine())!=null){
						rmdir(line);
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				finally{
					CloseHelper.closeReader(br);
					// The log is deleted even when reading stopped partway, so any lines not yet
					// processed are not retried.
					new File(deleteLogPath).delete();
				}
			}
		};
		
		return r;
	}
	
	
	/**
	 * Canonical paths resolve ".." segments and links before comparing. Appending the separator
	 * keeps base "/a/att" from matching "/a/attic", and the base itself does not count as inside.
	 * A null target, such as a missing parent, yields false.
	 */
	private static boolean isUnder(File target,String base) throws java.io.IOException{
		if(target==null || base==null){
			return false;
		}
		String b=new File(base).getCanonicalPath();
		return target.getCanonicalPath().startsWith(b+File.separator);
	}
	
	
	protected void rmdir(String dir){
		//路径中含双引号时不执行，避免跳出引号拼接额外命令
		if(dir!=null && dir.indexOf('"')>=0){
			return;
		}
		try{
			String[] cmd=new String[]{
					"cmd.exe","/C","rmdir /S /Q \""+dir+"\""};
			
			Process p=Runtime.getRuntime().exec(cmd);
			// Blocks the background thread until the command ends; the exit code is not checked.
			p.waitFor();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
