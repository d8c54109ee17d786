package com.ixsatec.platform.ext.form.depend;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.relation.VirtualForm;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 字段之间的依赖：公式字段依赖其公式中引用的字段，引用字段依赖其所依附的主引用字段
 */
public class DependFieldsFinder {

	/**
	 * 记录所依赖的数据（被引用的记录）在记录保存之后是否有过修改
	 */
	public static boolean isDependChanged(Record record) {
		if (record == null || record.getData() == null) {
			return false;
		}
		Form form = record.getForm();
		Date updated = record.getUpdated();
		if (updated == null) {
			return false;
		}
		Set<String> checked = new LinkedHashSet<String>();
		for (String fieldName : form.getReferenceFieldNames()) {
			String dependOn = QueryRecordSqlBuilder.dependOn(form, fieldName);
			if (!checked.add(dependOn)) {
				continue;
			}
			Object rid = record.getData().get(form.tableFieldName(dependOn));
			if (rid == null || rid.toString().trim().length() == 0) {
				continue;
			}
			try {
				Form sform = Form.load(form.fieldAttr(dependOn, "sourceFormId"));
				if (sform == null || sform.getId() == null) {
					continue;
				}
				Record srecord = new Record(sform);
				srecord.setId(rid instanceof Number ? String.valueOf(((Number) rid).longValue()) : rid.toString().trim());
				srecord = (Record) srecord.getContext().load(srecord);
				if (srecord != null && srecord.getUpdated() != null && srecord.getUpdated().after(updated)) {
					return true;
				}
			} catch (Exception ex) {
			}
		}
		return false;
	}

	/**
	 * 字段（直接或间接）依赖的字段
	 */
	public static String findDependFields(VirtualForm vform, String fieldName) {
		Form form = vform.getMainForm();
		List<String> result = new ArrayList<String>();
		collectDependFields(form, fieldName, result, new LinkedHashSet<String>());
		result.remove(fieldName);
		return toXml(form, fieldName, result);
	}

	/**
	 * （直接或间接）依赖该字段的字段
	 */
	public static String findDependers(VirtualForm vform, String fieldName) {
		Form form = vform.getMainForm();
		List<String> result = new ArrayList<String>();
		collectDependers(form, fieldName, result);
		result.remove(fieldName);
		return toXml(form, fieldName, result);
	}

	private static void collectDependFields(Form form, String fieldName, List<String> result, Set<String> visiting) {
		if (!visiting.add(fieldName)) {
			return;
		}
		for (String name : directDependFields(form, fieldName)) {
			collectDependFields(form, name, result, visiting);
			if (!result.contains(name)) {
				result.add(name);
			}
		}
	}

	private static void collectDependers(Form form, String fieldName, List<String> result) {
		for (String name : form.getFieldNames()) {
			if (name.equals(fieldName) || result.contains(name)) {
				continue;
			}
			if (directDependFields(form, name).contains(fieldName)) {
				result.add(name);
				collectDependers(form, name, result);
			}
		}
	}

	/**
	 * 字段直接依赖的字段
	 */
	private static List<String> directDependFields(Form form, String fieldName) {
		List<String> list = new ArrayList<String>();
		String fieldType = form.fieldType(fieldName);
		if ("reference".equals(fieldType)) {
			String dependOn = QueryRecordSqlBuilder.dependOn(form, fieldName);
			if (!dependOn.equals(fieldName)) {
				list.add(dependOn);
			}
		}
		if ("true".equals(form.fieldAttr(fieldName, "enableFormula"))) {
			String formula = formula(form, fieldName);
			if (formula != null && formula.length() > 0) {
				for (String name : form.getFieldNames()) {
					if (name.equals(fieldName)) {
						continue;
					}
					String label = form.fieldLabel(name);
					if (label != null && label.length() > 0 && containsLabel(formula, label)) {
						list.add(name);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 字段的公式：formula子元素、formula属性或字段节点的文本
	 */
	private static String formula(Form form, String fieldName) {
		Node node = form.selectSingleNode("/entry/content/form/fields/field[@name='" + fieldName + "']");
		if (!(node instanceof Element)) {
			return null;
		}
		Element field = (Element) node;
		for (Node n = field.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "formula".equals(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		if (field.getAttribute("formula").length() > 0) {
			return field.getAttribute("formula");
		}
		StringBuffer sb = new StringBuffer();
		for (Node n = field.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	/**
	 * 公式中是否作为名字出现了字段标签（前后不是名字中的字符）
	 */
	private static boolean containsLabel(String formula, String label) {
		int from = 0;
		int index;
		while ((index = formula.indexOf(label, from)) > -1) {
			boolean before = index == 0 || !isNameChar(formula.charAt(index - 1));
			int end = index + label.length();
			boolean after = end >= formula.length() || !isNameChar(formula.charAt(end));
			if (before && after) {
				return true;
			}
			from = index + 1;
		}
		return false;
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.';
	}

	private static String toXml(Form form, String fieldName, List<String> fields) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
		sb.append("<feed fieldName=\"" + VirtualRecordSerializer.escape(fieldName) + "\">");
		sb.append("<totalCount>" + fields.size() + "</totalCount>");
		for (String name : fields) {
			sb.append("<entry>");
			sb.append("<fieldName>" + VirtualRecordSerializer.escape(name) + "</fieldName>");
			sb.append("<fieldLabel>" + VirtualRecordSerializer.escape(form.fieldLabel(name)) + "</fieldLabel>");
			sb.append("<fieldType>" + VirtualRecordSerializer.escape(form.fieldType(name)) + "</fieldType>");
			sb.append("</entry>");
		}
		sb.append("</feed>");
		return sb.toString();
	}
}
