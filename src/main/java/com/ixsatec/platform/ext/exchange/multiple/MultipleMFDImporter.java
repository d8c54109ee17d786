/*
 * Imports a multi-form archive read from a zip stream whose entries must come in a fixed order: a
 * form list, numbered data files, a "users.xml" entry, many-to-many CSV files, then optional
 * privilege and custom filter entries. Each entry is copied to a temp file in the "form.export"
 * directory, named with one random prefix plus a "#" suffix. The forms are then created,
 * privileges and filters loaded, per-form data and website resources imported, many-to-many rows
 * loaded and reference constraints switched on. formList, websiteList, m2mFiles and creatorMapping
 * carry state between these steps, and list positions must match the numbered temp files.
 */
package com.ixsatec.platform.ext.exchange.multiple;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsatec.platform.ext.backup.ApacheZipper;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.exchange.TargetUser;
import com.ixsatec.platform.ext.exchange.importe.MFDImporter;
import com.ixsatec.platform.ext.exchange.mfdsig.MFDUtil;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.TreeDefinitionBuilder;
import com.ixsatec.platform.ext.form.relation.manytomany.M2MUtils;
import com.ixsatec.platform.ext.form.relation.mft.RecursiveMFTImporter;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.ext.website.Website;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CSVExchange;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;

import org.apache.commons.io.FileUtils;

public class MultipleMFDImporter {

	/**
	 * Handed to each MFDImporter; process sets its import status to "100", then updates and closes
	 * its context, so the instance cannot be reused afterwards.
	 */
	protected StorageArea storageArea;

	private Logger logger;

	private Progress progress;

	private String user;

	private String userId;

	private String spaceId;

	/**
	 * Filled through createForms; a form's index is both the number of its data temp file and the
	 * number used in many-to-many entry names.
	 */
	private List<Form> formList = new ArrayList<Form>();
	
	/**
	 * Websites get the temp file numbers that follow the last form's.
	 */
	private List<Website> websiteList = new ArrayList<Website>();

	/**
	 * Temp paths of the many-to-many CSV files, each ending in "#" plus the archive entry name.
	 */
	private List<String> m2mFiles = new ArrayList<String>();

	/**
	 * process may switch this to false when the archive has no privilege entry.
	 */
	private boolean importPriviledge = false;
	
	private boolean asSpaceUser = false;

	private boolean overrideExist = false;
	
	private boolean protectMFD = false;

	/**
	 * If privileges are imported, process replaces this with a fresh map; otherwise the map from
	 * the setter is passed to each MFDImporter unchanged.
	 */
	protected Map<String, TargetUser> creatorMapping;

	/**
	 * Passed to the form import step; "0" unless a caller sets another value.
	 */
	private String productId = "0";
	
	/**
	 * Passed on to every MFDImporter.
	 */
	private String logoFile;
	
	private String loginLogoFile;
	
	private String mainpageLogoFile;
	
	private String productType;
	
	private String version;

	public String getLoginLogoFile() {
		return loginLogoFile;
	}

	public void setLoginLogoFile(String loginLogoFile) {
		this.loginLogoFile = loginLogoFile;
	}

	public String getMainpageLogoFile() {
		return mainpageLogoFile;
	}

