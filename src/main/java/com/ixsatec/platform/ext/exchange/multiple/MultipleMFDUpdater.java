/*
 * Imports a multi-form package from a zip stream. Its entries are copied to temporary files, and
 * the form list goes to RecursiveMFTUpdater. Privilege and custom-filter data can then be replayed
 * against the new form ids. Last, each website's resources are unpacked into the Tomcat site
 * folders and their config.json files are rewritten. Callers set the storage area, logger,
 * progress, space and flags through the setters before calling process, which drives every other
 * step and closes the storage area's context when it ends. All temporary files share one random
 * prefix in the form.export directory, so the final cleanup can find them.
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
import com.ixsatec.platform.ext.exchange.mfdsig.MFDUtil;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.TreeDefinitionBuilder;
import com.ixsatec.platform.ext.form.relation.mft.RecursiveMFTUpdater;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.ext.website.Website;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class MultipleMFDUpdater {

	/**
	 * At the end of process its import status is set to "100", and its context is updated and then
	 * closed.
	 */
	protected StorageArea storageArea;
	private Logger logger;
	private Progress progress;
	private String user;
	private String userId;
	private String spaceId;
	/**
	 * Supplies the old-to-new form id pairs (getOldFormId to getId) used for privileges, custom
	 * filters and website configs.
	 */
	private List<Form> formList = new ArrayList<Form>();
	/**
	 * Passed to RecursiveMFTUpdater.updateFormsForMFD in updateForms; updateMFDs then pairs the
	 * n-th website here with the zip entry named n.
	 */
	private List<Website> websiteList = new ArrayList<Website>();
	/**
	 * Requests privilege and custom-filter import; process clears it when no entry follows the
	 * website packages.
	 */
	private boolean importPriviledge = false;
	/**
	 * When true, writeFile runs every entry through MFDUtil's decryption cipher before saving it.
	 */
	private boolean protectMFD = false;
	/**
	 * Passed through to updateFormsForMFD together with version.
	 */
	private String productId = "0";
	private String version;
	private String logoFile;
	private String loginLogoFile;
	private String mainpageLogoFile;
	
	private String productType;
	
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
	 * Expects entries in a fixed order. The form list comes first, entries up to users.xml are
	 * skipped, and users.xml follows. Next come integer-named website packages and, when
	 * importPriviledge is set, a privilege entry and a custom-filter entry. Failures are rethrown
	 * as RuntimeException, but the finally block still removes temp files, finishes logging and
	 * closes the storage area's context.
	 */
	public void process(ZipInputStream zis) {
		String formListXmlPath = null;
		String tempFileName = null;
		String exportDir = SystemConfig.getInstance().getProperty("form.export");
		try {
			
			// extract src and create it locally
			progress.setStatus("提取表单列表...");
			logger.log("提取表单列表", 0);
			// The first entry is taken as the form list whatever its name; writeFile reads until
			// the stream reports the end of the current entry, so each call stores exactly one
			// entry.
			ZipEntry ze = zis.getNextEntry();
			// Every temp file of this run is this uuid plus an optional "#" suffix, such as
			// <uuid>#userlist or <uuid>#0, which is what the prefix-based cleanup relies on.
			tempFileName = UUID.randomUUID().toString();
			formListXmlPath = exportDir + "/" + tempFileName;
			writeFile(zis, formListXmlPath);
			zis.closeEntry();
			
			while(((ze = zis.getNextEntry()) != null) && !"users.xml".equals(ze.getName())) {
				zis.closeEntry();
			}
			
			writeFile(zis, formListXmlPath+"#userlist");
			zis.closeEntry();
			
			// Website packages are named 0, 1, 2 and so on; the loop exits holding the first
			// non-integer entry, or null, which the privilege step reads without calling
			// getNextEntry again.
			while (((ze = zis.getNextEntry()) != null) && isInteger(ze.getName())) {
				String filePath = formListXmlPath + "#" + ze.getName();
				writeFile(zis, filePath);
				zis.closeEntry();
			}
			
			String authPriviledgeFilePath = null;
			String customFilterFilePath = null;
			
			boolean importCustomFilter = true;
			
			if (importPriviledge) {
				progress.setStatus("提取权限数据文件...");
				logger.log("提取权限数据文件", 0);
				// ze is the entry that ended the loop above and is already open for reading.
				if (ze != null) {
					authPriviledgeFilePath = formListXmlPath+"#priviledge";
					writeFile(zis, authPriviledgeFilePath);
					zis.closeEntry();
				} else {
					importPriviledge = false;
					progress.setStatus("MFD中未发现权限数据");
					logger.log("MFD中未发现权限数据", 0);
				}
				
				// The custom-filter entry has to follow the privilege entry directly.
				ze = zis.getNextEntry();
				progress.setStatus("提取用户自定义查询条件数据文件...");
				logger.log("提取用户自定义查询条件数据文件", 0);
				if (ze != null) {
					customFilterFilePath = formListXmlPath+"#customfilter";
					writeFile(zis, customFilterFilePath);
					zis.closeEntry();
				} else {
					importCustomFilter = false;
					progress.setStatus("MFD中未发现用户自定义查询数据");
					logger.log("MFD中未发现用户自定义查询数据", 0);
				}
				
			}
			
			// 导入表单数据
			progress.setStatus("导入更新表单...");
			logger.log("导入更新表单", 0);
			// Forms are imported before privilege data because the id mapping below is built from
			// formList.
			updateForms(formListXmlPath);
			
			if (importPriviledge) {
				progress.setStatus("开始更新权限数据...");
				logger.log("开始更新权限数据", 0);
				
				// For example, an exported form with old id A re-created as B maps A to B, so
				// privilege and filter records that name A are stored under B.
				Map<String, String> formIdMapping = new HashMap<String, String>();
				
				for (Form form: formList) {
					formIdMapping.put(form.getOldFormId(), form.getId());
				}
				
				// Failures in either data import are only reported, so the website step still
				// runs.
				try {
					AuthPriviledgeImporter.updateData(authPriviledgeFilePath, spaceId, formIdMapping);
				} catch (Exception ex){ 
					progress.setStatus("更新权限数据时出现异常：" + ex.getMessage());
					logger.log("更新权限数据时出现异常：" + ex.getMessage(), 0);
				}
				
				
				progress.setStatus("开始更新用户自定义查询条件数据...");
				logger.log("开始更新用户自定义查询条件数据", 0);
				try {
					if (importCustomFilter) {
						CustomFilterImporter.updateData(customFilterFilePath, spaceId, formIdMapping);
					}
				} catch (Exception ex){ 
					progress.setStatus("更新用户自定义查询条件数据时出现异常：" + ex.getMessage());
					logger.log("更新用户自定义查询条件数据时出现异常：" + ex.getMessage(), 0);
				}
			}
			
			// Runs last, reading the numbered package files written above for each entry of
			// websiteList.
			updateMFDs(formListXmlPath);
			
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			// delete the tmp file
			if (formListXmlPath != null) {
				// Deletes every file in the export directory whose name starts with this run's
				// uuid, which covers the form list and all its "#" companions.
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
			logger.finishLogging();
			
			// Progress is marked finished only when it is not flagged as corrupted.
			if (!progress.isCorrupted()) {
				progress.setFinished(true);
			}
			
			//更新storageArea
			storageArea.setImportStatus("100");
			storageArea.getContext().update(storageArea);
			storageArea.getContext().close();
		}
	}

	/**
	 * For each website, unpacks its package into a fresh temp folder and copies the source and
	 * compiled trees under the website id. It then rewrites both config.json files with the new
	 * form ids and space id.
	 */
	private void updateMFDs(String formListXmlPath) {
		int counter = 0;
		for (Website w : websiteList) {
			try {
				progress.setStatus("开始导入网站“" + w.getLabel() + "”资源...");
				logger.log("开始导入网站“" + w.getLabel() + "”网站资源", 0);
				
				// counter advances before any step can throw, so a failing website does not shift
				// later websites onto the wrong package file.
				String filePath = formListXmlPath + "#" + counter++;
				String tempPath = SystemConfig.getInstance().getProperty("temp.path");
				String dirPath = tempPath + "/" + UUID.randomUUID().toString();
				
				new File(dirPath).mkdirs();
				// s and c receive the inner source and compiled archives that the package
				// contains.
				new File(dirPath + "/s").mkdirs();
				new File(dirPath + "/c").mkdirs();
				
				// 解压成临时文件夹
				ApacheZipper.extractZip(filePath, dirPath);
				ApacheZipper.extractZip(dirPath + "/source", dirPath + "/s");
				ApacheZipper.extractZip(dirPath + "/compiled", dirPath + "/c");
				
				// 复制文件到Tomcat
				File dir = new File(dirPath + "/s").listFiles()[0];
				FileUtils.copyDirectory(dir, new File(SystemConfig.tomcatHome + "html/sites/userfiles/" + w.getId()));
				dir = new File(dirPath + "/c").listFiles()[0];
				FileUtils.copyDirectory(dir, new File(SystemConfig.tomcatHome + "html/sites/compiled/" + w.getId()));
				
				// 处理网站配置文件
				Map<String, String> formIdMapping = new HashMap<String, String>();
				for (Form form: formList) {
					formIdMapping.put(form.getOldFormId(), form.getId());
				}
				// Both files are rewritten in place with an empty serverAddr; the source copy is
				// keyed by form id, the compiled copy by f-numbered keys.
				this.processWebsiteConfig(SystemConfig.tomcatHome + "html/sites/userfiles/" + w.getId() + "/config.json", 
						formIdMapping, spaceId, "", w.getId());
				this.processWebsiteConfig1(SystemConfig.tomcatHome + "html/sites/compiled/" + w.getId() + "/config.json", 
						formIdMapping, spaceId, "", w.getId());
				progress.reset();
				
				// 删除临时文件夹
				FileUtils.deleteQuietly(new File(dirPath));
			} catch (Exception ex) {
				// Errors for one website are logged at level 2 and the loop continues with the
				// next website.
				progress.setStatus("导入网站“" + w.getLabel() + "”资源出错 ：" + ex.getMessage());
				logger.log("导入网站“" + w.getLabel() + "”网站资源出错：" + ex.getMessage(), 2);
			}
		}
	}

	/**
	 * Rebuilds the config.json from the top-level fields it recognises. Each UUID-named field is a
	 * form keyed by its id and keeps only formIndex, gaining the space id and server address.
	 */
	private void processWebsiteConfig(String filePath, Map<String, String> formIds,
			String spaceId, String serverAddr, String webisteId) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = mapper.readValue(new File(filePath), JsonNode.class);
		
		ObjectNode target = mapper.createObjectNode();
		Iterator<String> fieldNames = rootNode.fieldNames();
		while(fieldNames.hasNext()) {
			String fieldName = fieldNames.next();
			if (TreeDefinitionBuilder.isUUID(fieldName)) {
				ObjectNode node = mapper.createObjectNode();
				node.set("formIndex", rootNode.get(fieldName).get("formIndex"));
				node.set("spaceId", node.textNode(spaceId));
				node.set("serverAddr", node.textNode(serverAddr));
				String formId = fieldName;
				// Ids with no entry in the mapping keep their old value.
				formId = formIds.get(fieldName) == null ? formId : formIds.get(fieldName);
				target.set(formId, node);
			} else if ("websiteId".equals(fieldName)) {
				target.set("websiteId", target.textNode(webisteId));
			} else if ("siteRoot".equals(fieldName)) {
				String siteRoot = rootNode.get("siteRoot").asText();
				// "/compiled" is 9 characters long, so the prefix keeps everything through it; for
				// example "/sites/compiled/old/" with website id w1 becomes "/sites/compiled/w1/".
				siteRoot = siteRoot.substring(0, siteRoot.indexOf("/compiled") + 9) + "/" + webisteId + "/";
				target.set("siteRoot", target.textNode(siteRoot));
			} else {
				// Any other field copies formCount from the root; fields not handled here are not
				// written to the new file.
				target.set("formCount", rootNode.get("formCount"));
			}
		}
		mapper.writeValue(new File(filePath), target);
	}
	
	/**
	 * Recognises website package entry names and the numeric part of compiled form keys; numbers
	 * outside int range count as non-integers.
	 */
	private boolean isInteger(String str) {
	   try {
		      Integer.parseInt(str);
		      return true;
	   } catch (NumberFormatException nfe) {
	      return false;
	   }
	}
	
	/**
	 * Same rebuild as processWebsiteConfig, but form entries are keyed by "f" plus a number and
	 * carry the form id inside as formId.
	 */
	private void processWebsiteConfig1(String filePath, Map<String, String> formIds,
			String spaceId, String serverAddr, String webisteId) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = mapper.readValue(new File(filePath), JsonNode.class);
		
		ObjectNode target = mapper.createObjectNode();
		Iterator<String> fieldNames = rootNode.fieldNames();
		while(fieldNames.hasNext()) {
			String fieldName = fieldNames.next();
			// For example "f3" qualifies, while "f" alone or "fx" does not, since parseInt rejects
			// "" and "x".
			if (fieldName.startsWith("f") && isInteger(fieldName.substring(1))) {
				ObjectNode node = mapper.createObjectNode();
				String formId = rootNode.get(fieldName).get("formId").asText();
				formId = formIds.get(formId) == null ? formId : formIds.get(formId);
				node.set("formId", node.textNode(formId));
				node.set("spaceId", node.textNode(spaceId));
				node.set("serverAddr", node.textNode(serverAddr));
				target.set(fieldName, node);
			} else if ("websiteId".equals(fieldName)) {
				target.set("websiteId", target.textNode(webisteId));
			} else if ("siteRoot".equals(fieldName)) {
				String siteRoot = rootNode.get("siteRoot").asText();
				siteRoot = siteRoot.substring(0, siteRoot.indexOf("/compiled") + 9) + "/" + webisteId + "/";
				target.set("siteRoot", target.textNode(siteRoot));
			} else {
				target.set("formCount", rootNode.get("formCount"));
			}
		}
		mapper.writeValue(new File(filePath), target);
	}
	

	/**
	 * Lines are joined without newline characters, and the whole text goes to updateFormsForMFD;
	 * any failure becomes a RuntimeException after the reader is closed.
	 */
	private void updateForms(String filePath) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			
			RecursiveMFTUpdater.updateFormsForMFD(progress, logger, sb.toString(), spaceId, user, userId, true, null, websiteList, productId, version);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeReader(br);
		}
	}
	
	
	/**
	 * Copies the stream into a new file at path in 8192-byte chunks until read returns -1, which
	 * for a ZipInputStream is the end of the current entry.
	 */
	protected void writeFile(InputStream is, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			
			byte[] data = new byte[8192];
			int len = -1;
			if (protectMFD) {
				// The cipher stream wraps the zip stream, so decryption also stops at the entry
				// boundary.
				CipherInputStream cis = new CipherInputStream(is, MFDUtil.getDecryptionCipher());
				while((len = cis.read(data, 0, 8192)) > -1) {
					fos.write(data, 0, len);
				}
			} else {
				while((len = is.read(data, 0, 8192)) > -1) {
					fos.write(data, 0, len);
				}
			}
		} catch (Exception ex) {
			// Errors are printed rather than rethrown, so process goes on with whatever was
			// written.
			ex.printStackTrace();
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
}
