package com.ixsatec.platform.ext.exchange.multiple;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.app.App;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.exchange.export.AppendAttachmentListener;
import com.ixsatec.platform.ext.exchange.export.DataExporter;
import com.ixsatec.platform.ext.exchange.export.ExportFormUtil;
import com.ixsatec.platform.ext.exchange.export.MFDWriter;
import com.ixsatec.platform.ext.exchange.mfdsig.MFDSig;
import com.ixsatec.platform.ext.exchange.mfdsig.MFDUtil;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.mft.RecursiveRelateFormFinder;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.ext.website.ExportWebsite;
import com.ixsatec.platform.ext.website.Website;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CSVExchange;
import com.ixsatec.platform.util.CloseHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;

/**
 * 把多个关联表单（或整个空间）导出为一个多表单MFD，由MultipleMFDImporter读取。条目依次为：
 * <ol>
 * <li>元数据和表单列表：&lt;mfd&gt;&lt;type&gt;multiple&lt;/type&gt;&lt;version/&gt;&lt;domainName/&gt;&lt;domainServer/&gt;
 * &lt;title/&gt;&lt;desc/&gt;&lt;protect/&gt;&lt;product&gt;…&lt;/product&gt;&lt;feed&gt;表单定义…&lt;/feed&gt;
 * &lt;websites&gt;网站…&lt;/websites&gt;&lt;apps&gt;应用…&lt;/apps&gt;&lt;/mfd&gt;</li>
 * <li>每个表单一个单表单MFD（条目名为表单序号），之后每个网站一个zip（含source、compiled）</li>
 * <li>users.xml：数据中出现的用户</li>
 * <li>多对多关系数据：条目名为“序号_序号”，CSV，列按关系表的字段顺序</li>
 * <li>导出权限时：priviledge、customfilter、defaultcustomfilter</li>
 * </ol>
 * 受保护的MFD（protectMFD）每个条目都用MFDUtil加密。
 */
public class MultipleMFDWriter extends DataExporter {

	public static final String VERSION = "5.7.4.0002";

	private boolean exportSpace = false;

	private MFDWriter current;

	private List<String> tempFiles = new ArrayList<String>();

	public boolean isExportSpace() {
		return exportSpace;
	}

	/**
	 * true：导出整个空间的表单、网站和应用
	 */
	public void setExportSpace(boolean exportSpace) {
		this.exportSpace = exportSpace;
	}

	@Override
	public void cancel() {
		super.cancel();
		MFDWriter w = current;
		if (w != null)
			w.cancel();
	}