	public void setMainpageLogoFile(String mainpageLogoFile) {
		this.mainpageLogoFile = mainpageLogoFile;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getLogoFile() {
		return logoFile;
	}

	public void setLogoFile(String logoFile) {
		this.logoFile = logoFile;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isAsSpaceUser() {
		return asSpaceUser;
	}

	public void setAsSpaceUser(boolean asSpaceUser) {
		this.asSpaceUser = asSpaceUser;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public boolean isProtectMFD() {
		return protectMFD;
	}

	public void setProtectMFD(boolean protectMFD) {
		this.protectMFD = protectMFD;
	}

	public Map<String, TargetUser> getCreatorMapping() {
		return creatorMapping;
	}

	public void setCreatorMapping(Map<String, TargetUser> creatorMapping) {
		this.creatorMapping = creatorMapping;
	}
	
    public StorageArea getStorageArea() {
    	return storageArea;
    }

	public void setStorageArea(StorageArea storageArea) {
		this.storageArea = storageArea;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Progress getProgress() {
		return progress;
	}

	public void setProgress(Progress progress) {
		this.progress = progress;
	}

	/**
	 * Consumes the whole stream, then runs every import step in order; any failure is rethrown as
	 * a RuntimeException after the finally block has removed the temp files and closed the storage
	 * context.
	 */
	public void process(ZipInputStream zis) {
		int counter = 0;
		String formListXmlPath = null, tempFileName = null;
		String exportDir = SystemConfig.getInstance().getProperty("form.export");
		try {
			progress.setStatus("提取表单列表...");
			logger.log("提取表单列表", 0);
			// The first entry is taken as the form list whatever its name.
			ZipEntry ze = zis.getNextEntry();

			// Every temp file starts with this prefix, which is how the finally block finds them
			// for deletion.
			tempFileName = UUID.randomUUID().toString();
			formListXmlPath = exportDir + "/" + tempFileName;
			this.writeFile(zis, formListXmlPath);
			zis.closeEntry();

			progress.setStatus("提取MFD文件列表...");
			logger.log("提取MFD文件列表", 0);
			// Entries before "users.xml" are saved as "#0", "#1" and so on, in archive order.
			while ((ze = zis.getNextEntry()) != null) {
				if ("users.xml".equals(ze.getName())) {
					break;
				}
				this.writeFile(zis, formListXmlPath + "#" + counter++);
				zis.closeEntry();
			}

			progress.setStatus("提取用户信息...");
			logger.log("提取用户信息", 0);
			// The users entry is saved as "#userlist"; nothing in this class reads it back.
			this.writeFile(zis, formListXmlPath + "#userlist");
			zis.closeEntry();

			progress.setStatus("提取多对多数据文件...");
			logger.log("提取多对多数据文件", 0);
			// The loop stops at the "priviledge" entry or at the end of the stream, and ze tells
			// later code which one happened.
			while ((ze = zis.getNextEntry()) != null) {
				if ("priviledge".equals(ze.getName())) {
					break;
				}
				String filePath = formListXmlPath + "#" + ze.getName();
				// Entry names become part of the file path, so a name whose ".." steps climb above
				// exportDir is rejected before anything is written.
				checkInsideDir(exportDir, filePath, ze.getName());
				this.writeFile(zis, filePath);
				m2mFiles.add(filePath);
				zis.closeEntry();
			}

			String authPriviledgeFilePath = null;
			String customFilterFilePath = null;
			String defaultCustomFilterFilePath = null;
			boolean importCustomFilter = true;

			if (importPriviledge) {
				progress.setStatus("提取权限数据文件...");
				logger.log("提取权限数据文件", 0);
				// ze is non-null only when the loop above stopped on the "priviledge" entry.
				if (ze != null) {
					authPriviledgeFilePath = formListXmlPath + "#priviledge";
					this.writeFile(zis, authPriviledgeFilePath);
					zis.closeEntry();

				} else {
					importPriviledge = false;
					progress.setStatus("MFD中未发现权限数据");
					logger.log("MFD中未发现权限数据", 0);
				}
				ze = zis.getNextEntry();

				progress.setStatus("提取用户自定义查询条件数据文件...");
				logger.log("提取用户自定义查询条件数据文件", 0);

				// The two entries after the privileges are read as the custom filter and then the
				// default custom filter, in that order.
				if (ze != null) {
					customFilterFilePath = formListXmlPath + "#customfilter";
					this.writeFile(zis, customFilterFilePath);
					zis.closeEntry();
					ze = zis.getNextEntry();
					defaultCustomFilterFilePath = formListXmlPath + "#defaultcustomfilter";
					this.writeFile(zis, defaultCustomFilterFilePath);
					zis.closeEntry();
				} else {
					importCustomFilter = false;
					progress.setStatus("MFD中未发现用户自定义查询数据");
					logger.log("MFD中未发现用户自定义查询数据", 0);
				}
			}

			progress.setStatus("创建表单...");
			logger.log("创建表单", 0);
			// Forms must exist before privileges are imported, because the id mapping built next
			// needs their new ids.
			createForms(formListXmlPath);

			if (importPriviledge) {
				progress.setStatus("开始导入权限数据...");
				logger.log("开始导入权限数据", 0);
				// Maps each exported form id to the id it got in this space; for example, a form
				// exported as "a1" and recreated as "b7" gives a1 → b7.
				Map<String, String> formIdMapping = new HashMap<String, String>();
				for (Form form : formList) {
					formIdMapping.put(form.getOldFormId(), form.getId());
				}
				creatorMapping = new HashMap<String, TargetUser>();
				// A failure here is only reported, so the data import still runs with whatever
				// creatorMapping holds.
				try {
					AuthPriviledgeImporter.importData(authPriviledgeFilePath, creatorMapping, overrideExist, spaceId,
							formIdMapping, this.isAsSpaceUser()); 
				} catch (Exception ex) {
					progress.setStatus("导入权限数据时出现异常：" + ex.getMessage());
					logger.log("导入权限数据时出现异常：" + ex.getMessage(), 0);
				}
				// Added after the privilege import, so these two keys always point to the built-in
				// roles even if the import put other entries under them.
				creatorMapping.put("admin", new TargetUser("admin", MessageBundle.getMessage("role.admin", SystemConfig.getLocale())));
				creatorMapping.put("system", new TargetUser("system", MessageBundle.getMessage("role.system", SystemConfig.getLocale())));

				progress.setStatus("开始导入用户自定义查询条件数据...");
				logger.log("开始导入用户自定义查询条件数据", 0);
				try {
					if (importCustomFilter) {
						CustomFilterImporter.importData(customFilterFilePath, creatorMapping, spaceId, formIdMapping);
					}
				} catch (Exception ex) {
					progress.setStatus("导入用户自定义查询条件数据时出现异常：" + ex.getMessage());
					logger.log("导入用户自定义查询条件数据时出现异常：" + ex.getMessage(), 0);
				}
			}

			progress.setStatus("开始导入数据...");
			logger.log("开始导入数据", 0);
			// Runs after creatorMapping is complete, because each MFDImporter uses it.
			importMFDs(formListXmlPath);

			progress.setStatus("导入多对多关系数据...");
			logger.log("导入多对多关系数据", 0);
			importM2MData();

			progress.setStatus("建立外键约束...");
			logger.log("建立外键约束", 0);
			// Constraints are switched on only after all form and many-to-many rows are in place.
			buildRefConstraints();

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			// Temp files are removed whether the import succeeded or failed.
			if (formListXmlPath != null) {
				final String prefix = tempFileName;
				File[] files = new File(exportDir).listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(prefix);
					}
				});
				for (File file : files) {
					file.delete();
				}
			}
			logger.log("数据导入完成  共导入表单：" + formList.size() + " 个", 0);
			logger.finishLogging();
			// The final success status is set only when progress was not marked corrupted during
			// the import.
			if (!progress.isCorrupted()) {
				progress.setStatus("数据导入完成 共导入表单：" + formList.size() + " 个");
				progress.setFinished(true);
			}
			storageArea.setImportStatus("100");
			storageArea.getContext().update(storageArea);
			storageArea.getContext().close();
		}

	}

	/**
	 * Imports each form's data file, then each website's resource archive. One counter runs across
	 * both loops: with 3 forms and 1 website, the forms read "#0" to "#2" and the website reads
	 * "#3".
	 */
	private void importMFDs(String formListXmlPath) {
		int counter = 0;
		for (Form form : formList) {
			// Reloads the form through its context before handing it to the importer.
			form = (Form) form.getContext().load(form);
			progress.setStatus("开始导入表单“" + form.getLabel() + "”数据...");
			logger.log("开始导入表单“" + form.getLabel() + "”数据", 0);
			String filePath = formListXmlPath + "#" + counter++;
			MFDImporter mdi = new MFDImporter();
			mdi.setStorageArea(storageArea);
			mdi.setOneOfMultiple(true);
			mdi.setCreatorMapping(creatorMapping);
			mdi.setUser(this.getUser());
			mdi.setUserNo(this.getUserId());
			mdi.setFilePath(filePath);
			mdi.setTargetForm(form);
			// The same form is both source and target, because createForms already built it from
			// the exported definition.
			mdi.setSourceForm(form);
			mdi.setLogger(logger);
			mdi.setProgress(progress);
			mdi.setLogoFile(logoFile);
			mdi.importData();
			progress.reset();	
		}
		for(Website w : websiteList){
			try {
				progress.setStatus("开始导入网站“" + w.getLabel() + "”资源...");
				logger.log("开始导入网站“" + w.getLabel() + "”网站资源", 0);
				String filePath = formListXmlPath + "#" + counter++;
				String tempPath = SystemConfig.getInstance().getProperty("temp.path");
				String dirPath = tempPath + "/" + UUID.randomUUID().toString();
				new File(dirPath).mkdirs();
				new File(dirPath + "/s").mkdirs();
				new File(dirPath + "/c").mkdirs();
				
				// The website file holds two nested archives, "source" and "compiled", which are
				// unpacked into "s" and "c".
				ApacheZipper.extractZip(filePath, dirPath);
				ApacheZipper.extractZip(dirPath + "/source", dirPath + "/s");
				ApacheZipper.extractZip(dirPath + "/compiled", dirPath + "/c");
				// Only the first item in each unpacked folder is copied, as the site root, into
				// the web directory under the website's new id.
				File dir = new File(dirPath + "/s").listFiles()[0];
				FileUtils.copyDirectory(dir, new File(SystemConfig.tomcatHome + "html/sites/userfiles/" + w.getId()));
				dir = new File(dirPath + "/c").listFiles()[0];
				FileUtils.copyDirectory(dir, new File(SystemConfig.tomcatHome + "html/sites/compiled/" + w.getId()));
				
				Map<String, String> formIdMapping = new HashMap<String, String>();
				for (Form form : formList) {
					formIdMapping.put(form.getOldFormId(), form.getId());
				}
				this.processWebsiteConfig(SystemConfig.tomcatHome + "html/sites/userfiles/" + w.getId() + "/config.json", formIdMapping, spaceId, "", w.getId());
				this.processWebsiteConfig1(SystemConfig.tomcatHome + "html/sites/compiled/" + w.getId() + "/config.json", formIdMapping, spaceId, "", w.getId());
				
				progress.reset();
				FileUtils.deleteQuietly(new File(dirPath));
			}catch(Exception ex) {
				progress.setStatus("导入网站“" + w.getLabel() + "”资源出错 ：" + ex.getMessage());
				logger.log("导入网站“" + w.getLabel() + "”网站资源出错：" + ex.getMessage(), 2);
			}
		}
	}
	
	/**
	 * Rewrites a source site config in place. Keys that look like UUIDs are form entries: they are
	 * re-keyed to the new form id, keep only formIndex, and get spaceId and serverAddr. websiteId
	 * and siteRoot are set for the new website. Any other key writes formCount copied from the
	 * root, so other fields are not kept.
	 */
	private void processWebsiteConfig(String filePath, Map<String, String> formIds, String spaceId, String serverAddr, String webisteId) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = mapper.readValue(new File(filePath), JsonNode.class);
		ObjectNode target = mapper.createObjectNode();
		Iterator<String> fieldNames = rootNode.fieldNames();
		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();

            if(TreeDefinitionBuilder.isUUID(fieldName)){
            	ObjectNode node = mapper.createObjectNode();
    			node.set("formIndex", rootNode.get(fieldName).get("formIndex"));
    			node.set("spaceId", node.textNode(spaceId));
    			node.set("serverAddr", node.textNode(serverAddr));
    			String formId = fieldName;
    			// A form id with no mapping keeps its exported value.
    			formId = formIds.get(fieldName) == null ? formId : formIds.get(fieldName);
				target.set(formId, node);
            }else if("websiteId".equals(fieldName)){
            	target.set("websiteId", target.textNode(webisteId));
            }else if ("siteRoot".equals(fieldName)) {
            	String siteRoot = rootNode.get("siteRoot").asText();
            	// Keeps the text up to the end of "/compiled" (9 characters) and appends the new
            	// id; for example, "/x/compiled/old/" with id "w2" becomes "/x/compiled/w2/".
            	siteRoot = siteRoot.substring(0, siteRoot.indexOf("/compiled") + 9) + "/" + webisteId + "/";
            	target.set("siteRoot", target.textNode(siteRoot));
            }else{
            	target.set("formCount", rootNode.get("formCount"));
            }
		}
		mapper.writeValue(new File(filePath), target);
	}
	
	 /**
	  * True only when the whole string parses as an int: "12" → true, "" → false, "x1" → false.
	  */
	 private boolean isInteger(String str) {
	    try {
	        Integer.parseInt(str);
	        return true;
	    } catch(NumberFormatException nfe) {
	        return false;
	    }
	}
	
	/**
	 * Same rewrite for the compiled config, whose form entries use keys such as "f0" or "f12".
	 * Those keys are kept, and the nested formId inside each entry is remapped instead.
	 */
	private void processWebsiteConfig1(String filePath, Map<String, String> formIds, String spaceId, String serverAddr, String webisteId) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = mapper.readValue(new File(filePath), JsonNode.class);
		ObjectNode target = mapper.createObjectNode();
		Iterator<String> fieldNames = rootNode.fieldNames();
		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();

            // Rejects keys such as "f" or "fx", whose remainder is empty or not a number.
            if(fieldName.startsWith("f") && isInteger(fieldName.substring(1))){
            	ObjectNode node = mapper.createObjectNode();
    			String formId = rootNode.get(fieldName).get("formId").asText();
    			formId = formIds.get(formId) == null ? formId : formIds.get(formId);
    			node.set("formId", node.textNode(formId));
    			node.set("spaceId", node.textNode(spaceId));
    			node.set("serverAddr", node.textNode(serverAddr));
				target.set(fieldName, node);
            }else if("websiteId".equals(fieldName)){
            	target.set("websiteId", target.textNode(webisteId));
            }else if ("siteRoot".equals(fieldName)) {
            	String siteRoot = rootNode.get("siteRoot").asText();
            	siteRoot = siteRoot.substring(0, siteRoot.indexOf("/compiled") + 9) + "/" + webisteId + "/";
            	target.set("siteRoot", target.textNode(siteRoot));
            }else{
            	target.set("formCount", rootNode.get("formCount"));
            }
		}
		mapper.writeValue(new File(filePath), target);
	}
	
	/**
	 * Each file name after "#" is read as two form indexes joined by "_"; for example, "2_5" links
	 * formList entries 2 and 5. Their rows are then loaded into the relation table of those two
	 * forms.
	 */
	private void importM2MData() {
		try {
			for (String filePath : m2mFiles) {
				String[] parts = filePath.split("#");
				parts = parts[1].split("_");
				Form form1 = formList.get(Integer.parseInt(parts[0]));
				Form form2 = formList.get(Integer.parseInt(parts[1]));
				String m2mTableName = M2MUtils.getRelationTableName(form1.getTableId(), form2.getTableId());
				if ("Derby".equals(SystemConfig.getInstance().getProperty("databaseType"))) {
					// Derby bulk-loads the CSV with its built-in import procedure; the final 0
					// appends rows instead of replacing the table's contents.
					PreparedStatement st = TransactionContext.getConnection().prepareStatement("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE ('APP', ?, ?, null, null, 'utf-8', 0)");
					st.setString(1, m2mTableName);
					st.setString(2, filePath);
					st.executeUpdate();
				} else {
					CSVExchange.importCsv(filePath, m2mTableName);
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Commits after each form, so if a later form fails, the earlier forms keep their constraint
	 * setting.
	 */
	private void buildRefConstraints() {
		for (Form form : formList) {
			form = (Form) form.getContext().load(form);
			form.setKeepRefConstraint(true);
			form.getContext().update(form);
			form.getContext().commit();
		}
	}

	/**
	 * Reads the form list file as UTF-8 and joins its lines without line breaks, then passes the
	 * text, formList and websiteList to the form import step that the later steps rely on.
	 */
	private void createForms(String filePath) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			RecursiveMFTImporter.importFormsForMFD(progress, logger, sb.toString(), spaceId, user, userId, false, formList, websiteList, productId, version);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeReader(br);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix check; a path equal to the
	 * directory itself is rejected too.
	 */
	private void checkInsideDir(String dir, String path, String entryName) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
			throw new IOException("Invalid entry name: " + entryName);
		}
	}

	/**
	 * Copies the current zip entry to a file; ZipInputStream's read returns -1 at the end of the
	 * entry, not the end of the archive. With protectMFD set, the bytes are decrypted through a
	 * cipher stream first. Neither input stream is closed here, because closing the cipher stream
	 * would also close the zip stream and stop the reading of later entries. The output file is
	 * always closed.
	 */
	protected void writeFile(InputStream is, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			byte[] data = new byte[8192];
			int len = -1;
			if (protectMFD) {
				CipherInputStream cis = new CipherInputStream(is, MFDUtil.getDecryptionCipher());
				while ((len = cis.read(data, 0, 8192)) > -1) {
					fos.write(data, 0, len);
				}
			} else {
				while ((len = is.read(data, 0, 8192)) > -1) {
					fos.write(data, 0, len);
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeOutputStream(fos);
		}
	}

	public boolean isImportPriviledge() {
		return importPriviledge;
	}

	public void setImportPriviledge(boolean importPriviledge) {
		this.importPriviledge = importPriviledge;
	}

	public boolean isOverrideExist() {
		return overrideExist;
	}

	public void setOverrideExist(boolean overrideExist) {
		this.overrideExist = overrideExist;
	}

}
