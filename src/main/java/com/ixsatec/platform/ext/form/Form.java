/*
 * Holds a form definition kept as XML text and answers questions about it, such as its fields,
 * types, labels, column names, dropdown options, tree nodes, triggers, reports, group-by settings
 * and custom views. getContent supplies the text, reading it through FormPersister when none is
 * held, and getDocument parses it once into a DOM wrapped in an entry element; most queries then
 * go through evaluateXpath or evaluateXPathToString against that DOM. Many results are kept in
 * per-instance transient maps and lists unless the limitMem setting is "true", and setContent
 * drops the DOM and empties these caches through clearTransient so they are rebuilt from the new
 * text. The static load and loadByTableId obtain instances from FormTracker or FormPoolFactory,
 * and loadByTableId remembers table-to-form ids in a static map shared by every instance. A few
 * methods write into the DOM, and getCurrentContent copies the description, version, content lock
 * and space id into it before serializing.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.exchange.mfdsig.MFDSig;
import com.ixsatec.platform.ext.form.filter.FilterSqlBuilder;
import com.ixsatec.platform.ext.form.filter.ReferenceFilterSqlBuilder;
import com.ixsatec.platform.ext.form.pool.FormPoolFactory;
import com.ixsatec.platform.ext.form.pool.FormTracker;
import com.ixsatec.platform.ext.form.relation.FormRelation;
import com.ixsatec.platform.ext.form.relation.record.TableColumn;
import com.ixsatec.platform.ext.form.report.ReportNode;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.ext.form.trigger.TriggerNode;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemType;
import com.ixsatec.platform.model.security.FieldAclChecker;
import com.ixsatec.platform.model.security.TriggerAclChecker;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.XmlSerializer;
import com.tecnick.htmlutils.htmlentities.HTMLEntities;

import groovy.lang.Binding;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Form extends ItemType {

	/**
	 * Maps table ids to form ids for loadByTableId. Being static, one map serves all instances;
	 * this class only ever adds entries to it.
	 */
	private static ConcurrentMap<String, String> MAPPING = new ConcurrentHashMap<String, String>();

	public static final long serialVersionUID = 21L;

	/**
	 * Formatter for getRecordUpdatedString. initTransient creates it, and getRecordUpdatedString
	 * recreates it if the transient field is null.
	 */
	private transient SimpleDateFormat sdf;

	private String label;

	private String tableId;

	private String desc;

	private Integer version;

	private Date recordUpdated;

	/**
	 * Plain value that callers set; nothing in this class derives it from the records.
	 */
	private Integer recordCount = 0;

	private String recordContent;

	private int type;

	private int readonly;

	private String externalTableName;

	private String externalFieldName;

	/**
	 * Filled by callers through getTextSerialFiels, which returns this list itself rather than a
	 * copy. cloneForm copies its entries into the clone's own list.
	 */
	private List<String> textSerialFields = new ArrayList<String>();

	private boolean containsOtherSerials = false;

	private boolean textSerialAutoUpdate = false;

	public boolean isTextSerialAutoUpdate() {
		return textSerialAutoUpdate;
	}

	public void setTextSerialAutoUpdate(boolean textSerialAutoUpdate) {
		this.textSerialAutoUpdate = textSerialAutoUpdate;
	}

	public boolean isContainsOtherSerials() {
		return containsOtherSerials;
	}

	public void setContainsOtherSerials(boolean containsOtherSerials) {
		this.containsOtherSerials = containsOtherSerials;
	}

	public List<String> getTextSerialFiels() {
		return textSerialFields;
	}

	public String getExternalTableName() {
		return externalTableName;
	}

	public void setExternalTableName(String externalTableName) {
		this.externalTableName = externalTableName;
	}

	public String getExternalFieldName() {
		return externalFieldName;
	}

	public void setExternalFieldName(String externalFieldName) {
		this.externalFieldName = externalFieldName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getReadonly() {
		return readonly;
	}

	public void setReadonly(int readonly) {
		this.readonly = readonly;
	}

	/**
	 * Transient and defaulting to 0; getLock turns a null back into 0 before returning it.
	 */
	private transient Integer lock = 0;

	private String spaceId;

	private Integer hasConfig = 0;

	private FormProperty formProperty;

	private boolean systemForm = false;

	private transient CompareResult compareResult;

	private transient boolean keepRefConstraint = true;

	private transient FilterSqlBuilder filterSqlBuilder;

	private transient ReferenceFilterSqlBuilder referenceFilterSqlBuilder;

	private String productId = "0";
	
	/**
	 * Cache for getNumberOfFields, where 0 means not yet counted; clearTransient resets it.
	 */
	private int numberOfFields = 0;
	
	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public boolean isProduct() {
		return !"0".equals(productId);
	}
	
	/**
	 * Builds the transient caches, the date formatter and the XPath factory, so the query methods
	 * work before any content is set.
	 */
	public Form() {
		initTransient();
	}

	private String productLabel;
	
	public String getProductLabel() {
		return productLabel;
	}

	/**
	 * For a product form, loads its MFDSig by productId through the signature's own item context,
	 * stores its product label as a side effect and returns its expiry flag. A non-product form
	 * clears productLabel and never counts as expired.
	 */
	public boolean expired() {
		if ("0".equals(productId)) {
			productLabel = "";
			return false;
		}
		MFDSig ms = new MFDSig();
		ms.setId(productId);
		ms = (MFDSig) ms.getContext().load(ms);
		productLabel = ms.getProductLabel();
		return ms.isExpired();
	}

	/**
	 * Same loading as expired, but returns the signature's exceed flag; productLabel is refreshed
	 * or cleared in the same way.
	 */
	public boolean exceed() {
		if ("0".equals(productId)) {
			productLabel = "";
			return false;
		}
		MFDSig ms = new MFDSig();
		ms.setId(productId);
		ms = (MFDSig) ms.getContext().load(ms);
		productLabel = ms.getProductLabel();
		return ms.isExceed();
	}

	/**
	 * Non-product forms always count as authorized. Otherwise the result is true only when the
	 * loaded signature's authorized value is above zero; productLabel is left untouched here.
	 */
	public boolean authorized() {
		if ("0".equals(productId)) {
			return true;
		}
		MFDSig ms = new MFDSig();
		ms.setId(productId);
		ms = (MFDSig) ms.getContext().load(ms);
		return ms.getAuthorized() > 0;
	}

	/**
	 * True for non-product forms, otherwise true unless the loaded signature's product type is
	 * "3". This also refreshes productLabel.
	 */
	public boolean copyright() {
		if ("0".equals(productId)) {
			return true;
		}
		MFDSig ms = new MFDSig();
		ms.setId(productId);
		ms = (MFDSig) ms.getContext().load(ms);
		productLabel = ms.getProductLabel();
		return !"3".equals(ms.getProductType());
	}
	
	/**
	 * Asks the current transaction's security context for a checker bound to this form each time;
	 * the form itself stores no checker.
	 */
	public FieldAclChecker getFieldAclChecker() {
		return TransactionContext.getSecurityContext().getFieldAclChecker(this);
	}
	
	public TriggerAclChecker getTriggerAclChecker() {
		return TransactionContext.getSecurityContext().getTriggerAclChecker(this);
	}

	public synchronized void clearAllVars() {
		clearNeedsUpdateVar();
		clearReadWriteVar();
	}

	/**
	 * Created on first use and then reused for the lifetime of this instance; the builder receives
	 * this form.
	 */
	public FilterSqlBuilder getFilterSqlBuilder() {
		if (filterSqlBuilder == null) {
			filterSqlBuilder = new FilterSqlBuilder(this);
		}
		return filterSqlBuilder;
	}

	public ReferenceFilterSqlBuilder getReferenceFilterSqlBuilder() {
		if (referenceFilterSqlBuilder == null) {
			referenceFilterSqlBuilder = new ReferenceFilterSqlBuilder(this);
		}
		return referenceFilterSqlBuilder;
	}

	/**
	 * Gives every transient cache a fresh empty map. evaluateXpath needs the factory created here,
	 * so this must run before any query.
	 */
	private void initTransient() {
		this.keepRefConstraint = true;
		this.lock = 0;
		this.dropdowns = new HashMap<String, HashMap<Integer, String>>();
		this.xpathObjects = new HashMap<Integer, XPathObject>();
		this.realTableColumns = new HashMap<String, TableColumn>();
		this.xpathStringValues = new HashMap<String, String>();
		this.xpathListValues = new HashMap<String, List<String>>();
		this.treeNodePaths = new HashMap<String, String>();
		this.treeNodeIds = new HashMap<String, String>();
		this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.xpathFactory = XPathFactory.newInstance();
	}

	/**
	 * Caching stays on unless the system property limitMem is exactly "true". The dropdown, XPath
	 * string, XPath list and tree caches check this before storing a result, so with limitMem set
	 * each of those queries is evaluated again.
	 */
	public boolean isCachedData() {
		return !"true".equals(SystemConfig.getInstance().getProperty("limitMem"));
	}

	public boolean isKeepRefConstraint() {
		return keepRefConstraint;
	}

	public void setKeepRefConstraint(boolean keepRefConstraint) {
		this.keepRefConstraint = keepRefConstraint;
	}

	private boolean contentLock = false;

	private boolean hasWebpage;

	private String webpageFieldName;

	private transient String etag = null;

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	/**
	 * Called first by clearAllVars, which then calls clearReadWriteVar.
	 */
	public void clearNeedsUpdateVar() {

	}

	/**
	 * Raised by setContent whenever new text replaces the old; in this class only setNeedsUpdate
	 * lowers it again.
	 */
	private transient boolean needsUpdate = false;

	public boolean isNeedsUpdate() {
		return needsUpdate;
	}

	public void setNeedsUpdate(boolean bNeedsUpdate) {
		this.needsUpdate = bNeedsUpdate;
	}

	private void clearReadWriteVar() {

	}

	/**
	 * Transient, so it starts at 1 for each new instance.
	 */
	private transient Integer readWrite = 1;

	private transient String attachmentRecordFilePath;

	private transient String oldFormId;

	private String originalFormId;

	public Integer getReadWrite() {
		return readWrite;
	}

	public void setReadWrite(Integer iReadWrite) {
		this.readWrite = iReadWrite;
	}

	public String getAttachmentRecordFilePath() {
		return attachmentRecordFilePath;
	}

	public void setAttachmentRecordFilePath(String path) {
		this.attachmentRecordFilePath = path;
	}

	/**
	 * Attribute flags are compared with "true" exactly. A missing attribute yields an empty string
	 * and a failed evaluation yields null, and both read as false.
	 */
	public boolean isEnableSumFormula() {
		return "true".equals(evaluateXPathToString("/entry/content/form/@enableSumFormula"));
	}

	public boolean isEnableTrigger() {
		return "true".equals(evaluateXPathToString("/entry/content/form/@enableTrigger"));
	}

	public boolean isEnableFilter() {
		return "true".equals(evaluateXPathToString("/entry/content/form/@enableFilter"));
	}

	/**
	 * Looks up a filter element by id and compares the id it returns with the argument. When none
	 * matches the XPath yields an empty string, so the result is false; a null id throws
	 * NullPointerException.
	 */
	public boolean isAppFilterExist(String appFilterId) {
		return appFilterId.equals(evaluateXPathToString("/entry/content/form/appfilters/filter[@id=\"" + appFilterId + "\"]/@id"));
	}

	public boolean isEnableReport() {
		return "true".equals(evaluateXPathToString("/entry/content/form/@enableReport"));
	}

	/**
	 * 合计字段 个数
	 * 
	 * @return
	 */
	public int getSumFieldsCount() {
		// count() comes back as a whole number in string form, such as "3". If evaluation fails,
		// the null result makes parseInt throw NumberFormatException to the caller.
		String xpath = "count(/entry/content/form/sumline/sumfield)";
		return Integer.parseInt(evaluateXPathToString(xpath));
	}

	/**
	 * 触发器 个数
	 * 
	 * @return
	 */
	public int getTriggersCount() {
		String xpath = "count(/entry/content/form/triggers/trigger)";
		return Integer.parseInt(evaluateXPathToString(xpath));
	}

	/**
	 * 自定义报表个数
	 * 
	 * @return
	 */
	public int getReportsCount() {
		String xpath = "count(/entry/content/form/reports/report)";
		return Integer.parseInt(evaluateXPathToString(xpath));
	}

	/**
	 * 字段 个数
	 * 
	 * @return
	 */
	public int getNumberOfFields() {
		// Zero doubles as the not-yet-counted marker, so a form with no fields is counted again on
		// every call.
		if (numberOfFields == 0) {
			String xpath = "count(/entry/content/form/fields/field)";
			numberOfFields = Integer.parseInt(evaluateXPathToString(xpath));
		}
		return numberOfFields;
	}

	/**
	 * 图表 个数
	 * 
	 * @return
	 */
	public int getChartsCount() {
		String xpath = "count(/entry/content/form/charts/chart)";
		return Integer.parseInt(evaluateXPathToString(xpath));
	}

	/**
	 * Returns how many numbered variants of the label are already taken. Example: with fields
	 * labelled "Name" and "Name1" but no "Name2", index 0 checks "Name", 1 checks "Name1", 2 finds
	 * nothing, and 2 is returned; 0 means the plain label is free.
	 */
	public int isValidFieldLabel(String label) {
		String flabel = new String(label);
		int index = 0;
		String elabel = null;
		// The first try uses the bare label because index 0 appends an empty string. Later tries
		// append the index, and the loop stops at the first label with no blank field name.
		while ((elabel = fieldNameByLabel(flabel + (index > 0 ? index : ""))) != null && elabel.trim().length() > 0) {
			index++;
		}
		return index;
	}

	/**
	 * 表单 DOM
	 */
	public Document getDocument() {
		try {
			// The content is wrapped in an entry element, so every XPath in this class starts with
			// /entry/content/form. The DOM is built once and reused until setContent clears it or
			// setDocument replaces it.
			if (document == null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(new InputSource(new StringReader("<entry>" + getContent() + "</entry>")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(getContent());
		}
		return document;
	}

	/**
	 * Replaces the DOM without clearing any cache; cloneForm uses it to give the copy its own
	 * tree.
	 */
	public void setDocument(Document doc) {
		this.document = doc;
	}

	/**
	 * True when the field's dependOn attribute names the field itself. The name lookup ignores
	 * ASCII case, but the final comparison is case-sensitive. A null name throws inside the try
	 * and yields false.
	 */
	public boolean isMainReferenceField(String fieldName) {
		try {
			String xpath = "/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/@dependOn";
			String dependOn = evaluateXPathToString(xpath);
			return fieldName.equals(dependOn);
		} catch (Exception ex) {
			return false;
		}
	}

	public String getTableName() {
		return TableConstants.tableName(getTableId());
	}

	/**
	 * Works out where a field's value is stored, choosing among four cases: a field of this form
	 * (component), a reference field whose column lives in its source form (manytoone), a path
	 * written embed*field (onetomany), or a path written name-field (manytomany). Results go into
	 * realTableColumns whether or not isCachedData is on.
	 */
	public TableColumn getRealTableColumn(String fieldName) {
		TableColumn tc = realTableColumns.get(fieldName);
		if (tc != null) {
			return tc;
		}
		tc = new TableColumn();
		String fieldType = null;
		// 是普通字段
		if ((fieldType = fieldType(fieldName)) != null && fieldType.trim().length() != 0) {
			// 是manytoone字段
			if ("reference".equals(fieldType)) {
				// For a reference field the column, type and table come from the source form. The
				// foreign key is this form's column for the field named in the reference's
				// dependOn attribute.
				String sformId = fieldAttr(fieldName, "sourceFormId");
				String sfieldName = fieldAttr(fieldName, "sourceFieldName");
				String sfieldType = fieldAttr(fieldName, "sourceFieldType");
				Form sform = new Form();
				sform.setId(sformId);
				// Loaded through the item context rather than Form.load, so this path does not
				// consult FormTracker or the pool.
				sform = (Form) sform.getContext().load(sform);
				tc.setColumnName(sform.tableFieldName(sfieldName));
				tc.setColumnType(sfieldType);
				tc.setTableName(sform.getTableName());
				tc.setOwner(sform);
				tc.setRelationType("manytoone");
				tc.setTargetFieldName(fieldName);
				tc.setSourceFieldName(sfieldName);
				String dependOn = fieldAttr(fieldName, "dependOn");
				tc.setDependOn(dependOn);
				tc.setForeignKeyName(tableFieldName(dependOn));
			} else {
				// Both source and target field names are the field itself, and the column may be
				// overridden by a columnName attribute through tableFieldName.
				tc.setTableName(getTableName());
				tc.setColumnName(tableFieldName(fieldName));
				tc.setColumnType(fieldType);
				tc.setOwner(this);
				tc.setSourceFieldName(fieldName);
				tc.setTargetFieldName(fieldName);
				tc.setRelationType("component");
			}
			// 是子表字段
		} else if (fieldName.indexOf("*") > 0) {
			// Example: "items*price" splits into items, an embed field whose sourceFormId names
			// the child form, and price, a field of that child form. The foreign key is the
			// child's column for the targetFieldName of the relation whose embedFieldName is
			// items. indexOf > 0 means a leading star is not treated as a path.
			String[] parts = fieldName.split("\\*");
			String sformId = fieldAttr(parts[0], "sourceFormId");
			Form sform = Form.load(sformId);
			tc.setColumnName(sform.tableFieldName(parts[1]));
			tc.setTableName(sform.getTableName());
			tc.setColumnType(sform.fieldType(parts[1]));
			tc.setOwner(sform);
			tc.setRelationType("onetomany");
			String referenceFieldName = evaluateXPathToString("/entry/content/form/relations/relation[@embedFieldName=\"" + parts[0] + "\"]/@targetFieldName");
			tc.setForeignKeyName(sform.tableFieldName(referenceFieldName));
		} else if (fieldName.indexOf("-") > 0) {
			// Same split on '-', as in "tags-name", but no foreign key is set for this relation
			// type.
			String[] parts = fieldName.split("-");
			String sformId = fieldAttr(parts[0], "sourceFormId");
			Form sform = Form.load(sformId);
			tc.setColumnName(sform.tableFieldName(parts[1]));
			tc.setTableName(sform.getTableName());
			tc.setColumnType(sform.fieldType(parts[1]));
			tc.setOwner(sform);
			tc.setRelationType("manytomany");
		} else {
			// A name that is neither a known field nor a star or dash path yields an empty
			// TableColumn, and that result is not cached.
			return tc;
		}
		realTableColumns.put(fieldName, tc);
		return tc;
	}

	public boolean isContentLock() {
		try {
			// Reads the contentLock attribute from the DOM, not the contentLock field.
			// setContentLock reaches the DOM only when getCurrentContent writes the field back.
			return evaluateXpath("/entry/content/form[@contentLock=\"true\"]").nodelist().getLength() > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	public void setContentLock(boolean contentLock) {
		this.contentLock = contentLock;
	}

	public String getSpaceLabel() {
		return spaceLabel;
	}

	public void setSpaceLabel(String spaceLabel) {
		this.spaceLabel = spaceLabel;
	}

	private String spaceLabel;

	/**
	 * 判断表单中是否有网页字段
	 * 
	 * @return
	 */
	public boolean isHasWebpage() {
		try {
			// Only fields of type webpage2 count here; fields of type webpage are not matched.
			return evaluateXpath("/entry/content/form/fields/field[@type=\"webpage2\"]").nodelist().getLength() > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean isHasSerialField() {
		try {
			return evaluateXpath("/entry/content/form/fields/field[@type=\"serial\"]").nodelist().getLength() > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 判断表单的记录详情是否需要显示
	 * 
	 * @return
	 */
	public boolean isDisplayRecordInfo() {
		try {
			return evaluateXpath("/entry/content/form[@displayRecordInfo=\"true\"]").nodelist().getLength() > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 是否启用了字段权限控制
	 */
	public boolean isEnableFieldPriviledge() {
		try {
			return evaluateXpath("/entry/content/form[@enableFieldPriviledge=\"true\"]").nodelist().getLength() > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 是否启用了自定义视图
	 */
	public boolean isEnableCustomView() {
		try {
			return evaluateXpath("/entry/content/form[@enableCustomView=\"true\"]").nodelist().getLength() > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 是否有启用计算公式的关联字段
	 * 
	 */
	public boolean hasReferenceFormulaField() {
		try {
			// Counts reference fields that have enableFormula set to "true"; a failed count makes
			// parseInt throw, which the catch turns into false.
			return Integer.parseInt(evaluateXPathToString("count(/entry/content/form/fields/field[@type=\"reference\" and @enableFormula=\"true\"])")) > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * A missing, blank, "custom", "undefined" or "null" template id falls back to the first view.
	 * The text is wrapped in CDATA for embedding in XML output, and any failure, including no
	 * matching view, gives an empty string.
	 */
	public String getCustomViewTemplate(String templateId) {
		try {
			if (templateId == null || templateId.trim().length() == 0 || "custom".equals(templateId) || "undefined".equals(templateId) || "null".equals(templateId)) {
				return "<![CDATA[" + evaluateXpath("/entry/content/form/customViews/view[1]").nodelist().item(0).getTextContent() + "]]>";
			}
			return "<![CDATA[" + evaluateXpath("/entry/content/form/customViews/view[@id=\"" + templateId + "\"]").nodelist().item(0).getTextContent() + "]]>";
		} catch (Exception ex) {

		}
		return "";
	}

	/**
	 * Same selection as getCustomViewTemplate, but over queryCustomViews; a failure yields an
	 * empty CDATA section instead of an empty string.
	 */
	public String getQueryCustomViewTemplate(String templateId) {
		try {
			if (templateId == null || templateId.trim().length() == 0 || "custom".equals(templateId) || "undefined".equals(templateId) || "null".equals(templateId)) {
				return "<![CDATA[" + evaluateXpath("/entry/content/form/queryCustomViews/view[1]").nodelist().item(0).getTextContent() + "]]>";
			}
			return "<![CDATA[" + evaluateXpath("/entry/content/form/queryCustomViews/view[@id=\"" + templateId + "\"]").nodelist().item(0).getTextContent() + "]]>";
		} catch (Exception ex) {

		}
		return "<![CDATA[]]>";
	}

	public boolean isHasUniqueTD() {
		try {
			// Counts fields marked unique whose type is tree or date.
			return Integer.parseInt(evaluateXPathToString("count(/entry/content/form/fields/field[@unique=\"true\" and (@type=\"tree\" or @type=\"date\")])")) > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Keeps one viewForCreate element. An existing one is removed and a fresh element holding the
	 * template as CDATA is appended to the same parent, so it ends up last. Without a customViews
	 * element the lookup returns nothing, the exception is swallowed and the DOM is unchanged.
	 */
	public void setCustomViewTemplate(String template) {
		try {
			Node node = evaluateXpath("/entry/content/form/customViews/viewForCreate").nodelist().item(0);
			if (node != null) {
				// 替换已有的 viewForCreate
				Node parent = node.getParentNode();
				parent.removeChild(node);
				Node viewForCreate = getDocument().createElement("viewForCreate");
				viewForCreate.appendChild(getDocument().createCDATASection(template));
				parent.appendChild(viewForCreate);
			} else {
				node = evaluateXpath("/entry/content/form/customViews").nodelist().item(0);
				Node viewForCreate = getDocument().createElement("viewForCreate");
				viewForCreate.appendChild(getDocument().createCDATASection(template));
				node.appendChild(viewForCreate);
			}
		} catch (Exception ex) {

		}
	}

	public String getWebpageFieldName() {
		// Cached in webpageFieldName until clearTransient. With several webpage2 fields the string
		// value is that of the first in document order; with none it is an empty string, and that
		// is cached too.
		if (webpageFieldName == null) {
			webpageFieldName = evaluateXPathToString("/entry/content/form/fields/field[@type=\"webpage2\"]/@name");
		}
		return webpageFieldName;
	}

	public String getSerialFieldName() {
		try {
			// A missing or blank name is turned into null, so callers can test for null alone.
			String sfn = evaluateXPathToString("/entry/content/form/fields/field[@type=\"serial\"]/@name");
			if (sfn == null || sfn.trim().length() < 1) {
				return null;
			} else {
				return sfn;
			}
		} catch (Exception ex) {

		}
		return null;
	}

	public void setHasWebpage(boolean hasWebpage) {
		this.hasWebpage = hasWebpage;
	}

	public Integer getHasConfig() {
		return hasConfig;
	}

	public void setHasConfig(Integer hasConfig) {
		this.hasConfig = hasConfig;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public Integer getLock() {
		if (lock == null) {
			lock = 0;
		}
		return lock;
	}

	public void setLock(Integer lock) {
		this.lock = lock;
	}

	public String getRecordUpdatedString() {
		// Returns an empty string when there is no timestamp; otherwise formats it as
		// year-month-day and 24-hour time.
		if (recordUpdated == null) {
			return "";
		}
		if (sdf == null) {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		return sdf.format(recordUpdated);
	}

	public Date getRecordUpdated() {
		return recordUpdated;
	}

	public void setRecordUpdated(Date recordUpdated) {
		this.recordUpdated = recordUpdated;
	}

	public Integer getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(Integer recordCount) {
		this.recordCount = recordCount;
	}

	public String getRecordContent() {
		// Escapes ampersands first, so the ampersands in entities produced by the later steps are
		// not escaped again. A null value becomes an empty string.
		String r = new String(recordContent == null ? "" : recordContent);
		r = HTMLEntities.htmlAmpersand(r);
		r = HTMLEntities.htmlAngleBrackets(r);
		r = HTMLEntities.htmlQuotes(r);
		return r;
	}

	public void setRecordContent(String recordContent) {
		this.recordContent = recordContent;
	}

	public String getLabel() {
		return label;
	}

	public List<String> getCustomPagingEmbedFieldNames() {
		List<String> list = new ArrayList<String>();
		try {
			// Collects the names of embed fields that have custom paging enabled; a failure
			// returns the entries gathered so far.
			NodeList nl = evaluateXpath("/entry/content/form/fields/field[@type=\"embed\" and @enableCustomPaging=\"true\"]/@name").nodelist();
			for (int i = 0; i < nl.getLength(); i++) {
				list.add(nl.item(i).getNodeValue());
			}
		} catch (Exception ex) {

		}
		return list;
	}

	public Integer getCustomFirstPageSize(String embedFieldName) {
		try {
			// Falls back to 10 when the attribute is missing or not an integer, because parseInt
			// of an empty or null result throws. The two methods below do the same.
			return Integer.parseInt(evaluateXPathToString("/entry/content/form/fields/field[@name=\"" + embedFieldName + "\"]/@customFirstPageSize"));
		} catch (Exception ex) {

		}
		return 10;
	}

	public Integer getCustomOtherPageSize(String embedFieldName) {
		try {
			return Integer.parseInt(evaluateXPathToString("/entry/content/form/fields/field[@name=\"" + embedFieldName + "\"]/@customOtherPageSize"));
		} catch (Exception ex) {

		}
		return 10;
	}

	public Integer getCustomLastPageSize(String embedFieldName) {
		try {
			return Integer.parseInt(evaluateXPathToString("/entry/content/form/fields/field[@name=\"" + embedFieldName + "\"]/@customLastPageSize"));
		} catch (Exception ex) {

		}
		return 10;
	}

	public String getRelatedReferenceFieldName(String embedFieldName) {
		try {
			// Picks the relation whose embedFieldName matches and whose formId equals the embed
			// field's sourceFormId, and returns its targetFieldName; no match gives an empty
			// string.
			return evaluateXPathToString("/entry/content/form/relations/relation[@embedFieldName=\"" + embedFieldName + "\" and @formId=\"" + fieldAttr(embedFieldName, "sourceFormId") + "\"]/@targetFieldName");
		} catch (Exception ex) {

		}
		return null;
	}

	public void setLabel(String label) {
		// Updates both the field and the label attribute in the DOM, so the DOM must be parseable
		// at this point.
		this.label = label;
		XmlSerializer.setAttributeValue(getDocument(), "/entry/content/form/@label", label);
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Clears the held text without dropping the DOM or the caches, unlike setContent. A later
	 * getContent then reads the text again through FormPersister.
	 */
	public void setContentToNull() {
		super.setContent(null);
	}

	@Override
	public void setContent(String content) {
		try {
			super.setContent(content);
			// "SAVEDINBDB" is stored as the content but leaves the current DOM, caches and
			// needsUpdate flag as they were. Any exception here is swallowed.
			if ("SAVEDINBDB".equals(content)) {
				return;
			}
			// The DOM is dropped before the caches are cleared, so the next query parses the new
			// text rather than reusing results from the old tree.
			document = null;
			clearTransient();
			setNeedsUpdate(true);
		} catch (Exception ex) {

		}
	}

	public String getCurrentContent() {
		// Writes the desc, version, contentLock and spaceId fields into the DOM first, so values
		// set through setters reach the output. A null version is written as the string "null".
		XmlSerializer.setNodeText(getDocument(), "/entry/content/form/desc", desc);
		XmlSerializer.setAttributeValue(getDocument(), "/entry/content/form/@version", String.valueOf(version));
		XmlSerializer.setAttributeValue(getDocument(), "/entry/content/form/@contentLock", String.valueOf(contentLock));
		XmlSerializer.setAttributeValue(getDocument(), "/entry/content/form/@spaceId", spaceId);
		// Serializes only the content subtree, without the entry wrapper added by getDocument.
		return XmlSerializer.serialize(selectSingleNode("/entry/content"), true);
	}

	public List<String> getFieldNames() {
		try {
			String xpath = "/entry/content/form/fields/field/@name";
			// When caching is on, callers get the cached list itself, so changing it changes what
			// later calls return. The other list queries below behave the same way.
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				// If evaluateXpath fails it returns null, the nodelist call throws, and the catch
				// returns a new empty list that is not cached.
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	/**
	 * 手动触发器组
	 */
	public List<String> getHandTriggerGroupIds() {
		try {
			String xpath = "/entry/content/form/triggers/groups/hand/group/@id";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	/**
	 *
	 * 列出合计字段名字
	 * 
	 * @return
	 */
	public List<String> getSumFieldNames() {
		try {
			// Collects the label attribute of each sumfield, not a name attribute.
			String xpath = "/entry/content/form/sumline/sumfield/@label";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public List<String> getFieldNamesInList() {
		try {
			String xpath = "/entry/content/form/fields/field[@inlist=\"true\"]/@name";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public List<String> getGeneralRequiredFieldNames() {
		try {
			// Required fields of type serial or system are left out.
			String xpath = "/entry/content/form/fields/field[@required=\"true\" and @type!=\"serial\" and @type!=\"system\"]/@name";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public List<String> getEmbedFieldNamesInList(String fieldName) {
		try {
			// The field name is part of the XPath and therefore of the cache key, so each embed
			// field has its own entry.
			String xpath = "/entry/content/form/fields/field[@name=\"" + fieldName + "\"]/embedFields/embedField/@sourceFieldName";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public String getEmbedFieldType(String embedFieldName, String fieldName) {
		try {
			String xpath = "/entry/content/form/fields/field[@name=\"" + embedFieldName + "\"]/embedFields/embedField[@sourceFieldName=\"" + fieldName + "\"]/@sourceFieldType";
			return evaluateXPathToString(xpath);
		} catch (Exception ex) {

		}
		return null;
	}

	public String isEnableReferenceFilter(String fieldName) {
		try {
			// Returns the raw enable attribute of the field's filter element, such as "true", or
			// an empty string when it is absent.
			String xpath = "/entry/content/form/fields/field[@name=\"" + fieldName + "\"]/filter/@enable";
			return evaluateXPathToString(xpath);
		} catch (Exception ex) {
			return null;
		}
	}

	public List<String> getReferenceFieldNames() {
		try {
			String xpath = "/entry/content/form/fields/field[@type=\"reference\"]/@name";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public List<String> getEmbedFieldNames() {
		try {
			String xpath = "/entry/content/form/fields/field[@type=\"embed\"]/@name";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public List<String> getUniqueFieldNames() {
		try {
			String xpath = "/entry/content/form/fields/field[@unique='true']/@name";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	/**
	 * Compiles the expression with a new XPath from the shared factory and evaluates it as a node
	 * set against getDocument(), wrapping the result in an XPathObject. When caching is on, the
	 * result is also stored in xpathObjects under the expression's hash code. Any failure,
	 * including a null document or an expression that does not yield nodes, returns null.
	 */
	public synchronized XPathObject evaluateXpath(String xpath) {
		try {
			Document doc = getDocument();
			XPathObject xpathObj = xpathObjects.get(xpath);
			if (xpathObj == null) {
				XPath xpathEval = xpathFactory.newXPath();
				XPathExpression expr = xpathEval.compile(xpath);
				xpathObj = new XPathObject((NodeList) expr.evaluate(doc, XPathConstants.NODESET));
				if (isCachedData()) {
					xpathObjects.put(xpath.hashCode(), xpathObj);
				}
			}
			return xpathObj;
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * XPATH 表达式并转换成字符串返回
	 * 
	 * @param xpath
	 * @return
	 */
	private synchronized String evaluateXPathToString(String xpath) {
		// Uses Xalan's XPathAPI, which accepts any expression type and returns its string value:
		// count() gives a number such as "3", and a node set gives the value of its first node, or
		// "" when it is empty. When caching is on, results are stored by exact expression text,
		// empty strings included; failures return null and are not stored.
		try {
			if (xpathStringValues.containsKey(xpath)) {
				return xpathStringValues.get(xpath);
			}
			String value = XPathAPI.eval(getDocument(), xpath).str();
			if (isCachedData()) {
				xpathStringValues.put(xpath, value);
			}
			return value;
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * 在文档中选择某个单一节点
	 * 
	 * @param xpath
	 * @return
	 */
	public Node selectSingleNode(String xpath) {
		try {
			// Returns the first matching node, or null when nothing matches or evaluation fails.
			return evaluateXpath(xpath).nodelist().item(0);
		} catch (Exception ex) {

		}
		return null;
	}

	public String fieldType(String fieldName) {
		try {
			if (fieldName == null)
				return null;
			// Field names are matched without regard to case by lowering both sides with
			// translate, which covers ASCII letters only. An unknown field gives "", and a null
			// name gives null.
			String xpath = "/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/@type";
			String fieldType = evaluateXPathToString(xpath);
			return fieldType;
		} catch (Exception ex) {

		}
		return null;
	}

	public String getDisplayRecordInfo() {
		return evaluateXPathToString("/entry/content/form/@displayRecordInfo");
	}

	public String getHideProperty() {
		return evaluateXPathToString("/entry/content/form/@hideProperty");
	}

	public List<String> fieldNamesByType(String fieldType) {
		try {
			String xpath = "/entry/content/form/fields/field[@type='" + fieldType + "']/@name";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public String getDefaultOrderbyField() {
		return evaluateXPathToString("/entry/content/form/@defaultOrderbyField");
	}

	private transient List<FormRelation> relationList;

	/**
	 * 列出多对一关系
	 */
	public List<FormRelation> getManyToOneRelations() {
		// Built once and kept until clearTransient. Each manytoone relation must carry formId and
		// targetFieldName, otherwise a NullPointerException reaches the caller.
		if (relationList == null) {
			relationList = new ArrayList<FormRelation>();
			NodeList nl = evaluateXpath("/entry/content/form/relations/relation[@type='manytoone']").nodelist();
			for (int i = 0; i < nl.getLength(); i++) {
				FormRelation r = new FormRelation();
				r.setRelationType("manytoone");
				r.setRelateFormId(nl.item(i).getAttributes().getNamedItem("formId").getNodeValue());
				r.setFieldName(nl.item(i).getAttributes().getNamedItem("targetFieldName").getNodeValue());
				relationList.add(r);
			}
		}
		return relationList;
	}

	/**
	 * 当前触发器组名字
	 * 
	 * @return
	 */
	public Map<String, String> getCurrentTriggerGroupNames() {
		Map<String, String> map = new HashMap<String, String>();
		// create
		String currentGroupId = evaluateXPathToString("/entry/content/form/triggers/groups/create/@current");
		// Each event falls back to a default group id (c0, u0, d0, v0) when no current group is
		// set; these match the defaults getTriggers builds from the first letter of the trigger's
		// on attribute.
		map.put("create", currentGroupId == null || currentGroupId.trim().length() == 0 ? "c0" : currentGroupId);
		// update
		currentGroupId = evaluateXPathToString("/entry/content/form/triggers/groups/update/@current");
		map.put("update", currentGroupId == null || currentGroupId.trim().length() == 0 ? "u0" : currentGroupId);
		// delete
		currentGroupId = evaluateXPathToString("/entry/content/form/triggers/groups/delete/@current");
		map.put("delete", currentGroupId == null || currentGroupId.trim().length() == 0 ? "d0" : currentGroupId);
		// view
		currentGroupId = evaluateXPathToString("/entry/content/form/triggers/groups/view/@current");
		map.put("view", currentGroupId == null || currentGroupId.trim().length() == 0 ? "v0" : currentGroupId);
		return map;
	}

	/**
	 * 分组字段名字
	 * 
	 * @param templateId
	 * @return
	 */
	public List<String> getGroupByFieldNames(String templateId) {
		List<String> list = new ArrayList<String>();
		// A missing, blank, "custom", "undefined" or "null" template id selects every
		// groupByField; any other id filters on its templateId attribute.
		NodeList nl = evaluateXpath("/entry/content/form/groupByFields/groupByField" + (templateId == null || templateId.trim().length() <= 0 || "custom".equals(templateId) || "undefined".equals(templateId) || "null".equals(templateId) ? "" : "[@templateId=\"" + templateId + "\"]")).nodelist();
		if (nl != null) {
			for (int i = 0; i < nl.getLength(); i++) {
				// Each groupByField needs a name attribute, or a NullPointerException is thrown.
				// getGroupByFieldOrders reads the same nodes in the same order, so the two lists
				// line up by index.
				list.add(nl.item(i).getAttributes().getNamedItem("name").getNodeValue());
			}
		}
		return list;
	}

	/**
	 * 分组字段排序方式
	 * 
	 * @param templateId
	 * @return
	 */
	public List<String> getGroupByFieldOrders(String templateId) {
		List<String> list = new ArrayList<String>();
		NodeList nl = evaluateXpath("/entry/content/form/groupByFields/groupByField" + (templateId == null || templateId.trim().length() <= 0 || "custom".equals(templateId) || "undefined".equals(templateId) || "null".equals(templateId) ? "" : "[@templateId=\"" + templateId + "\"]")).nodelist();
		if (nl != null) {
			for (int i = 0; i < nl.getLength(); i++) {
				list.add(nl.item(i).getAttributes().getNamedItem("orderby").getNodeValue());
			}
		}
		return list;
	}

	public boolean hasGroupBy(String templateId) {
		try {
			// Uses the same template-id rule as getGroupByFieldNames, but counts the matches; a
			// failed count gives false.
			return Integer.parseInt(evaluateXPathToString("count(/entry/content/form/groupByFields/groupByField" + (templateId == null || templateId.trim().length() <= 0 || "custom".equals(templateId) || "undefined".equals(templateId) || "null".equals(templateId) ? "" : "[@templateId=\"" + templateId + "\"]") + ")")) > 0;
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * 触发器各个属性
	 * 
	 * @return
	 */
	private transient List<TriggerNode> triggerList;

	/**
	 * Built once and kept until clearTransient. The on, label and enable attributes are required,
	 * while type may be absent and is then left null.
	 */
	public List<TriggerNode> getTriggers() {
		if (triggerList == null) {
			triggerList = new ArrayList<TriggerNode>();
			NodeList nl = evaluateXpath("/entry/content/form/triggers/trigger").nodelist();
			for (int i = 0; i < nl.getLength(); i++) {
				Node trigger = nl.item(i);
				String on = trigger.getAttributes().getNamedItem("on").getNodeValue();
				String type = null;
				try {
					type = trigger.getAttributes().getNamedItem("type").getNodeValue();
				} catch (Exception ex) {

				}
				String label = trigger.getAttributes().getNamedItem("label").getNodeValue();
				String enable = trigger.getAttributes().getNamedItem("enable").getNodeValue();
				// Without a groupId the trigger is assigned to the default group for its event:
				// on="update" gives "u0", and on="create" gives "c0".
				String groupId = trigger.getAttributes().getNamedItem("groupId") == null ? on.charAt(0) + "0" : trigger.getAttributes().getNamedItem("groupId").getNodeValue();
				TriggerNode tn = new TriggerNode();
				tn.setEnable(enable);
				tn.setLabel(label);
				tn.setOn(on);
				tn.setType(type);
				tn.setGroupId(groupId);
				triggerList.add(tn);
			}
		}
		return triggerList;
	}

	public String getDefaultOrderbyType() {
		return evaluateXPathToString("/entry/content/form/@defaultOrderbyType");
	}

	public String getDefaultRecordCount() {
		return evaluateXPathToString("/entry/content/form/@defaultrecordcount");
	}

	public List<String> getHtmlTemplateFieldNames() {
		try {
			String xpatha = "/entry/content/form/fields/field[@type=\"html\" or @sourceFieldType=\"html\"]/@name";
			String xpathb = "/entry/content/form/fields/field[@type=\"multiline_text\" or @sourceFieldType=\"multiline_text\"]/@name";
			String xpathc = "/entry/content/form/fields/field[@type=\"checkbox\" or @sourceFieldType=\"checkbox\"]/@name";
			String xpathd = "/entry/content/form/fields/field[@type=\"text\" or @sourceFieldType=\"text\"]/@name";
			String xpathe = "/entry/content/form/fields/field[@type=\"url\" or @sourceFieldType=\"url\"]/@name";
			// The five expressions joined together serve only as the cache key. Names are appended
			// in the order html, multiline_text, checkbox, text, url, so a field matching two
			// expressions appears twice.
			String xpath = xpatha + xpathb + xpathc + xpathd + xpathe;
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpatha).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				nl = evaluateXpath(xpathb).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				nl = evaluateXpath(xpathc).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				nl = evaluateXpath(xpathd).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				nl = evaluateXpath(xpathe).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public List<String> getOneToManyFormIds() {
		try {
			String xpath = "/entry/content/form/relations/relation[@type=\"onetomany\"]/@formId";
			List<String> list = xpathListValues.get(xpath);
			if (list == null) {
				list = new ArrayList<String>();
				NodeList nl = evaluateXpath(xpath).nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					list.add(nl.item(i).getNodeValue());
				}
				if (isCachedData()) {
					xpathListValues.put(xpath, list);
				}
			}
			return list;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public String fieldNameByLabel(String fieldLabel) {
		// The label must match exactly, case included; when no field matches the result is an
		// empty string.
		return evaluateXPathToString("/entry/content/form/fields/field[@label='" + fieldLabel + "']/@name");
	}

	public String formFieldName(String columnName) {
		// Uses the field's columnName attribute when one is given, otherwise the default mapping
		// in TableConstants; tableFieldName below does the reverse lookup with the same fallback.
		String fieldName = evaluateXPathToString("/entry/content/form/fields/field[@columnName='" + columnName + "']/@name");
		if (fieldName == null || fieldName.length() == 0) {
			return TableConstants.formFieldName(columnName);
		} else {
			return fieldName;
		}
	}

	public String tableFieldName(String fieldName) {
		String columnName = evaluateXPathToString("/entry/content/form/fields/field[@name='" + fieldName + "']/@columnName");
		if (columnName == null || columnName.length() == 0) {
			return TableConstants.tableFieldName(fieldName);
		} else {
			return columnName;
		}
	}

	public boolean columnNameDoesntExists(String fieldName) {
		// True when the field has no explicit columnName, so its column comes from the
		// TableConstants default.
		String columnName = evaluateXPathToString("/entry/content/form/fields/field[@name='" + fieldName + "']/@columnName");
		if (columnName == null || columnName.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean formFieldNameDoesntExists(String columnName) {
		// True when no field claims this column through a columnName attribute.
		String fieldName = evaluateXPathToString("/entry/content/form/fields/field[@columnName='" + columnName + "']/@name");
		if (fieldName == null || fieldName.length() == 0) {
			return true;
		}
		return false;
	}

	public String triggerGroupContextRecordsType(String groupId) {
		// The // step matches a group with this id at any depth under groups, whatever event it
		// belongs to.
		return evaluateXPathToString("/entry/content/form/triggers/groups//group[@id='" + groupId + "']/contextRecords/@type");
	}

	public String triggerGroupContextRecordsFilterType(String groupId) {
		return evaluateXPathToString("/entry/content/form/triggers/groups//group[@id='" + groupId + "']/contextRecords/recordSet/@type");
	}

	/**
	 * 字段Label
	 */
	public String fieldLabel(String fieldName) {
		String fieldLabel = evaluateXPathToString("/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/@label");
		// Labels starting with "form:" are message keys: "form:title" is looked up as "form.title"
		// in the system locale. Every colon is replaced, and a null field name throws
		// NullPointerException.
		if (fieldLabel != null && fieldLabel.startsWith("form:")) {
			fieldLabel = MessageBundle.getMessage(fieldLabel.replace(":", "."), SystemConfig.getLocale());
		}
		return fieldLabel;
	}

	public String fieldAttr(String fieldName, String attrName) {
		return evaluateXPathToString("/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/@" + attrName);
	}

	private transient Document document;

	private transient XPathFactory xpathFactory;

	/**
	 * Field name to option id to option value; filled by dropdownOptions.
	 */
	private transient HashMap<String, HashMap<Integer, String>> dropdowns;

	/**
	 * Filled by evaluateXpath under the expression's hash code.
	 */
	private transient HashMap<Integer, XPathObject> xpathObjects;

	/**
	 * Field name or field path to its TableColumn; filled by getRealTableColumn.
	 */
	private transient HashMap<String, TableColumn> realTableColumns;

	/**
	 * Built by getFileFields and reset to null by clearTransient.
	 */
	private transient List<String> fileFieldNames;

	private transient HashMap<String, String> xpathStringValues;

	/**
	 * Keyed by field name and node id joined with '#', such as "region#12", holding the path
	 * MFTree returned.
	 */
	private transient HashMap<String, String> treeNodePaths;

	/**
	 * Keyed by field name and node path joined with '#', holding the id MFTree returned.
	 */
	private transient HashMap<String, String> treeNodeIds;

	/**
	 * Keyed by the exact XPath text, holding the list built from the matching nodes.
	 */
	private transient HashMap<String, List<String>> xpathListValues;

	/**
	 * Builds an id-to-value map from the field's option elements, decoding ids with
	 * Integer.decode. The empty map is cached before it is filled, so later calls get that same
	 * instance, and a failure midway leaves the partly filled map cached. Returns null on failure,
	 * such as an option without id or value or an id that does not decode.
	 */
	public Map<Integer, String> dropdownOptions(String fieldName) {
		try {
			HashMap<Integer, String> dropdown = dropdowns.get(fieldName);
			if (dropdown == null) {
				dropdown = new HashMap<Integer, String>();
				if (isCachedData()) {
					dropdowns.put(fieldName, dropdown);
				}
				String xpath = "/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/options/option";
				NodeList options = evaluateXpath(xpath).nodelist();
				for (int i = 0; i < options.getLength(); i++) {
					Node option = options.item(i);
					NamedNodeMap nnm = option.getAttributes();
					Integer id = Integer.decode(nnm.getNamedItem("id").getNodeValue());
					dropdown.put(id, nnm.getNamedItem("value").getNodeValue());
				}
			}
			return dropdown;
		} catch (Exception ex) {

		}
		return null;
	}

	public String dropdownOption(String fieldName, Object optionId) {
		// Null and zero ids, as a number or as the text "0", mean no option and give "". An id
		// that matches no option also gives "", from the empty node set.
		if (optionId == null) {
			return "";
		}
		if (optionId instanceof Number) {
			if (((Number) optionId).intValue() == 0) {
				return "";
			}
			return evaluateXPathToString("/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/options/option[@id='" + ((Number) optionId).intValue() + "']/@value");
		} else {
			if (optionId.toString().equals("0")) {
				return "";
			}
			return evaluateXPathToString("/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/options/option[@id='" + optionId + "']/@value");
		}
	}

	/**
	 * Returns only the last segment of the node's path: a path "/Root/Asia/Japan" gives "Japan".
	 * Node "0" gives the field label, a blank id gives "", and a node MFTree cannot resolve also
	 * gives "".
	 */
	public String treeNodeValue(String fieldName, String nodeId) {
		try {
			if (nodeId == null || nodeId.trim().length() == 0) {
				return "";
			}
			if ("0".equals(nodeId)) {
				return fieldLabel(fieldName);
			}
			String nodeValue = treeNodePath(fieldName, nodeId);
			if (nodeValue == null)
				nodeValue = "";
			else {
				String[] parts = nodeValue.split("/");
				nodeValue = parts[parts.length - 1];
			}
			return nodeValue;
		} catch (Exception ex) {

		}
		return null;
	}

	public String treeCoding(String fieldName) {
		return evaluateXPathToString("/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/tree/coding/text()");
	}

	/**
	 * Passes this form's id, the field name, the raw coding text and the field label to
	 * TreeDefinitionBuilder.
	 */
	public String treeDefinition(String fieldName) {
		String treeCoding = treeCoding(fieldName);
		return TreeDefinitionBuilder.build(getId(), fieldName, treeCoding, fieldLabel(fieldName));
	}

	public String treeNodePath(String fieldName, Integer nodeId) {
		return treeNodePath(fieldName, nodeId == null ? null : nodeId.toString());
	}

	/**
	 * A blank id gives null, and "0" gives the field label as the root. Other ids are resolved
	 * through MFTree against this form's table and cached under fieldName#nodeId when caching is
	 * on.
	 */
	public String treeNodePath(String fieldName, String nodeId) {
		try {
			if (nodeId == null || nodeId.trim().length() == 0) {
				return null;
			}
			if ("0".equals(nodeId)) {
				return fieldLabel(fieldName);
			}
			String key = fieldName + "#" + nodeId;
			String nodePath = treeNodePaths.get(key);
			// An empty cached path counts as a miss, so a node MFTree could not resolve is asked
			// for again on each call.
			if (nodePath == null || nodePath.trim().length() == 0) {
				nodePath = MFTree.treeNodePath(getTableName(), fieldName, nodeId, this);
				if (nodePath == null) {
					nodePath = "";
				}
				if (isCachedData()) {
					treeNodePaths.put(key, nodePath);
				}
			}
			return nodePath;
		} catch (Exception ex) {

		}
		return null;
	}

	public boolean treeExpand(String fieldName) {
		try {
			// Reads the expand attribute of the field's tree element; a missing attribute parses
			// as false.
			String xpath = "/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/tree/@expand";
			return Boolean.parseBoolean(evaluateXPathToString(xpath));
		} catch (Exception ex) {
			try {
				String xpath = "/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/@expand";
				return Boolean.parseBoolean(evaluateXPathToString(xpath));
			} catch (Exception ex1) {

			}
			return false;
		}
	}

	public String treeNodeId(String fieldName, String nodePath) {
		try {
			if (nodePath == null || nodePath.trim().length() == 0) {
				return null;
			} else {
				String fieldLabel = fieldLabel(fieldName);
				// The root can be written three ways: for a field labelled "Region", the values
				// "/", "Region" and "/Region" all give "0" without calling MFTree.
				if ("/".equals(nodePath) || nodePath.equals(fieldLabel) || ("/" + fieldLabel).equals(nodePath)) {
					return "0";
				}

				String key = fieldName + "#" + nodePath;
				String nodeId = treeNodeIds.get(key);
				if (nodeId == null) {
					nodeId = MFTree.treeNodeId(getTableName(), fieldName, nodePath, this);
					// A null id from MFTree is stored as well, but the null check above treats it
					// as a miss next time.
					if (isCachedData()) {
						treeNodeIds.put(key, nodeId);
					}
				}
				return nodeId;
			}
		} catch (Exception ex) {

		}
		return null;
	}

	public String treeNodeIdByNodeValue(String fieldName, String nodeValue) {
		try {
			if (nodeValue == null || nodeValue.trim().length() == 0) {
				return null;
			} else {
				String fieldLabel = fieldLabel(fieldName);
				if ("/".equals(nodeValue) || nodeValue.equals(fieldLabel) || ("/" + fieldLabel).equals(nodeValue)) {
					return "0";
				}
				// Unlike treeNodeId, this result is not cached.
				String nodeId = MFTree.treeNodeIdByNodeValue(getTableName(), fieldName, nodeValue, this);
				return nodeId;
			}
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * Turns a comma-separated list of option ids into their values, keeping a $V(...)$ wrapper.
	 * Example: "$V(1,3)$" is unwrapped to "1,3", each id is mapped to its option value, the values
	 * are joined with commas and the result is wrapped again. A "0" part becomes an empty entry.
	 */
	public String checkboxOptionString(String fieldName, String value) {
		if (value == null) {
			return null;
		}
		boolean isV = value.startsWith("$V(") && value.endsWith(")$");
		if (isV) {
			value = value.substring(3, value.length() - 2);
		}
		String[] parts = value.split(",");
		StringBuffer sb = new StringBuffer();
		for (String part : parts) {
			String option = dropdownOption(fieldName, part);
			// dropdownOption returns null only when evaluation fails; an unknown id gives "" and
			// is kept as an empty entry.
			if (option == null) {
				return null;
			}
			sb.append(option + ",");
		}
		String result = sb.toString();
		// Removes the comma appended after the last part.
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		if (isV) {
			result = "$V(" + result + ")$";
		}
		return result;
	}

	/**
	 * The reverse of checkboxOptionString, mapping option values to ids. Here any value that
	 * matches no option makes the whole result null, because dropdownOptionId returns null for it.
	 */
	public String checkboxOptionIdString(String fieldName, String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		boolean isV = value.startsWith("$V(") && value.endsWith(")$");
		if (isV) {
			value = value.substring(3, value.length() - 2);
		}
		String[] parts = value.split(",");
		StringBuffer sb = new StringBuffer();
		for (String part : parts) {
			Integer id = dropdownOptionId(fieldName, part);
			if (id == null) {
				return null;
			}
			sb.append(id + ",");
		}
		String result = sb.toString();
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		if (isV) {
			result = "$V(" + result + ")$";
		}
		return result;
	}

	/**
	 * Reads the tree coding as comma-separated groups of four, where position 0 of a group is a
	 * node id and position 2 its dash-separated chain. Returns every other node whose chain
	 * contains nodeId, each preceded by a comma. Example: "5,a,1-5,b,7,c,1-5-7,d" with nodeId "5"
	 * skips node 5 itself and returns ",7".
	 */
	public String getSubNodeString(String fieldName, String nodeId) {
		String ids = "";
		if (nodeId == null || nodeId.trim().length() == 0) {
			return ids;
		}
		String xpath = "/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/tree/coding/text()";
		String nodeCoding = evaluateXPathToString(xpath);
		// An empty or null id returns "" before this point; a field with no coding makes
		// nodeCoding null and split throws.
		String[] parts = nodeCoding.split(",");
		for (int i = 2; i < parts.length; i += 4) {
			String coding = parts[i];
			String[] cparts = coding.split("-");
			for (int j = 0; j < cparts.length; j++) {
				if (cparts[j].equals(nodeId) && !parts[i - 2].equals(nodeId)) {
					ids += "," + parts[i - 2];
					break;
				}
			}
		}
		return ids;
	}

	/**
	 * Like getSubNodeString, but keeps only nodes whose chain has nodeId second to last. With the
	 * coding "5,a,1-5,b,7,c,1-5-7,d" and nodeId "5", chain "1-5" is skipped and "1-5-7" matches,
	 * giving ",7"; chain "1-5" would match nodeId "1".
	 */
	public String getDirectSubNodeString(String fieldName, String nodeId) {
		String ids = "";
		String xpath = "/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/tree/coding/text()";
		String nodeCoding = evaluateXPathToString(xpath);
		String[] parts = nodeCoding.split(",");
		for (int i = 2; i < parts.length; i += 4) {
			String coding = parts[i];
			String[] cparts = coding.split("-");
			if (cparts.length > 1 && nodeId.equals(cparts[cparts.length - 2])) {
				ids += "," + parts[i - 2];
			}
		}
		return ids;
	}

	/**
	 * Maps an option value back to its id with Integer.decode. A blank value gives null, and so
	 * does an unmatched value, because decoding the empty string throws.
	 */
	public Integer dropdownOptionId(String fieldName, String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		Integer optionId = null;
		String xpath = "/entry/content/form/fields/field[translate(@name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='" + fieldName.toLowerCase() + "']/options/option[@value='" + value + "']/@id";
		try {
			optionId = Integer.decode(evaluateXPathToString(xpath));
		} catch (Exception ex) {
			return null;
		}
		return optionId;
	}

	/**
	 * Built once, in the order webpage2, html, attachment, image, and kept until clearTransient
	 * whether or not isCachedData is on.
	 */
	public List<String> getFileFields() {
		if (fileFieldNames == null) {
			fileFieldNames = new ArrayList<String>();
			fileFieldNames.addAll(fieldNamesByType("webpage2"));
			fileFieldNames.addAll(fieldNamesByType("html"));
			fileFieldNames.addAll(fieldNamesByType("attachment"));
			fileFieldNames.addAll(fieldNamesByType("image"));
		}
		return fileFieldNames;
	}

	/**
	 * 图片和附添加字段名
	 * 
	 * @return
	 */
	public List<String> getAttachmentFields() {
		// Built fresh on each call, with image fields first and attachment fields after them.
		List<String> fields = new ArrayList<String>();
		fields.addAll(fieldNamesByType("image"));
		fields.addAll(fieldNamesByType("attachment"));
		return fields;
	}

	public boolean isEnableTimeTrigger(String groupId) {
		try {
			// Reads the enable flag of a report group's time trigger; a missing group or attribute
			// gives false.
			return Boolean.parseBoolean(evaluateXPathToString("/entry/content/form/reports/groups/group[@id='" + groupId + "']/timeTrigger/@enable"));
		} catch (Exception ex) {

		}
		return false;
	}

	public String getReportStartTime(String groupId) {
		try {
			return evaluateXPathToString("/entry/content/form/reports/groups/group[@id='" + groupId + "']/timeTrigger/@startTime");
		} catch (Exception ex) {

		}
		return null;
	}

	public String getReportEndTime(String groupId) {
		try {
			return evaluateXPathToString("/entry/content/form/reports/groups/group[@id='" + groupId + "']/timeTrigger/@endTime");
		} catch (Exception ex) {

		}
		return null;
	}

	public String getCronString(String groupId) {
		try {
			return evaluateXPathToString("/entry/content/form/reports/groups/group[@id='" + groupId + "']/timeTrigger/@cronString");
		} catch (Exception ex) {

		}
		return null;
	}

	public String getReportGroupLabel(String groupId) {
		try {
			return evaluateXPathToString("/entry/content/form/reports/groups/group[@id='" + groupId + "']/@label");
		} catch (Exception ex) {

		}
		return null;
	}

	public String getGroupLabel(String groupId) {
		try {
			// The //groups step matches group elements under any groups element of the form, so
			// trigger and report groups are both searched.
			return evaluateXPathToString("/entry/content/form//groups/group[@id='" + groupId + "']/@label");
		} catch (Exception ex) {

		}
		return null;
	}

	public boolean isTriggerExist(String groupId, String triggerLabel) {
		try {
			// Matches any element under the form, at any depth, that has both this groupId and
			// this label.
			return evaluateXpath("/entry/content/form//*[@groupId='" + groupId + "' and @label='" + triggerLabel + "']").nodelist().getLength() > 0;
		} catch (Exception ex) {

		}
		return false;
	}

	private transient List<ReportNode> reportList;

	/**
	 * Built once and kept until clearTransient. label, enable and groupId are required; if one is
	 * missing the exception ends the loop, and the list built so far is returned and kept.
	 */
	public List<ReportNode> getReports() {
		try {
			if (reportList == null) {
				reportList = new ArrayList<ReportNode>();
				NodeList nl = evaluateXpath("/entry/content/form/reports/report").nodelist();
				for (int i = 0; i < nl.getLength(); i++) {
					Node reporter = nl.item(i);
					String label = reporter.getAttributes().getNamedItem("label").getNodeValue();
					String enable = reporter.getAttributes().getNamedItem("enable").getNodeValue();
					ReportNode rn = new ReportNode();
					rn.setLabel(label);
					rn.setEnable(enable);
					rn.setGroupId(reporter.getAttributes().getNamedItem("groupId").getNodeValue());
					reportList.add(rn);
				}
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
		return reportList;
	}

	/**
	 * 启用公式字段 个数
	 * 
	 * @return
	 */
	public int getFormulaFieldsCount() {
		// Counts fields of any type with enableFormula set to "true"; a failed count throws
		// NumberFormatException.
		String xpath = "count(/entry/content/form/fields/field[@enableFormula='true'])";
		return Integer.parseInt(evaluateXPathToString(xpath));
	}

	public List<String> getWebpage2Fields() {
		List<String> list = fieldNamesByType("webpage2");
		return list;
	}

	public List<String> getWebpage1Fields() {
		List<String> list = fieldNamesByType("webpage");
		return list;
	}
	
	@Override
	public ItemContext getContext() {
		// Creates a new item context for the "Form" directory with an empty Groovy binding on
		// every call.
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"), new Binding());
	}

	public FormProperty getFormProperty() {
		return formProperty;
	}

	public void setFormProperty(FormProperty formProperty) {
		this.formProperty = formProperty;
	}

	public boolean isSystemForm() {
		return systemForm;
	}

	public void setSystemForm(boolean systemForm) {
		this.systemForm = systemForm;
	}

	/**
	 * 等待比较的结果
	 * 
	 * @return
	 */
	public CompareResult getCompareResult() {
		return compareResult;
	}

	/**
	 * 设置要比较的结果
	 * 
	 * @param compareResult
	 */
	public void setCompareResult(CompareResult compareResult) {
		this.compareResult = compareResult;
	}

	@Override
	public String getContent() {
		// Held text takes priority; only when none is held is it read through FormPersister by
		// this form's id, and that read result is not stored here.
		if (super.getContent() == null) {
			return new FormPersister().readContent(getId());
		}
		return super.getContent();
	}

	/**
	 * Builds an independent copy: the DOM is deep-cloned and the copy gets its own new transient
	 * caches.
	 */
	public synchronized Form cloneForm() {
		Form newForm = new Form();
		// The DOM is set before setLabel below, because setLabel writes the label into the copy's
		// document.
		newForm.setDocument((Document) getDocument().cloneNode(true));
		newForm.setId(getId());
		newForm.setClassId(getClassId());
		newForm.setTableId(getTableId());
		newForm.setName(getName());
		newForm.setUpdated(getUpdated());
		newForm.setCreated(getCreated());
		newForm.setUpdatorname(getUpdatorname());
		newForm.setCreatorname(getCreatorname());
		newForm.setUpdatornum(getUpdatornum());
		newForm.setCreatornum(getCreatornum());
		newForm.setLabel(getLabel());
		newForm.setDesc(getDesc());
		newForm.setVersion(getVersion());
		newForm.setXmlSchema(getXmlSchema());
		newForm.setPublick(getPublick());
		newForm.setSpaceId(getSpaceId());
		newForm.setLock(getLock());
		newForm.setAclLevel(getAclLevel());
		newForm.setProductId(getProductId());
		//追加文本型序号
		newForm.setTextSerialAutoUpdate(isTextSerialAutoUpdate() );
		newForm.setContainsOtherSerials(isContainsOtherSerials() );
		// Copies the entries into the clone's own list, so later changes to either list do not
		// affect the other.
		newForm.getTextSerialFiels().addAll(getTextSerialFiels());
		return newForm;
	}

	public String getOldFormId() {
		return oldFormId;
	}

	public void setOldFormId(String oldFormId) {
		this.oldFormId = oldFormId;
	}

	public String getOriginalFormId() {
		return originalFormId;
	}

	public void setOriginalFormId(String originalFormId) {
		this.originalFormId = originalFormId;
	}

	/**
	 * A blank id gives an empty, unsaved Form. Otherwise the form already registered with
	 * FormTracker is reused; if there is none, one is borrowed from the pool and registered, so
	 * later loads of the same id get that instance.
	 */
	public static Form load(String formId) {
		if (formId == null || formId.trim().length() == 0) {
			return new Form();
		}
		Form form = FormTracker.getForm(formId);
		if(form != null){
			return form;
		}
		form = FormPoolFactory.borrowForm(formId);
		FormTracker.setForm(form);
		return form;
	}

	/**
	 * The first lookup for a table asks FormPersister for the form id. The mapping is stored only
	 * when the loaded form has an id, so an unknown table is looked up again on each call.
	 */
	public static Form loadByTableId(String tableId) {
		if (MAPPING.containsKey(tableId)) {
			return Form.load(MAPPING.get(tableId));
		} else {
			String formId = new FormPersister().getFormIdByTableId(tableId);
			Form form = Form.load(formId);
			if (form.getId() != null) {
				MAPPING.put(tableId, form.getId());
			}
			return form;
		}
	}
	
	/**
	 * Empties every cache map in place and nulls the lazily built lists and values, so each is
	 * rebuilt from the current DOM on its next use. The DOM itself is left alone; setContent nulls
	 * it separately.
	 */
	public void clearTransient() {
		if (dropdowns != null) {
			dropdowns.clear();
		}
		if (xpathObjects != null) {
			xpathObjects.clear();
		}
		if (xpathStringValues != null) {
			xpathStringValues.clear();
		}
		if (treeNodePaths != null) {
			treeNodePaths.clear();
		}
		if (treeNodeIds != null) {
			treeNodeIds.clear();
		}
		if (xpathListValues != null) {
			xpathListValues.clear();
		}
		if (realTableColumns != null) {
			realTableColumns.clear();
		}
		relationList = null;
		triggerList = null;
		reportList = null;
		fileFieldNames = null;
		numberOfFields = 0;
		webpageFieldName = null;
	}
}
