package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.AttachmentImportListener;
import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVProcessor;
import com.ixsatec.platform.ext.exchange.CharsetDetector;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.exchange.mfdsig.MFDSig;
import com.ixsatec.platform.ext.exchange.multiple.MultipleMFDImporter;
import com.ixsatec.platform.ext.exchange.multiple.MultipleMFDUpdater;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.crawl.exchange.ResourceImporter;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;
import org.w3c.dom.Element;

/**
 * 导入MFD文件
 * 单表单MFD（条目依次为meta.xml、data.csv、attachments、form.xml、resources）导入到已有表单，
 * 或按其中的表单定义新建表单后恢复数据（generateForm）；
 * 多表单MFD（应用包，第一个条目为&lt;mfd&gt;&lt;type&gt;multiple&lt;/type&gt;…）交给MultipleMFDImporter
 * （升级应用时交给MultipleMFDUpdater）。
 * 作为多表单MFD的一部分导入时（oneOfMultiple），由调用者提供日志、进度和目标表单。
 */
public class MFDImporter extends DataImporter {

	// data.csv中第3行为表头（前两行为表单名、导出时间和描述）
	private static final int HEADER_LINE = 3;

	private String filePath;

	private Form sourceForm;

	private String version;

	private String tempPrefix;

	private String dataPath;

	private String attachmentPath;

	private String formPath;

	private ResourceImporter resourceImporter;

	private boolean packageImport = false;

	public String getFilePath() {
		return filePath;
	}

	/**
	 * MFD文件的路径；不给出时为存储区文件
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Form getSourceForm() {
		return sourceForm;
	}

	/**
	 * MFD中的表单定义，用于查找来源表单的字段；不给出时读取MFD中的form.xml
	 */
	public void setSourceForm(Form sourceForm) {
		this.sourceForm = sourceForm;
	}

	@Override
	public void goOn() {
		this.pause = false;
		if (processor != null)
			processor.setPause(false);
	}

	@Override
	public void cancel() {
		this.canceled = true;
		if (processor != null)
			processor.cancel();
	}