	@Override
	public void exportData() {
		ZipOutputStream zos = null;
		try {
			beforeMultipleExport();
			String spaceId = storageArea.getSpaceId();

			progress.setStatus("查找要导出的表单...");
			List<Form> forms = loadForms(spaceId);
			if (forms.isEmpty()) {
				throw new RuntimeException("没有可导出的表单");
			}
			for (int i = 0; i < forms.size(); i++) {
				forms.set(i, withSystemFields(forms.get(i)));
			}
			List<Website> websites = loadWebsites(spaceId);
			List<App> apps = loadApps(spaceId);
			logger.log("导出表单" + forms.size() + "个，网站" + websites.size() + "个", 0);

			zos = new ZipOutputStream(new FileOutputStream(filePath));

			progress.setStatus("写入元数据和表单定义...");
			putEntry(zos, "meta.xml", buildMeta(forms, websites, apps, spaceId).getBytes("UTF-8"));

			Map<String, String> users = new LinkedHashMap<String, String>();
			for (int i = 0; i < forms.size(); i++) {
				checkCancel();
				Form form = forms.get(i);
				progress.setStatus("开始导出表单“" + form.getLabel() + "”的数据...");
				logger.log("开始导出表单“" + form.getLabel() + "”的数据", 0);
				String formFile = exportForm(form);
				putEntry(zos, String.valueOf(i), formFile);
				users.putAll(current.getUserList());
				current = null;
			}
			for (int i = 0; i < websites.size(); i++) {
				checkCancel();
				Website w = websites.get(i);
				progress.setStatus("开始导出网站“" + w.getLabel() + "”...");
				logger.log("开始导出网站“" + w.getLabel() + "”", 0);
				String websiteFile = ExportWebsite.exporte(w);
				if (websiteFile == null) {
					throw new RuntimeException("导出网站“" + w.getLabel() + "”出错");
				}
				tempFiles.add(websiteFile);
				putEntry(zos, "website" + i, websiteFile);
			}

			checkCancel();
			progress.setStatus("写入用户信息...");
			putEntry(zos, "users.xml", buildUserList(users).getBytes("UTF-8"));

			progress.setStatus("写入多对多关系数据...");
			exportM2M(zos, forms);

			if (isExportPriviledge()) {
				checkCancel();
				progress.setStatus("写入权限数据...");
				logger.log("写入权限数据", 0);
				String path = AuthPriviledgeExporter.export(spaceId, isProtectMFD());
				tempFiles.add(path);
				putEntry(zos, "priviledge", path);
				progress.setStatus("写入用户自定义查询条件...");
				path = CustomFilterExporter.export(spaceId);
				tempFiles.add(path);
				putEntry(zos, "customfilter", path);
				path = CustomFilterExporter.exportDefault(spaceId);
				tempFiles.add(path);
				putEntry(zos, "defaultcustomfilter", path);
			}
			zos.close();
			zos = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (logger != null)
				logger.log(ex.getMessage(), 2);
			if (progress != null) {
				progress.setCorrupted(true);
				progress.setStatus(ex.getMessage() == null ? "导出失败" : ex.getMessage());
			}
		} finally {
			CloseHelper.closeOutputStream(zos);
			for (String path : tempFiles) {
				new File(path).delete();
			}
			afterMultipleExport();
		}
	}

	/**
	 * 登记存储区文件，开始日志和进度
	 */
	protected void beforeMultipleExport() {
		logger = Logger.getLogger(30, taskId);
		logger.startLogging();
		progress = new Progress();
		progress.setMultiple(true);
		progress.setStatus("开始创建数据文件...");
		if (storageArea.getDesc() == null || storageArea.getDesc().trim().length() == 0
				|| storageArea.getDesc().startsWith("请输入描述")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			storageArea.setDesc((getTitle() == null ? "数据文件" : getTitle()) + "_" + sdf.format(new Date()));
		}
		storageArea.setFile(taskId);
		storageArea.setFileSize("0" + MessageBundle.getMessage("bytes", TransactionContext.getCurrentI18N()));
		storageArea.setStatus("0");
		storageArea.setLastLog(taskId);
		storageArea.setMultiple(true);
		storageArea = (StorageArea) storageArea.getContext().create(storageArea);
		storageArea.getContext().commit();
	}

