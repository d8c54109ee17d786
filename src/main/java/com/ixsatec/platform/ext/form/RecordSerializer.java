package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.relation.record.QueryResultRow;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemSerializer;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.util.XmlSerializer;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 记录与其XML表示之间的转换：
 * &lt;entry&gt;&lt;id/&gt;&lt;formId/&gt;&lt;created/&gt;...&lt;content type="xml"&gt;&lt;record formId="..."&gt;&lt;字段名&gt;值&lt;/字段名&gt;...&lt;/record&gt;&lt;/content&gt;&lt;/entry&gt;
 * 表单ID可以放在entry/formId或record/@formId中。下拉列表、复选框、树形字段的值可以是选项（节点）ID，
 * 也可以是选项文本（节点路径）；日期为yyyy-MM-dd，日期时间为yyyy-MM-dd HH:mm:ss。
 * 反序列化得到的记录在getUpdateFieldNames()中列出XML中出现的字段，修改记录时只修改这些字段。
 */
public class RecordSerializer implements ItemSerializer {

	private static final Pattern INTEGER = Pattern.compile("-?\\d+");

	private static final Pattern INTEGER_LIST = Pattern.compile("\\s*\\d+(\\s*,\\s*\\d+)*\\s*");

	public String serialize(Item item) {
		return toXml(record(item), false);
	}

	/**
	 * 记录的显示文本：选项、树节点显示为文本，数字按小数位数格式化
	 */
	public String transform(Item item) {
		return toXml(record(item), true);
	}

	/**
	 * 查询结果行取其主记录
	 */
	private static Record record(Item item) {
		if (item instanceof QueryResultRow) {
			return ((QueryResultRow) item).getMainRecord();
		}
		return (Record) item;
	}