	@Override
	public void importData() {
		boolean standalone = !isOneOfMultiple();
		String exportDir = SystemConfig.getInstance().getProperty("form.export");
		tempPrefix = exportDir + "/" + UUID.randomUUID().toString();
		try {
			String path = filePath != null ? filePath : exportDir + "/" + storageArea.getFile();
			MFDDomainChecker checker = new MFDDomainChecker();
			checker.isSameDomain(path);
			version = checker.getVersion();
			if (standalone && checker.isMultiple()) {
				packageImport = true;
				importPackage(path, checker);
				return;
			}
			if (standalone) {
				beforeImport();
			}
			if (checker.getMeta() == null) {
				throw new ItemException("文件不是有效的MFD文件");
			}
			if (version.compareTo("5.7.4.0002") > 0) {
				throw new ItemException("MFD版本不支持，请安装支持" + version + "以上版本MFD的"
						+ SystemConfig.getInstance().getProperty("productName"));
			}
			extract(path);
			if (sourceForm == null && formPath != null) {
				sourceForm = readForm(formPath);
			}
			if (isGenerateForm() && standalone) {
				createTargetForm();
			}
			importRecords();
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			if (logger != null) {
				logger.log(ex.getMessage(), 2);
				if (ex.getMessage() == null)
					logger.log(sw.toString(), 2);
			}
			if (progress != null) {
				progress.setCorrupted(true);
				progress.setStatus(ex.getMessage() != null ? ex.getMessage() : "数据导入中止");
			}
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		} finally {
			if (!packageImport) {
				try {
					afterImport();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			deleteTemp();
			if (standalone && storageArea != null && !packageImport) {
				storageArea.getContext().close();
			}
		}
	}

	/**
	 * 依次取出MFD中的数据、附件、表单定义和网页快照资源
	 */
	protected void extract(String path) throws Exception {
		boolean hasResources = false;
		ZipFile zf = null;
		try {
			zf = new ZipFile(path);
			hasResources = zf.getEntry("resources") != null;
		} finally {
			if (zf != null)
				zf.close();
		}
		if (progress != null)
			progress.setStatus("开始提取MFD中的数据...");
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(path));
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String name = ze.getName();
				if ("data.csv".equals(name)) {
					dataPath = tempPrefix + "#data";
					writeFile(zis, dataPath);
					zis.closeEntry();
				} else if ("attachments".equals(name)) {
					attachmentPath = tempPrefix + "#attachments";
					writeFile(zis, attachmentPath);
					zis.closeEntry();
				} else if ("form.xml".equals(name)) {
					formPath = tempPrefix + "#form";
					writeFile(zis, formPath);
					zis.closeEntry();
					if (hasResources) {
						// 网页快照资源紧跟在表单定义之后
						resourceImporter = new ResourceImporter();
						resourceImporter.extractResource(zis, progress);
					}
				} else {
					zis.closeEntry();
				}
			}
		} finally {
			CloseHelper.closeInputStream(zis);
		}
		if (dataPath == null) {
			throw new ItemException("MFD文件中没有数据");
		}
	}

	/**
	 * 按MFD中的表单定义新建目标表单（名称、描述、权限属性取自调用者给出的目标表单）
	 */
	protected void createTargetForm() {
		if (sourceForm == null) {
			throw new ItemException("MFD文件中没有表单定义");
		}
		progress.setStatus("开始创建表单...");
		logger.log("开始创建表单", 0);
		Form form = (Form) new Form().getContext().deserialize(readText(formPath));
		String oldFormId = form.getId();
		form.setId(null);
		// 新表单使用新的数据表
		form.setTableId(null);
		form.setOldFormId(oldFormId);
		form.setSpaceId(targetForm.getSpaceId());
		String label = targetForm.getLabel();
		if (label == null || label.trim().length() == 0) {
			label = form.getLabel();
		}
		form.setLabel(uniqueLabel(label, targetForm.getSpaceId()));
		if (targetForm.getDesc() != null) {
			form.setDesc(targetForm.getDesc());
		}
		if (targetForm.getAclLevel() != null) {
			form.setAclLevel(targetForm.getAclLevel());
		}
		if (targetForm.getPublick() != null) {
			form.setPublick(targetForm.getPublick());
		}
		if (targetForm.getFormProperty() != null) {
			form.setFormProperty(targetForm.getFormProperty());
		}
		if (getProductUUID() == null) {
			form.setProductId("0");
		}
		form.setCreatorname(user);
		form.setCreatornum(userNo);
		form.setUpdatorname(user);
		form.setUpdatornum(userNo);
		form.getContext().beginTransaction();
		form = (Form) form.getContext().create(form);
		form.getContext().commit();
		targetForm = (Form) form.getContext().load(form);
		storageArea.setForm(targetForm);
		storageArea.getContext().update(storageArea);
		storageArea.getContext().commit();
		logger.log("创建表单“" + targetForm.getLabel() + "”", 0);
	}

	/**
	 * 空间中表单名称重复时加上序号
	 */
	private String uniqueLabel(String label, String spaceId) {
		String base = label.replaceAll("[,()]", "");
		String candidate = base;
		int counter = 1;
		Form f = new Form();
		while (true) {
			URIInstance inst = new URIInstance();
			inst.addParam("start", 0);
			inst.addParam("limit", 1);
			inst.addParam("bq", "(label,eq," + candidate + ")");
			inst.addParam("spaceId", spaceId);
			ItemFeed feed = f.getContext().find(inst);
			if (feed.getTotalCount() == 0) {
				return candidate;
			}
			candidate = base + counter++;
		}
	}

	/**
	 * 把data.csv交给CSVProcessor导入，附件和网页快照资源随记录导入
	 */
	protected void importRecords() throws Exception {
		FileInputStream fis = new FileInputStream(dataPath);
		String encoding = null;
		try {
			encoding = CharsetDetector.detect(fis);
		} finally {
			fis.close();
		}
		if (encoding == null) {
			encoding = "UTF-8";
		}
		int totalLines = count(dataPath, encoding);
		CSVDataSource dataSource = new CSVDataSource(dataPath);
		dataSource.setEncoding(encoding);
		dataSource.setStartLine(HEADER_LINE);
		dataSource.setTotalLines(totalLines);
		if (totalLines < HEADER_LINE) {
			dataSource.close();
			throw new ItemException("MFD文件中的数据格式不正确");
		}

		processor = new CSVProcessor(dataSource, targetForm, TransactionContext.getConnection(), user, userNo);
		processor.setMappingResult(mappingResult);
		processor.setLogger(logger);
		processor.setProgress(progress);
		processor.setDataImporter(this);
		processor.setForce(isForce());
		processor.setKeepCreator(isKeepCreator());
		processor.setKeepTime(isKeepTime());
		processor.setOneOfMultiple(isOneOfMultiple());
		processor.setGenerateForm(isGenerateForm());
		// 来自其他域的数据按用户映射处理创建人、修改人
		processor.setIgnoreSystemFields(creatorMapping == null);
		processor.setMainFormId(getMainFormId());
		processor.setMainRecordId(getMainRecordId());
		processor.setReferenceFieldName(getReferenceFieldName());
		if (isGenerateForm() || isOneOfMultiple()) {
			// 新建的表单与MFD中的字段一致，不需要确认字段对应关系
			processor.setPause(false);
		}
		if (attachmentPath != null) {
			AttachmentImportListener listener = new AttachmentImportListener(attachmentPath);
			listener.setBeforemfd3600001(version.compareTo("3.6.0.0001") < 0);
			processor.setBeforeInsertListener(listener);
		}
		if (resourceImporter != null) {
			resourceImporter.setTargetForm(targetForm);
			resourceImporter.setSourceForm(sourceForm == null ? targetForm : sourceForm);
			processor.setResourceImporter(resourceImporter);
		}
		processor.process();
	}

	/**
	 * 多表单MFD（应用包）：新建（或升级）其中的全部表单、网站，导入数据、权限和自定义查询
	 */
	protected void importPackage(String path, MFDDomainChecker checker) throws Exception {
		if (logger == null) {
			logger = Logger.getLogger(30, getTaskId());
			logger.startLogging();
		}
		if (progress == null) {
			progress = new Progress();
		}
		progress.setMultiple(true);
		progress.setPause(2);
		storageArea.setImportStatus("0");
		storageArea.setLastLog(getTaskId());
		storageArea.getContext().update(storageArea);
		storageArea.getContext().commit();

		String spaceId = targetForm.getSpaceId();
		String productId = "0";
		if (getProductUUID() != null) {
			productId = signProduct(checker.getMeta(), spaceId);
		}
		ZipInputStream zis = new ZipInputStream(new FileInputStream(path));
		try {
			if (isUpdateMFD()) {
				MultipleMFDUpdater updater = new MultipleMFDUpdater();
				updater.setStorageArea(storageArea);
				updater.setLogger(logger);
				updater.setProgress(progress);
				updater.setUser(user);
				updater.setUserId(userNo);
				updater.setSpaceId(spaceId);
				updater.setProtectMFD(checker.isProtect());
				updater.setImportPriviledge(isImportPriviledge());
				updater.setProductId(productId);
				updater.setVersion(getProductVersion());
				updater.setLogoFile(getLogoFile());
				updater.setLoginLogoFile(getLoginLogoFile());
				updater.setMainpageLogoFile(getMainpageLogoFile());
				updater.setProductType(getProductType());
				updater.process(zis);
			} else {
				MultipleMFDImporter importer = new MultipleMFDImporter();
				importer.setStorageArea(storageArea);
				importer.setLogger(logger);
				importer.setProgress(progress);
				importer.setUser(user);
				importer.setUserId(userNo);
				importer.setSpaceId(spaceId);
				importer.setProtectMFD(checker.isProtect());
				importer.setImportPriviledge(isImportPriviledge());
				importer.setAsSpaceUser(isAsSpaceUser());
				importer.setOverrideExist(isOverrideExist());
				importer.setCreatorMapping(creatorMapping);
				importer.setProductId(productId);
				importer.setVersion(getProductVersion() == null ? version : getProductVersion());
				importer.setLogoFile(getLogoFile());
				importer.setLoginLogoFile(getLoginLogoFile());
				importer.setMainpageLogoFile(getMainpageLogoFile());
				importer.setProductType(getProductType());
				importer.process(zis);
			}
		} catch (Exception ex) {
			logger.log(ex.getMessage(), 2);
			progress.setCorrupted(true);
			progress.setStatus(ex.getMessage() != null ? ex.getMessage() : "数据导入中止");
			throw ex;
		} finally {
			CloseHelper.closeInputStream(zis);
		}
	}

	/**
	 * 从应用商店安装的产品：登记（或更新）它的MFD签名，返回签名ID
	 * 有效期、用户数取自应用包中的产品信息，授权状态为未授权，由授权码另行更新。
	 */
	protected String signProduct(Element meta, String spaceId) {
		Element product = meta == null ? null : child(meta, "product");
		MFDSig sig = new MFDSig();
		URIInstance inst = new URIInstance();
		inst.addParam("bq", "(col_productid,eq," + getProductUUID() + ")");
		inst.addParam("spaceId", spaceId);
		ItemFeed feed = sig.getContext().find(inst);
		boolean exists = feed.getItems().size() > 0;
		if (exists) {
			sig = (MFDSig) feed.getItems().get(0);
		}
		if (!exists && isUpdateMFD()) {
			throw new ItemException("未发现可更新应用");
		}
		String label = text(product, "productLabel");
		if (label == null || label.length() == 0)
			label = MFDDomainChecker.text(meta, "title");
		if (label == null || label.length() == 0)
			label = storageArea.getDesc();
		sig.setProductId(getProductUUID());
		if (!exists || label != null)
			sig.setProductLabel(label == null ? getProductUUID() : label);
		String desc = text(product, "productDesc");
		if (desc == null)
			desc = MFDDomainChecker.text(meta, "desc");
		sig.setProductDesc(desc == null ? "" : desc);
		sig.setProductVersion(getProductVersion());
		sig.setSpaceId(spaceId);
		if (getLogoFile() != null)
			sig.setLogoUrl(getLogoFile());
		if (getLoginLogoFile() != null)
			sig.setLoginLogoUrl(getLoginLogoFile());
		if (getMainpageLogoFile() != null)
			sig.setMainpageLogoUrl(getMainpageLogoFile());
		if (getProductType() != null)
			sig.setProductType(getProductType());
		if (!exists) {
			Date now = new Date();
			sig.setReleaseDate(now);
			String license = text(product, "license");
			sig.setLicense(license == null ? "" : license);
			String creatorId = text(product, "productCreatorId");
			sig.setProductCreatorId(creatorId == null ? "" : creatorId);
			int validDays = toInt(text(product, "validDays"), 0);
			sig.setValidDate(new Date(now.getTime() + validDays * 24L * 3600 * 1000));
			sig.setTotalUsers(toInt(text(product, "totalUsers"), 0));
			sig.setAuthorized(0);
			sig.setEf(1);
			sig.getContext().create(sig);
		} else {
			sig.getContext().update(sig);
		}
		sig.getContext().commit();
		logger.log("登记应用“" + sig.getProductLabel() + "”的签名", 0);
		return sig.getId();
	}

	protected Form readForm(String path) {
		try {
			return (Form) new Form().getContext().deserialize(readText(path));
		} catch (Exception ex) {
			if (logger != null)
				logger.log("读取MFD中的表单定义出错：" + ex.getMessage(), 1);
			return null;
		}
	}

	private String readText(String path) {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int len = -1;
			while ((len = reader.read(buf)) > -1) {
				sb.append(buf, 0, len);
			}
			String text = sb.toString();
			if (text.length() > 0 && text.charAt(0) == '\uFEFF')
				text = text.substring(1);
			return text;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeReader(reader);
		}
	}

	private int count(String path, String encoding) throws Exception {
		CsvListReader reader = new CsvListReader(new InputStreamReader(new FileInputStream(path), encoding),
				CsvPreference.EXCEL_PREFERENCE);
		int counter = 0;
		try {
			List<String> line = null;
			while ((line = reader.read()) != null) {
				counter++;
			}
		} finally {
			reader.close();
		}
		return counter;
	}

	protected void writeFile(InputStream is, String path) throws Exception {
		FileOutputStream fos = new FileOutputStream(path);
		try {
			byte[] data = new byte[8192];
			int len = -1;
			while ((len = is.read(data, 0, 8192)) > -1) {
				fos.write(data, 0, len);
			}
		} finally {
			fos.close();
		}
	}

	private void deleteTemp() {
		for (String path : new String[] { dataPath, attachmentPath, formPath }) {
			if (path != null) {
				new File(path).delete();
			}
		}
	}

	private static Element child(Element parent, String name) {
		if (parent == null)
			return null;
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	private static String text(Element parent, String name) {
		return parent == null ? null : MFDDomainChecker.text(parent, name);
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception ex) {
			return def;
		}
	}
}
