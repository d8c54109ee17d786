package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.security.FieldAclChecker;
import com.ixsatec.platform.util.NumberFormatter;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 虚拟记录的XML表示。
 * 
 * serialize：&lt;entry&gt;&lt;id/&gt;&lt;formId/&gt;&lt;created/&gt;...&lt;content type="xml"&gt;&lt;record&gt;
 * &lt;字段名&gt;值&lt;/字段名&gt;...&lt;/record&gt;&lt;/content&gt;&lt;/entry&gt;，值为数据库中的值（日期格式化），
 * 下拉、树、复选框、引用字段另有display属性，引用字段有被引用记录的id属性，嵌入字段内含子记录的entry。
 * 
 * serializeForCustomView：&lt;record id=""&gt;&lt;_main&gt;字段显示值&lt;/_main&gt;&lt;嵌入字段名&gt;&lt;row&gt;...&lt;/row&gt;&lt;/嵌入字段名&gt;
 * &lt;附件字段名&gt;&lt;file&gt;...&lt;/file&gt;&lt;/附件字段名&gt;&lt;/record&gt;，供自定义视图（Spry数据集）和JSON使用。
 */
public class VirtualRecordSerializer {

	private static final String DATE = "yyyy-MM-dd";

	private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

	public static String serialize(VirtualRecord vr) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
		appendEntry(sb, vr, vr.getMainRecord(), true, 0);
		return sb.toString();
	}

	/**
	 * 新建记录时（公式计算后）返回给编辑界面的记录
	 */
	public static String serializeForCreate(VirtualRecord vr) {
		return serializeForEditor(vr, "create");
	}

	/**
	 * 修改记录时（公式计算后）返回给编辑界面的记录
	 */
	public static String serializeForModify(VirtualRecord vr) {
		return serializeForEditor(vr, "modify");
	}

	private static String serializeForEditor(VirtualRecord vr, String type) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
		sb.append("<result type=\"" + type + "\">");
		appendEntry(sb, vr, vr.getMainRecord(), true, 0);
		Record main = vr.getMainRecord();
		// 公式计算错误
		sb.append("<lastErrors>");
		if (main.getLastErrors() != null) {
			for (Map.Entry<String, EvalError> e : main.getLastErrors().entrySet()) {
				String info = null;
				try {
					info = e.getValue() == null ? null : e.getValue().getErrorInfo();
				} catch (Exception ex) {
				}
				sb.append("<error fieldName=\"" + escape(e.getKey()) + "\">" + escape(info) + "</error>");
			}
		}
		sb.append("</lastErrors>");
		// 引用下拉框等附带的数据
		sb.append("<fieldValues>");
		for (Map.Entry<String, String> e : main.getFieldValueList().entrySet()) {
			sb.append("<fieldValue fieldName=\"" + escape(e.getKey()) + "\">" + escape(e.getValue()) + "</fieldValue>");
		}
		sb.append("</fieldValues>");
		appendNames(sb, "notEditFieldNames", main.getNotEditFieldNames());
		appendNames(sb, "notModifyFieldNames", main.getNotModifyFieldNames());
		appendNames(sb, "clearFieldNames", main.getClearFieldNames());
		appendNames(sb, "updateFieldNames", main.getUpdateFieldNames());
		appendNames(sb, "dependUpdateFieldNames", main.getDependUpdateFieldNames());
		sb.append("</result>");
		return sb.toString();
	}

	private static void appendNames(StringBuffer sb, String element, List<String> names) {
		sb.append("<" + element + ">");
		for (String name : names) {
			sb.append("<fieldName>" + escape(name) + "</fieldName>");
		}
		sb.append("</" + element + ">");
	}

	private static void appendEntry(StringBuffer sb, VirtualRecord vr, Record record, boolean withEmbedded, int depth) {
		Form form = record.getForm();
		SimpleDateFormat dtf = new SimpleDateFormat(DATETIME);
		sb.append("<entry>");
		sb.append("<id>" + escape(record.getId()) + "</id>");
		sb.append("<formId>" + escape(form.getId()) + "</formId>");
		sb.append("<no>" + record.getNo() + "</no>");
		sb.append("<created>" + (record.getCreated() == null ? "" : dtf.format(record.getCreated())) + "</created>");
		sb.append("<updated>" + (record.getUpdated() == null ? "" : dtf.format(record.getUpdated())) + "</updated>");
		sb.append("<creatorname>" + escape(record.getCreatorname()) + "</creatorname>");
		sb.append("<creatornum>" + escape(record.getCreatornum()) + "</creatornum>");
		sb.append("<updatorname>" + escape(record.getUpdatorname()) + "</updatorname>");
		sb.append("<updatornum>" + escape(record.getUpdatornum()) + "</updatornum>");
		sb.append("<attachmentPath>" + escape(record.getAttachmentPath()) + "</attachmentPath>");
		if (record.getAction() != null) {
			sb.append("<action>" + escape(record.getAction()) + "</action>");
		}
		sb.append("<content type=\"xml\"><record>");
		FieldAclChecker acl = aclChecker(form);
		for (String fieldName : form.getFieldNames()) {
			if (TableConstants.isSystemField(fieldName) || !canQuery(acl, fieldName)) {
				continue;
			}
			String fieldType = form.fieldType(fieldName);
			if ("comment".equals(fieldType)) {
				continue;
			}
			if ("embed".equals(fieldType)) {
				if (!withEmbedded || vr == null) {
					continue;
				}
				sb.append("<" + fieldName + " formId=\"" + escape(form.fieldAttr(fieldName, "sourceFormId")) + "\">");
				List<Record> children = vr.getEmbeddedRecords().get(fieldName);
				if (children != null && depth < 3) {
					int no = 1;
					for (Record child : children) {
						child.setNo(no++);
						VirtualRecord cvr = new VirtualRecord();
						cvr.setMainRecord(child);
						VirtualRecordOperator.loadReferencedRecords(cvr, child.getForm(), child, true);
						appendEntry(sb, cvr, child, false, depth + 1);
					}
				}
				sb.append("</" + fieldName + ">");
				continue;
			}
			if ("reference".equals(fieldType)) {
				String dependOn = QueryRecordSqlBuilder.dependOn(form, fieldName);
				Record srecord = vr == null ? null : vr.getReferencedRecords().get(dependOn);
				Object refId = record.getData() == null ? null : record.getData().get(form.tableFieldName(dependOn));
				sb.append("<" + fieldName + " id=\"" + (refId == null ? "" : escape(refId.toString())) + "\" formId=\""
						+ escape(form.fieldAttr(fieldName, "sourceFormId")) + "\"");
				if (srecord != null) {
					String sfieldName = form.fieldAttr(fieldName, "sourceFieldName");
					Object value = sourceValue(srecord, sfieldName);
					sb.append(" display=\"" + escape(displayValue(srecord.getForm(), sfieldName, value, false)) + "\">");
					sb.append(escape(rawValue(srecord.getForm(), sfieldName, value)));
				} else {
					sb.append(" display=\"\">");
				}
				sb.append("</" + fieldName + ">");
				continue;
			}
			Object value = record.getData() == null ? null : record.getData().get(form.tableFieldName(fieldName));
			sb.append("<" + fieldName);
			if ("dropdown_list".equals(fieldType) || "tree".equals(fieldType) || "checkbox".equals(fieldType)) {
				sb.append(" display=\"" + escape(displayValue(form, fieldName, value, false)) + "\"");
			}
			sb.append(">");
			sb.append(escape(rawValue(form, fieldName, value)));
			sb.append("</" + fieldName + ">");
		}
		sb.append("</record></content>");
		sb.append("</entry>");
	}

	/**
	 * 自定义视图（模板）使用的记录XML
	 * 
	 * @param paging
	 *            嵌入字段是否按自定义分页输出
	 * @param pageNo
	 *            页号（从1开始）
	 * @param totalPages
	 *            总页数
	 * @param forTemplate
	 *            供HTML模板使用（多行文本换行转为&lt;br/&gt;）
	 * @param withHtml
	 *            html字段输出其内容而不是文件名
	 */
	public static String serializeForCustomView(VirtualRecord vr, boolean paging, int pageNo, int totalPages, boolean forTemplate, boolean withHtml) {
		Record main = vr.getMainRecord();
		Form form = main.getForm();
		StringBuffer sb = new StringBuffer();
		sb.append("<record id=\"" + escape(main.getId()) + "\" formId=\"" + escape(form.getId()) + "\" no=\"" + main.getNo() + "\">");
		sb.append("<_main>");
		appendRow(sb, vr, main, main.getNo(), forTemplate, withHtml);
		sb.append("</_main>");
		FieldAclChecker acl = aclChecker(form);
		List<String> customPaging = form.getCustomPagingEmbedFieldNames();
		for (String fieldName : form.getFieldNames()) {
			if (!canQuery(acl, fieldName)) {
				continue;
			}
			String fieldType = form.fieldType(fieldName);
			if ("embed".equals(fieldType)) {
				List<Record> children = vr.getEmbeddedRecords().get(fieldName);
				if (children == null) {
					children = new ArrayList<Record>();
				}
				int from = 0;
				int to = children.size();
				if (paging && pageNo > 0 && customPaging.contains(fieldName)) {
					int first = form.getCustomFirstPageSize(fieldName);
					int other = form.getCustomOtherPageSize(fieldName);
					int last = form.getCustomLastPageSize(fieldName);
					from = pageNo == 1 ? 0 : first + (pageNo - 2) * other;
					int size = pageNo == 1 ? first : (totalPages > 0 && pageNo >= totalPages ? last : other);
					to = Math.min(children.size(), from + size);
					from = Math.min(from, children.size());
				}
				sb.append("<" + fieldName + ">");
				for (int i = from; i < to; i++) {
					Record child = children.get(i);
					VirtualRecord cvr = new VirtualRecord();
					cvr.setMainRecord(child);
					VirtualRecordOperator.loadReferencedRecords(cvr, child.getForm(), child, true);
					sb.append("<row>");
					appendRow(sb, cvr, child, i + 1, forTemplate, withHtml);
					sb.append("</row>");
				}
				sb.append("</" + fieldName + ">");
			} else if ("attachment".equals(fieldType) || "image".equals(fieldType)
					|| ("reference".equals(fieldType) && ("attachment".equals(form.fieldAttr(fieldName, "sourceFieldType")) || "image".equals(form
							.fieldAttr(fieldName, "sourceFieldType"))))) {
				Record owner = main;
				String ownerField = fieldName;
				if ("reference".equals(fieldType)) {
					owner = vr.getReferencedRecords().get(QueryRecordSqlBuilder.dependOn(form, fieldName));
					ownerField = form.fieldAttr(fieldName, "sourceFieldName");
				}
				sb.append("<" + fieldName + ">");
				if (owner != null) {
					int no = 1;
					for (String[] file : attachments(owner, ownerField)) {
						sb.append("<file>");
						sb.append("<no>" + no++ + "</no>");
						sb.append("<id>" + escape(file[0]) + "</id>");
						sb.append("<fileName>" + escape(file[1]) + "</fileName>");
						sb.append("<fileSize>" + escape(file[2]) + "</fileSize>");
						sb.append("<mime>" + escape(file[3]) + "</mime>");
						sb.append("<url>" + escape(attachmentUrl(owner, ownerField, file[0])) + "</url>");
						sb.append("</file>");
					}
				}
				sb.append("</" + fieldName + ">");
			}
		}
		if (paging) {
			sb.append("<paging><pageNo>" + pageNo + "</pageNo><totalPages>" + totalPages + "</totalPages></paging>");
		}
		sb.append("</record>");
		return sb.toString();
	}

	private static void appendRow(StringBuffer sb, VirtualRecord vr, Record record, int no, boolean forTemplate, boolean withHtml) {
		Form form = record.getForm();
		SimpleDateFormat dtf = new SimpleDateFormat(DATETIME);
		sb.append("<id>" + escape(record.getId()) + "</id>");
		sb.append("<no>" + no + "</no>");
		sb.append("<created>" + (record.getCreated() == null ? "" : dtf.format(record.getCreated())) + "</created>");
		sb.append("<updated>" + (record.getUpdated() == null ? "" : dtf.format(record.getUpdated())) + "</updated>");
		sb.append("<creatorname>" + escape(record.getCreatorname()) + "</creatorname>");
		sb.append("<creatornum>" + escape(record.getCreatornum()) + "</creatornum>");
		sb.append("<updatorname>" + escape(record.getUpdatorname()) + "</updatorname>");
		sb.append("<updatornum>" + escape(record.getUpdatornum()) + "</updatornum>");
		FieldAclChecker acl = aclChecker(form);
		for (String fieldName : form.getFieldNames()) {
			if (TableConstants.isSystemField(fieldName)) {
				continue;
			}
			String fieldType = form.fieldType(fieldName);
			if ("embed".equals(fieldType) || "comment".equals(fieldType)) {
				continue;
			}
			if (!canQuery(acl, fieldName)) {
				sb.append("<" + fieldName + "></" + fieldName + ">");
				continue;
			}
			String text;
			Form owner = form;
			String ownerField = fieldName;
			String ownerType = fieldType;
			Record ownerRecord = record;
			if ("reference".equals(fieldType)) {
				String dependOn = QueryRecordSqlBuilder.dependOn(form, fieldName);
				ownerRecord = vr == null ? null : vr.getReferencedRecords().get(dependOn);
				if (fieldName.equals(dependOn)) {
					Object refId = record.getData() == null ? null : record.getData().get(form.tableFieldName(dependOn));
					sb.append("<" + fieldName + "_ID>" + (refId == null ? "" : escape(refId.toString())) + "</" + fieldName + "_ID>");
				}
				if (ownerRecord == null) {
					sb.append("<" + fieldName + "></" + fieldName + ">");
					continue;
				}
				owner = ownerRecord.getForm();
				ownerField = form.fieldAttr(fieldName, "sourceFieldName");
				ownerType = owner.fieldType(ownerField);
			}
			Object value = sourceValue(ownerRecord, ownerField);
			if ("html".equals(ownerType) && withHtml) {
				try {
					text = ownerRecord.getAttachmentContent(ownerField);
				} catch (Exception ex) {
					text = null;
				}
				sb.append("<" + fieldName + ">" + escape(text) + "</" + fieldName + ">");
				continue;
			}
			if ("attachment".equals(ownerType) || "image".equals(ownerType)) {
				// 附件列表另行输出，这里给出文件名
				StringBuffer names = new StringBuffer();
				for (String[] file : attachments(ownerRecord, ownerField)) {
					names.append(names.length() == 0 ? "" : ",").append(file[1]);
				}
				text = names.toString();
			} else {
				text = displayValue(owner, ownerField, value, forTemplate);
			}
			if (forTemplate && "multiline_text".equals(ownerType)) {
				text = escape(text).replace("\r\n", "\n").replace("\n", "&lt;br/&gt;");
				sb.append("<" + fieldName + ">" + text + "</" + fieldName + ">");
				continue;
			}
			sb.append("<" + fieldName + ">" + escape(text) + "</" + fieldName + ">");
		}
	}

	/**
	 * 部分附件（分页）：&lt;feed&gt;&lt;totalCount/&gt;&lt;entry&gt;...&lt;/entry&gt;&lt;/feed&gt;
	 */
	public static String serializePartAttachments(VirtualRecord vr, String fieldName, int start, int limit) {
		Record main = vr.getMainRecord();
		Form form = main.getForm();
		Record owner = main;
		String ownerField = fieldName;
		if ("reference".equals(form.fieldType(fieldName))) {
			owner = vr.getReferencedRecords().get(QueryRecordSqlBuilder.dependOn(form, fieldName));
			ownerField = form.fieldAttr(fieldName, "sourceFieldName");
		}
		List<String[]> files = owner == null ? new ArrayList<String[]>() : attachments(owner, ownerField);
		StringBuffer sb = new StringBuffer();
		sb.append("<feed>");
		sb.append("<totalCount>" + files.size() + "</totalCount>");
		if (start < 0) {
			start = 0;
		}
		int end = limit < 0 ? files.size() : Math.min(files.size(), start + limit);
		for (int i = start; i < end; i++) {
			String[] file = files.get(i);
			sb.append("<entry>");
			sb.append("<id>" + escape(file[0]) + "</id>");
			sb.append("<content><attachment>");
			sb.append("<fileName>" + escape(file[1]) + "</fileName>");
			sb.append("<fileSize>" + escape(file[2]) + "</fileSize>");
			sb.append("<mime>" + escape(file[3]) + "</mime>");
			sb.append("<url>" + escape(attachmentUrl(owner, ownerField, file[0])) + "</url>");
			sb.append("</attachment></content>");
			sb.append("</entry>");
		}
		sb.append("</feed>");
		return sb.toString();
	}

	/**
	 * 附件字段中的附件：{id, 文件名, 大小, mime}
	 */
	public static List<String[]> attachments(Record record, String fieldName) {
		List<String[]> list = new ArrayList<String[]>();
		Object xml = record.getData() == null ? null : record.getData().get(record.getForm().tableFieldName(fieldName));
		if (xml == null || xml.toString().trim().length() == 0 || xml.toString().trim().charAt(0) != '<') {
			return list;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));
			NodeList entries = doc.getElementsByTagName("entry");
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				list.add(new String[] { childText(entry, "id"), childText(entry, "fileName"), childText(entry, "fileSize"), childText(entry, "mime") });
			}
		} catch (Exception ex) {
		}
		return list;
	}

	private static String childText(Element e, String name) {
		NodeList nl = e.getElementsByTagName(name);
		if (nl.getLength() == 0) {
			return "";
		}
		Node n = nl.item(0);
		return n.getTextContent() == null ? "" : n.getTextContent().trim();
	}

	private static String attachmentUrl(Record record, String fieldName, String attachmentId) {
		Form form = record.getForm();
		return "/magicflu/service/s/" + form.getSpaceId() + "/forms/" + form.getId() + "/records/" + record.getId() + "/" + fieldName
				+ "/attachments/download/" + attachmentId;
	}

	private static Object sourceValue(Record record, String fieldName) {
		if (record == null || record.getData() == null || fieldName == null) {
			return null;
		}
		try {
			return record.getData().get(record.getForm().tableFieldName(fieldName));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 数据库值的文本形式（日期格式化，数字去掉科学计数法）
	 */
	public static String rawValue(Form form, String fieldName, Object value) {
		if (value == null) {
			return "";
		}
		String fieldType = form.fieldType(fieldName);
		if (value instanceof Date) {
			if ("date".equals(fieldType)) {
				return new SimpleDateFormat(DATE).format((Date) value);
			}
			return new SimpleDateFormat(DATETIME).format((Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/**
	 * 字段的显示值：下拉框、复选框显示选项文本，树显示节点路径，数字按小数位数格式化
	 */
	public static String displayValue(Form form, String fieldName, Object value, boolean forTemplate) {
		if (value == null) {
			return "";
		}
		String fieldType = form.fieldType(fieldName);
		try {
			if ("dropdown_list".equals(fieldType)) {
				String option = form.dropdownOption(fieldName, value);
				return option == null ? "" : option;
			} else if ("checkbox".equals(fieldType)) {
				String text = form.checkboxOptionString(fieldName, value.toString());
				return text == null ? value.toString() : text;
			} else if ("tree".equals(fieldType)) {
				String path = form.treeNodePath(fieldName, value.toString());
				return path == null ? "" : path;
			} else if ("number".equals(fieldType)) {
				String pointnum = form.fieldAttr(fieldName, "pointnum");
				double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
				if (pointnum != null && pointnum.matches("\\d+")) {
					return NumberFormatter.formatNumber(d, Integer.parseInt(pointnum));
				}
				return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
			}
		} catch (Exception ex) {
			return value.toString();
		}
		return rawValue(form, fieldName, value);
	}

	private static FieldAclChecker aclChecker(Form form) {
		try {
			return form.getFieldAclChecker();
		} catch (Exception ex) {
			return null;
		}
	}

	private static boolean canQuery(FieldAclChecker acl, String fieldName) {
		try {
			return acl == null || acl.canQuery(fieldName);
		} catch (Exception ex) {
			return true;
		}
	}

	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				// XML中不允许的控制字符
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
					continue;
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