	public Item deserialize(String xml) {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception ex) {
			throw new ValidationException("记录不是有效的XML：" + ex.getMessage());
		}
		Element entry = doc.getDocumentElement();
		Element recordNode = "record".equals(entry.getNodeName()) ? entry : null;
		Element content = child(entry, "content");
		if (recordNode == null && content != null) {
			recordNode = child(content, "record");
		}
		String formId = text(entry, "formId");
		if (isBlank(formId) && recordNode != null) {
			formId = recordNode.getAttribute("formId");
		}
		if (isBlank(formId) && content != null) {
			formId = content.getAttribute("formId");
		}
		if (isBlank(formId)) {
			formId = entry.getAttribute("formId");
		}
		if (isBlank(formId)) {
			throw new ValidationException("记录中缺少表单ID（formId）");
		}
		Form form = Form.load(formId.trim());
		if (form == null || form.getId() == null) {
			throw new ValidationException("记录所属的表单不存在");
		}
		Record record = new Record(form);
		String id = text(entry, "id");
		if (!isBlank(id)) {
			if (!INTEGER.matcher(id.trim()).matches()) {
				throw new ValidationException("记录ID无效：" + id);
			}
			record.setId(id.trim());
		}
		record.setCreated(toTimestamp(text(entry, "created")));
		record.setUpdated(toTimestamp(text(entry, "updated")));
		if (text(entry, "creatorname") != null) {
			record.setCreatorname(text(entry, "creatorname"));
			record.setCreatornum(text(entry, "creatornum"));
		}
		if (text(entry, "updatorname") != null) {
			record.setUpdatorname(text(entry, "updatorname"));
			record.setUpdatornum(text(entry, "updatornum"));
		}
		if (recordNode == null) {
			return record;
		}
		for (Node n = recordNode.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String fieldName = e.getNodeName();
			String fieldType = form.fieldType(fieldName);
			if (fieldType == null || fieldType.length() == 0) {
				continue;
			}
			// 按定义中的字段名（大小写）记录
			String name = form.fieldAttr(fieldName, "name");
			if (name != null && name.length() > 0) {
				fieldName = name;
			}
			if ("comment".equals(fieldType) || "embed".equals(fieldType) || "system".equals(fieldType)) {
				continue;
			}
			if ("reference".equals(fieldType) && !fieldName.equals(QueryRecordSqlBuilder.dependOn(form, fieldName))) {
				continue;
			}
			if (("attachment".equals(fieldType) || "image".equals(fieldType)) && child(e, "feed") == null
					&& e.getTextContent().trim().length() > 0) {
				// 附件由附件服务维护，只接受附件列表feed
				continue;
			}
			if ("reference".equals(fieldType) && !INTEGER.matcher(e.getTextContent().trim()).matches()
					&& e.getTextContent().trim().length() > 0) {
				// 引用字段的值是被引用记录的ID，可以放在id属性中
				String refId = e.getAttribute("id");
				if (!INTEGER.matcher(refId.trim()).matches()) {
					continue;
				}
				record.set(form.tableFieldName(fieldName), Integer.valueOf(refId.trim()));
				if (!record.getUpdateFieldNames().contains(fieldName)) {
					record.getUpdateFieldNames().add(fieldName);
				}
				continue;
			}
			Object value = toValue(form, fieldName, fieldType, e);
			record.set(form.tableFieldName(fieldName), value);
			if (!record.getUpdateFieldNames().contains(fieldName)) {
				record.getUpdateFieldNames().add(fieldName);
			}
		}
		return record;
	}

	/**
	 * 把XML中的字段值转成数据表字段的类型
	 */
	private Object toValue(Form form, String fieldName, String fieldType, Element e) {
		String value;
		if ("attachment".equals(fieldType) || "image".equals(fieldType)) {
			// 附件字段的值是附件列表feed
			Element feed = child(e, "feed");
			value = feed == null ? e.getTextContent() : XmlSerializer.serialize(feed, true);
		} else {
			value = e.getTextContent();
		}
		if (value == null) {
			return null;
		}
		String v = value.trim();
		if (v.length() == 0) {
			return null;
		}
		String label = form.fieldLabel(fieldName);
		try {
			if ("number".equals(fieldType)) {
				return new BigDecimal(v.replace(",", ""));
			} else if ("dropdown_list".equals(fieldType)) {
				if (INTEGER.matcher(v).matches()) {
					return Integer.valueOf(v);
				}
				Integer optionId = form.dropdownOptionId(fieldName, v);
				if (optionId == null) {
					throw new ValidationException("字段“" + label + "”没有选项“" + v + "”");
				}
				return optionId;
			} else if ("checkbox".equals(fieldType)) {
				String s = v;
				boolean isV = s.startsWith("$V(") && s.endsWith(")$");
				String inner = isV ? s.substring(3, s.length() - 2) : s;
				if (INTEGER_LIST.matcher(inner).matches()) {
					return CheckboxDataProcessor.normalize(s);
				}
				String ids = form.checkboxOptionIdString(fieldName, s);
				if (ids == null) {
					throw new ValidationException("字段“" + label + "”没有选项“" + v + "”");
				}
				return CheckboxDataProcessor.normalize(ids);
			} else if ("tree".equals(fieldType)) {
				if (INTEGER_LIST.matcher(v).matches()) {
					return v.replace(" ", "");
				}
				StringBuilder sb = new StringBuilder();
				for (String part : v.split(",")) {
					String nodeId = form.treeNodeIdByNodeValue(fieldName, part.trim());
					if (nodeId == null) {
						throw new ValidationException("字段“" + label + "”没有节点“" + part.trim() + "”");
					}
					sb.append(sb.length() == 0 ? "" : ",").append(nodeId);
				}
				return sb.toString();
			} else if ("date".equals(fieldType)) {
				Date d = parseDate(v);
				if (d == null) {
					throw new ValidationException("字段“" + label + "”的值“" + v + "”不是有效的日期");
				}
				return new java.sql.Date(d.getTime());
			} else if ("datetime".equals(fieldType)) {
				Date d = parseDate(v);
				if (d == null) {
					throw new ValidationException("字段“" + label + "”的值“" + v + "”不是有效的日期时间");
				}
				return new Timestamp(d.getTime());
			} else if ("reference".equals(fieldType)) {
				if (!INTEGER.matcher(v).matches()) {
					throw new ValidationException("字段“" + label + "”的值“" + v + "”不是有效的记录ID");
				}
				return Integer.valueOf(v);
			}
		} catch (NumberFormatException ex) {
			throw new ValidationException("字段“" + label + "”的值“" + v + "”不是有效的数字");
		}
		return value;
	}

	private String toXml(Record record, boolean display) {
		Form form = record.getForm();
		StringBuilder sb = new StringBuilder("<entry>");
		append(sb, "id", record.getId());
		append(sb, "formId", form.getId());
		append(sb, "title", form.getLabel());
		append(sb, "created", record.getCreatedString());
		append(sb, "updated", record.getUpdatedString());
		append(sb, "creatorname", record.getCreatorname());
		append(sb, "creatornum", record.getCreatornum());
		append(sb, "updatorname", record.getUpdatorname());
		append(sb, "updatornum", record.getUpdatornum());
		sb.append("<content type=\"xml\"><record formId=\"").append(escape(form.getId())).append("\">");
		if (record.getData() != null) {
			for (String fieldName : form.getFieldNames()) {
				String fieldType = form.fieldType(fieldName);
				if (fieldType == null || "comment".equals(fieldType) || "embed".equals(fieldType) || "system".equals(fieldType)) {
					continue;
				}
				if ("reference".equals(fieldType) && !fieldName.equals(QueryRecordSqlBuilder.dependOn(form, fieldName))) {
					continue;
				}
				Object value = null;
				try {
					value = record.getData().get(form.tableFieldName(fieldName));
				} catch (Exception ex) {
					continue;
				}
				sb.append("<").append(fieldName).append(">");
				if (value != null) {
					if (("attachment".equals(fieldType) || "image".equals(fieldType)) && !display
							&& value.toString().trim().startsWith("<feed")) {
						sb.append(value.toString().trim());
					} else {
						sb.append(escape(format(form, fieldName, fieldType, value, display)));
					}
				}
				sb.append("</").append(fieldName).append(">");
			}
		}
		sb.append("</record></content></entry>");
		return sb.toString();
	}

	/**
	 * 字段值的文本
	 */
	static String format(Form form, String fieldName, String fieldType, Object value, boolean display) {
		if (value == null) {
			return "";
		}
		if ("date".equals(fieldType) && value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if ("number".equals(fieldType)) {
			BigDecimal bd;
			try {
				bd = new BigDecimal(value.toString().trim());
			} catch (Exception ex) {
				return value.toString();
			}
			if (display) {
				try {
					int pointnum = Integer.parseInt(form.fieldAttr(fieldName, "pointnum").trim());
					return bd.setScale(pointnum, BigDecimal.ROUND_HALF_UP).toPlainString();
				} catch (Exception ex) {
				}
			}
			bd = bd.stripTrailingZeros();
			return bd.scale() < 0 ? bd.setScale(0).toPlainString() : bd.toPlainString();
		}
		if ("dropdown_list".equals(fieldType)) {
			String option = form.dropdownOption(fieldName, value);
			return option == null ? "" : option;
		}
		if (display && "checkbox".equals(fieldType)) {
			String options = form.checkboxOptionString(fieldName, value.toString());
			return options == null ? value.toString() : options;
		}
		if (display && "tree".equals(fieldType)) {
			StringBuilder sb = new StringBuilder();
			for (String nodeId : value.toString().split(",")) {
				String path = form.treeNodePath(fieldName, nodeId.trim());
				sb.append(sb.length() == 0 ? "" : ",").append(path == null ? "" : path);
			}
			return sb.toString();
		}
		if (display && ("attachment".equals(fieldType) || "image".equals(fieldType))) {
			// 显示附件的文件名
			String xml = value.toString();
			StringBuilder sb = new StringBuilder();
			int from = 0;
			int start;
			while ((start = xml.indexOf("<fileName>", from)) > -1) {
				int end = xml.indexOf("</fileName>", start);
				if (end < 0) {
					break;
				}
				sb.append(sb.length() == 0 ? "" : ",").append(xml.substring(start + 10, end));
				from = end;
			}
			return sb.toString();
		}
		return value.toString();
	}

	/**
	 * 解析日期或日期时间文本，无法解析时返回null
	 */
	static Date parseDate(String value) {
		String v = value.trim().replace('/', '-').replace('T', ' ');
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(v, pos);
			if (d != null && (pos.getIndex() == v.length() || v.charAt(pos.getIndex()) == '.')) {
				return d;
			}
		}
		return null;
	}

	private static Timestamp toTimestamp(String value) {
		if (isBlank(value)) {
			return null;
		}
		Date d = parseDate(value);
		return d == null ? null : new Timestamp(d.getTime());
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent();
	}

	private static void append(StringBuilder sb, String name, String value) {
		sb.append("<").append(name).append(">").append(escape(value)).append("</").append(name).append(">");
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
