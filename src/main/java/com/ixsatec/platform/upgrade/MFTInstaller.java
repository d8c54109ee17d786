/*
 * Installs packaged forms from .mft files in the upgrade folder under derby.system.home. MFTParser
 * turns each file's bytes into XML, and that XML is deserialized once as a Form and once as a
 * Tool. Each object gets a label not yet in use and a fixed system creator before it is created
 * and committed. The file is deleted afterwards whether or not the install succeeded.
 */
package com.ixsatec.platform.upgrade;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.export.MFTParser;
import com.ixsatec.platform.ext.tool.Tool;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemFinder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.workspace.Workspace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;

/**
 * MFT安装器
 */
public class MFTInstaller {

	/**
	 * 安装MFT（主要指更新的表单及其工具）
	 */
	public static synchronized void installMFTs() {
		// Being synchronized, this scan runs on only one thread at a time.
		String mftpath = SystemConfig.getInstance().getProperty("derby.system.home")+"/upgrade";
		try {
			if(new File(mftpath).exists()) {
				FilenameFilter filter = new FilenameFilter(){
					public boolean accept(File dir, String name) {
						return name.endsWith(".mft");
					}					
				};
				// listFiles returns null if the path is not a directory, and the resulting
				// exception ends the scan in the catch below.
				for(File file : new File(mftpath).listFiles(filter)) {
					process(file.getAbsolutePath());
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 根据MFT文件路径解析MFT并完成安装过程
	 * @param filePath
	 */
	protected static void process(String filePath) {
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			
			byte[] data = new byte[8192];
			int len = -1;
			is = new FileInputStream(filePath);
			// Reads until read returns -1 and copies only len bytes each pass, so the last partial
			// buffer adds no stale bytes.
			while((len=is.read(data,0,8192))>-1) {
				baos.write(data, 0, len);
			}
			baos.close();
			is.close();
			
			String formXml = MFTParser.parseMFT(baos.toByteArray());
			Form form = readForm(formXml);
			checkFormLabel(form,Workspace.getDefaultWorkspaceId());
			form.setCreatorname("系统帐号");
			form.setUpdatorname("系统帐号");
			form.setCreatornum("100000");
			form.setUpdatornum("100000");
			form.getContext().beginTransaction();
			// The form is committed in its own transaction before the tool is built, so if the
			// tool step fails the form stays installed.
			form = (Form)form.getContext().create(form);
			form.getContext().commit();
			
			Tool tool = new Tool();
			tool = (Tool)tool.getContext().deserialize(formXml);
			checkToolLabel(tool);
			tool.setCreatorname("系统帐号");
			tool.setUpdatorname("系统帐号");
			tool.setCreatornum("100000");
			tool.setUpdatornum("100000");
			tool.getContext().beginTransaction();
			tool = (Tool)tool.getContext().create(tool);
			tool.getContext().commit();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			new Form().getContext().close();
			CloseHelper.closeInputStream(is);
			CloseHelper.closeOutputStream(baos);
			// Because the delete is in finally, the .mft is removed even after a failed install
			// and is not tried again on the next scan.
			new File(filePath).delete();
		}
	}
	
	/**
	 * 检查表单标识
	 * @param form
	 */
	private static void checkFormLabel(Form form,String spaceId) {
		String sourceFormLabel = form.getLabel();
		ItemFinder ifinder = form.getContext().getFinder();
		URIInstance instance = new URIInstance();
		// The character class removes commas, vertical bars and parentheses; for example,
		// "Sales(2)" becomes "Sales2".
		String formLabel = sourceFormLabel.replaceAll("[,|\\(|\\)]","");
		instance.setUri("start=0&limit=1&bq=(label,eq,"+formLabel+")");
		instance.getParams().put("spaceId", spaceId);
		ItemFeed ifeed = ifinder.find(instance);
		int counter = 1;
		String targetFormLabel = formLabel;
		// While the candidate label is found, numbers from 1 upward are appended to the stripped
		// label, not to the last candidate; if "Sales2" and "Sales21" both exist, the result is
		// "Sales22".
		while(ifeed.getTotalCount()>0) {
			targetFormLabel = formLabel+(counter++);
			instance.setUri("start=0&limit=1&bq=(label,eq,"+targetFormLabel+")");
			instance.getParams().put("spaceId", spaceId);
			ifeed = ifinder.find(instance);
		}
		form.setLabel(targetFormLabel);
	}
	
	/**
	 * 检查工具标识
	 * @param tool
	 */
	private static void checkToolLabel(Tool tool) {
		String sourceToolLabel = tool.getLabel();
		ItemFinder ifinder = tool.getContext().getFinder();
		URIInstance instance = new URIInstance();
		String toolLabel = sourceToolLabel.replaceAll("[,|\\(|\\)]","");
		instance.setUri("start=0&limit=1&bq=(label,eq,"+toolLabel+")");
		// Same search as checkFormLabel, but without a spaceId parameter.
		ItemFeed ifeed = ifinder.find(instance);
		int counter = 1;
		String targetToolLabel = toolLabel;
		while(ifeed.getTotalCount()>0) {
			targetToolLabel = toolLabel+(counter++);
			instance.setUri("start=0&limit=1&bq=(label,eq,"+targetToolLabel+")");
			ifeed = ifinder.find(instance);
		}
		tool.setLabel(targetToolLabel);
	}
	
	/**
	 * 读取表单
	 * @param formXml
	 */
	protected static Form readForm(String formXml) {
		try {
			// Any deserialization failure is printed and rethrown as a RuntimeException; process
			// catches it before anything is created.
			Form form = (Form)new Form().getContext().getSerializer().deserialize(formXml);
			form.setSpaceId(Workspace.getDefaultWorkspaceId());
			return form;
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("读取表单失败");
		}
	}
	
}