	protected void afterMultipleExport() {
		try {
			logger.finishLogging();
			File file = new File(filePath);
			long fileLength = file.length() / 1024;
			if (fileLength < 1)
				storageArea.setFileSize(file.length() + MessageBundle.getMessage("bytes", TransactionContext.getCurrentI18N()));
			else
				storageArea.setFileSize(fileLength + "K");
			storageArea.setStatus(progress.isCorrupted() ? "101" : "100");
			storageArea.getContext().update(storageArea);
			storageArea.getContext().commit();
			storageArea.getContext().close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (!progress.isCorrupted()) {
			progress.setStatus("数据导出完毕");
			progress.setFinished(true);
		}
	}

	/**
	 * 要导出的表单：导出空间时为空间的全部表单，否则为选中的表单及与它们关联的表单
	 */
	protected List<Form> loadForms(String spaceId) {
		RecursiveRelateFormFinder rrf = new RecursiveRelateFormFinder();
		List<String> ids;
		String formIds = getFormIds();
		if (exportSpace || formIds == null || formIds.trim().length() == 0 || "-1".equals(formIds.trim())) {
			ids = rrf.findSpaceFormIds(spaceId);
		} else {
			List<String> selected = new ArrayList<String>();
			for (String id : formIds.split(",")) {
				if (id.trim().length() > 0)
					selected.add(id.trim());
			}
			ids = rrf.findRelateForms(selected);
		}
		List<Form> forms = new ArrayList<Form>();
		for (String id : ids) {
			Form form = Form.load(id);
			if (form == null || form.getId() == null || form.getLabel() == null || form.getLabel().trim().length() == 0)
				continue;
			if (!forms.contains(form))
				forms.add(form);
		}
		return forms;
	}

	/**
	 * 要导出的网站：导出空间时为空间的全部网站，否则为指定的网站
	 */
	protected List<Website> loadWebsites(String spaceId) {
		List<Website> websites = new ArrayList<Website>();
		Website w = new Website();
		if (exportSpace) {
			URIInstance inst = new URIInstance();
			inst.addParam("workspaceId", spaceId);
			ItemFeed feed = w.getContext().find(inst);
			for (Item item : feed.getItems())
				websites.add((Website) item);
		} else if (getWebsiteIds() != null) {
			for (String id : getWebsiteIds().split(",")) {
				if (id.trim().length() == 0)
					continue;
				Website site = new Website();
				site.setId(id.trim());
				site = (Website) site.getContext().load(site);
				if (site.getId() != null)
					websites.add(site);
			}
		}
		return websites;
	}

	/**
	 * 要导出的应用：导出空间时为空间的全部应用，否则为指定的应用
	 */
	protected List<App> loadApps(String spaceId) {
		List<App> apps = new ArrayList<App>();
		App app = new App();
		if (exportSpace) {
			URIInstance inst = new URIInstance();
			inst.addParam("workspaceId", spaceId);
			ItemFeed feed = app.getContext().find(inst);
			for (Item item : feed.getItems())
				apps.add((App) item);
		} else if (getAppId() != null && getAppId().trim().length() > 0) {
			app.setId(getAppId().trim());
			app = (App) app.getContext().load(app);
			if (app.getId() != null)
				apps.add(app);
		}
		return apps;
	}

	protected String buildMeta(List<Form> forms, List<Website> websites, List<App> apps, String spaceId) {
		StringBuilder sb = new StringBuilder();
		sb.append("<mfd>");
		sb.append("<type>multiple</type>");
		sb.append("<version>").append(VERSION).append("</version>");
		sb.append("<domainName>").append(escape(SystemConfig.getInstance().getProperty("domainName"))).append("</domainName>");
		sb.append("<domainServer>").append(escape(SystemConfig.getInstance().getProperty("domainServer"))).append("</domainServer>");
		sb.append("<title>").append(escape(getTitle())).append("</title>");
		sb.append("<desc>").append(escape(getDesc())).append("</desc>");
		sb.append("<exportSpace>").append(exportSpace).append("</exportSpace>");
		sb.append("<spaceId>").append(escape(spaceId)).append("</spaceId>");
		sb.append("<protect>").append(isProtectMFD()).append("</protect>");
		sb.append("<exportPriviledge>").append(isExportPriviledge()).append("</exportPriviledge>");
		sb.append(buildProduct());
		sb.append("<feed>");
		sb.append("<totalCount>").append(forms.size()).append("</totalCount>");
		sb.append("<title>").append(escape(getTitle())).append("</title>");
		sb.append("<description>").append(escape(getDesc())).append("</description>");
		for (Form form : forms) {
			sb.append(ExportFormUtil.serialize(form, null, true));
		}
		sb.append("</feed>");
		sb.append("<websites>");
		sb.append("<totalCount>").append(websites.size()).append("</totalCount>");
		for (Website w : websites) {
			sb.append(w.getContext().serialize(w));
		}
		sb.append("</websites>");
		sb.append("<apps>");
		sb.append("<totalCount>").append(apps.size()).append("</totalCount>");
		for (App app : apps) {
			sb.append(app.getContext().serialize(app));
		}
		sb.append("</apps>");
		sb.append("</mfd>");
		return sb.toString();
	}

	/**
	 * 产品信息（发布到应用商店的应用包）：产品ID、名称、描述、版本、试用天数；不含授权码
	 */
	protected String buildProduct() {
		String productId = getProductId();
		String instanceId = getProductInstanceId();
		if ((productId == null || productId.trim().length() == 0) && (instanceId == null || instanceId.trim().length() == 0))
			return "";
		StringBuilder sb = new StringBuilder("<product>");
		String label = getTitle();
		String desc = getDesc();
		String version = null;
		if (instanceId != null && instanceId.trim().length() > 0) {
			MFDSig sig = new MFDSig();
			sig.setId(instanceId.trim());
			sig = (MFDSig) sig.getContext().load(sig);
			if (sig.getId() != null) {
				if (productId == null || productId.trim().length() == 0)
					productId = sig.getProductId();
				label = sig.getProductLabel();
				desc = sig.getProductDesc();
				version = sig.getProductVersion();
			}
		}
		sb.append("<productId>").append(escape(productId)).append("</productId>");
		sb.append("<productInstanceId>").append(escape(instanceId)).append("</productInstanceId>");
		sb.append("<productLabel>").append(escape(label)).append("</productLabel>");
		sb.append("<productDesc>").append(escape(desc)).append("</productDesc>");
		sb.append("<productVersion>").append(escape(version)).append("</productVersion>");
		sb.append("<validDays>").append(escape(getValidDays())).append("</validDays>");
		sb.append("</product>");
		return sb.toString();
	}

	/**
	 * 用MFDWriter把一个表单导出为单表单MFD，返回文件路径
	 */
	protected String exportForm(Form form) {
		String exportDir = SystemConfig.getInstance().getProperty("form.export");
		MFDWriter mw = new MFDWriter();
		current = mw;
		mw.setMultiple(true);
		mw.setTaskId(taskId);
		mw.setFilePath(exportDir + "/" + UUID.randomUUID().toString());
		tempFiles.add(mw.getFilePath());
		mw.setForm(form);
		mw.setLogger(logger);
		mw.setProgress(progress);
		mw.setStorageArea(storageArea);
		mw.setUser(user);
		mw.setUserNo(userNo);
		mw.setServerName(getServerName());
		mw.setExportAsAnonymous(isExportAsAnonymous());
		mw.setExportAttachment(getExportAttachment() > 0 ? 1 : 0);
		if (getExportAttachment() > 0) {
			mw.setAttachmentListener(new AppendAttachmentListener(form));
		}
		for (String fieldName : form.getFieldNames()) {
			if ("comment".equals(form.fieldType(fieldName)))
				continue;
			mw.getSelectedFieldNames().add(fieldName);
		}
		String tableName = TableConstants.tableName(form.getTableId());
		mw.setCountSql("SELECT COUNT(*) FROM " + tableName);
		mw.setQuerySql("SELECT * FROM " + tableName + " ORDER BY ID");
		mw.setWhereParameters(new ArrayList<Object>());
		mw.exportData();
		if (progress.isCorrupted()) {
			throw new RuntimeException("导出表单“" + form.getLabel() + "”的数据出错：" + progress.getStatus());
		}
		return mw.getFilePath();
	}

	private static final String[][] SYSTEM_FIELDS = { { "id", "ID" }, { "created", "CREATED" }, { "updated", "UPDATED" },
			{ "creatorname", "CREATORNAME" }, { "creatornum", "CREATORNUM" }, { "updatorname", "UPDATORNAME" },
			{ "updatornum", "UPDATORNUM" } };

	/**
	 * 包中的数据按序号导入并保留创建人、修改人和时间：导入时按标签（序号、创建时间……）找目标表单的系统字段，
	 * 所以包中的表单定义和数据文件都要有系统字段；表单定义中没有声明系统字段时，导出用它的一个副本，补上系统字段
	 */
	protected Form withSystemFields(Form form) {
		StringBuilder fields = new StringBuilder();
		for (String[] f : SYSTEM_FIELDS) {
			String type = form.fieldType(f[0]);
			if (type == null || type.length() == 0)
				fields.append("<field name=\"").append(f[0]).append("\" label=\"")
						.append(TableConstants.systemFieldLabelByName(f[1])).append("\" type=\"system\"/>");
		}
		if (fields.length() == 0)
			return form;
		String xml = form.getContext().serialize(form);
		int i = xml.indexOf("<fields>");
		if (i < 0)
			return form;
		i += "<fields>".length();
		return (Form) form.getContext().deserialize(xml.substring(0, i) + fields + xml.substring(i));
	}

	/**
	 * 表单间多对多关系表的数据，条目名为“序号_序号”（与关系表名中两个表的先后一致）
	 */
	protected void exportM2M(ZipOutputStream zos, List<Form> forms) throws Exception {
		String exportDir = SystemConfig.getInstance().getProperty("form.export");
		for (int i = 0; i < forms.size(); i++) {
			for (int j = 0; j < forms.size(); j++) {
				if (i == j)
					continue;
				String tableName = TableConstants.tableName(forms.get(i).getTableId()) + "_"
						+ TableConstants.tableName(forms.get(j).getTableId());
				if (DatabaseModel.getInstance().getTable(tableName) == null)
					continue;
				checkCancel();
				String path = exportDir + "/" + UUID.randomUUID().toString();
				tempFiles.add(path);
				if ("Derby".equals(SystemConfig.getInstance().getProperty("databaseType"))) {
					PreparedStatement st = TransactionContext.getConnection().prepareStatement(
							"CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE ('APP', ?, ?, null, null, 'utf-8')");
					try {
						st.setString(1, tableName.toUpperCase());
						st.setString(2, path);
						st.executeUpdate();
					} finally {
						st.close();
					}
				} else {
					CSVExchange.exportCsv(path, tableName, null);
				}
				putEntry(zos, i + "_" + j, path);
			}
		}
	}

	protected String buildUserList(Map<String, String> users) {
		StringBuilder sb = new StringBuilder();
		sb.append("<entry><content><users>");
		sb.append("<user id=\"admin\">").append(escape(MessageBundle.getMessage("role.admin", SystemConfig.getLocale()))).append("</user>");
		for (Map.Entry<String, String> e : users.entrySet()) {
			if (e.getKey() == null || "admin".equals(e.getKey()) || "system".equals(e.getKey()))
				continue;
			sb.append("<user id=\"").append(escape(e.getKey())).append("\">").append(escape(e.getValue())).append("</user>");
		}
		sb.append("</users></content></entry>");
		return sb.toString();
	}

	private void putEntry(ZipOutputStream zos, String name, String path) throws IOException {
		InputStream is = new FileInputStream(path);
		try {
			putEntry(zos, name, is);
		} finally {
			CloseHelper.closeInputStream(is);
		}
	}

	private void putEntry(ZipOutputStream zos, String name, byte[] data) throws IOException {
		putEntry(zos, name, new ByteArrayInputStream(data));
	}

	/**
	 * 写入一个条目，受保护时加密
	 */
	private void putEntry(ZipOutputStream zos, String name, InputStream is) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		OutputStream os = zos;
		if (isProtectMFD()) {
			os = new CipherOutputStream(new FilterOutputStream(zos) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					flush();
				}
			}, MFDUtil.getEncryptionCipher());
		}
		byte[] buf = new byte[8192];
		int len = -1;
		while ((len = is.read(buf)) > -1) {
			os.write(buf, 0, len);
		}
		if (os != zos) {
			os.close();
		}
		zos.closeEntry();
	}

	private void checkCancel() {
		if (isCanceled()) {
			throw new RuntimeException("用户取消导出任务");
		}
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
