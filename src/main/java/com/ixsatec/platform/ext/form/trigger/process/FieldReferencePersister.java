package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.report.ReporterBuilder;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * 回写公式、报表公式引用的字段（表 triggerfieldref：formid、fieldname 被引用的字段，triggerformid、triggerlabel 引用它的公式）。
 * 表单保存时由 persist 重建该表单的公式的引用；删除字段或表单之前用 fieldReferenceInfo、formReferenceInfo 提示
 */
public class FieldReferencePersister {

	private static final Pattern NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.]*");

	/**
	 * 重建表单中公式的字段引用
	 */
	public static void persist(Form form) {
		try {
			Connection con = TransactionContext.getConnection();
			delete(con, "DELETE FROM triggerfieldref WHERE triggerformid=?", form.getId());
			PreparedStatement ps = con.prepareStatement("INSERT INTO triggerfieldref (formid, fieldname, triggerformid, triggerlabel) VALUES (?,?,?,?)");
			for (Node tn : TriggerBuilder.triggerNodes(form)) {
				for (String ref : triggerReferences(form, tn)) {
					insert(ps, ref, form.getId(), XmlNodes.attr(tn, "label"));
				}
			}
			for (Node rn : ReporterBuilder.reportNodes(form)) {
				for (String ref : reportReferences(form, rn)) {
					insert(ps, ref, form.getId(), XmlNodes.attr(rn, "label"));
				}
			}
			ps.close();
		} catch (Exception ex) {
			throw new RuntimeException("保存公式的字段引用时出现异常", ex);
		}
	}

	/**
	 * 删除表单时去掉它的引用
	 */
	public static void remove(String formId) {
		try {
			Connection con = TransactionContext.getConnection();
			delete(con, "DELETE FROM triggerfieldref WHERE triggerformid=?", formId);
			delete(con, "DELETE FROM triggerfieldref WHERE formid=?", formId);
		} catch (Exception ex) {
			throw new RuntimeException("删除公式的字段引用时出现异常", ex);
		}
	}

	/**
	 * 引用字段的公式，没有时为空串
	 */
	public static String fieldReferenceInfo(String formId, String fieldName) {
		return info("SELECT DISTINCT triggerformid, triggerlabel FROM triggerfieldref WHERE formid=? AND fieldname=?", formId, fieldName, "引用了该字段");
	}

	/**
	 * 其他表单中引用本表单字段的公式，没有时为空串
	 */
	public static String formReferenceInfo(String formId) {
		return info("SELECT DISTINCT triggerformid, triggerlabel FROM triggerfieldref WHERE formid=? AND triggerformid<>?", formId, formId, "引用了该表单的字段");
	}

	static String info(String sql, String p1, String p2, String suffix) {
		StringBuffer sb = new StringBuffer();
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql);
			ps.setString(1, p1);
			ps.setString(2, p2);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(describe(rs.getString(1), rs.getString(2))).append(suffix);
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new RuntimeException("查询公式引用时出现异常", ex);
		}
		return sb.toString();
	}

	/**
	 * “表单“X”的回写公式“Y””或“报表公式”
	 */
	static String describe(String formId, String label) {
		String formLabel = formId;
		String kind = "回写公式";
		try {
			Form form = Form.load(formId);
			if (form != null && form.getId() != null) {
				formLabel = form.getLabel();
				if (TriggerBuilder.findTriggerNode(form, null, label) == null && ReporterBuilder.findReportNode(form, null, label) != null) {
					kind = "报表公式";
				}
			}
		} catch (Exception ex) {
		}
		return "表单“" + formLabel + "”的" + kind + "“" + label + "”";
	}

	static void delete(Connection con, String sql, String formId) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, formId);
		ps.executeUpdate();
		ps.close();
	}

	private static void insert(PreparedStatement ps, String ref, String triggerFormId, String label) throws Exception {
		int index = ref.indexOf('|');
		ps.setString(1, ref.substring(0, index));
		ps.setString(2, ref.substring(index + 1));
		ps.setString(3, triggerFormId);
		ps.setString(4, label);
		ps.executeUpdate();
	}

	/**
	 * 回写公式引用的字段 "表单id|字段名"
	 */
	static Set<String> triggerReferences(Form form, Node tn) {
		Set<String> refs = new LinkedHashSet<String>();
		List<String> texts = formulaTexts(tn);
		addFormulaRefs(refs, form, "", texts);
		addFormulaRefs(refs, form, ValueConverter.PRE, texts);
		for (Node a : XmlNodes.children(XmlNodes.child(tn, "context"), "assignment")) {
			refs.add(form.getId() + "|" + XmlNodes.attr(a, "fieldName").trim());
		}
		Node source = XmlNodes.child(tn, "source");
		Form sform = FormulaNames.load(form, XmlNodes.attr(source, "formId"));
		if (sform != null) {
			addFilterRefs(refs, sform, source);
			for (Node f : XmlNodes.children(XmlNodes.child(source, "fields"), "field")) {
				refs.add(sform.getId() + "|" + XmlNodes.attr(f, "name").trim());
			}
			addFormulaRefs(refs, sform, ValueConverter.SOURCE, texts);
		}
		Node target = XmlNodes.child(tn, "target");
		if (target != null) {
			String formId = XmlNodes.attr(target, "formId").trim();
			Form tform = formId.length() == 0 ? form : FormulaNames.load(form, formId);
			if (tform != null) {
				addFilterRefs(refs, tform, target);
				for (Node a : XmlNodes.children(target, "assignment")) {
					refs.add(tform.getId() + "|" + XmlNodes.attr(a, "fieldName").trim());
				}
				addFormulaRefs(refs, tform, ValueConverter.TARGET, texts);
			}
		}
		Node csource = XmlNodes.child(XmlNodes.child(tn, "condition"), "source");
		Form cform = FormulaNames.load(form, XmlNodes.attr(csource, "formId"));
		if (cform != null) {
			addFilterRefs(refs, cform, csource);
			addFormulaRefs(refs, cform, ValueConverter.CONDITION, texts);
		}
		return clean(refs);
	}

	/**
	 * 报表公式引用的字段
	 */
	static Set<String> reportReferences(Form form, Node rn) {
		Set<String> refs = new LinkedHashSet<String>();
		List<String> texts = formulaTexts(rn);
		addFormulaRefs(refs, form, "", texts);
		addFormulaRefs(refs, form, ValueConverter.TARGET, texts);
		Node target = XmlNodes.child(rn, "target");
		addFilterRefs(refs, form, target);
		for (Node a : XmlNodes.children(target, "assignment")) {
			refs.add(form.getId() + "|" + XmlNodes.attr(a, "fieldName").trim());
		}
		Node source = XmlNodes.child(rn, "source");
		Form sform = FormulaNames.load(form, XmlNodes.attr(source, "formId"));
		if (sform != null) {
			addFilterRefs(refs, sform, source);
			for (Node f : XmlNodes.children(XmlNodes.child(source, "fields"), "field")) {
				refs.add(sform.getId() + "|" + XmlNodes.attr(f, "name").trim());
			}
			addFormulaRefs(refs, sform, ValueConverter.SOURCE, texts);
		}
		return clean(refs);
	}

	private static Set<String> clean(Set<String> refs) {
		Set<String> set = new LinkedHashSet<String>();
		for (String r : refs) {
			if (!r.endsWith("|") && !r.startsWith("null|")) {
				set.add(r);
			}
		}
		return set;
	}

	private static void addFilterRefs(Set<String> refs, Form form, Node parent) {
		for (Node item : XmlNodes.children(XmlNodes.child(parent, "filter"), "item")) {
			String fn = XmlNodes.attr(item, "fieldName").trim();
			if (fn.length() > 0) {
				refs.add(form.getId() + "|" + fn);
			}
		}
	}

	private static void addFormulaRefs(Set<String> refs, Form form, String prefix, List<String> texts) {
		for (String text : texts) {
			Matcher m = NAME.matcher(text.replaceAll("\"[^\"]*\"", "\"\""));
			while (m.find()) {
				String name = m.group();
				if (!name.startsWith(prefix)) {
					continue;
				}
				String label = name.substring(prefix.length());
				if (prefix.length() == 0 && label.indexOf('.') >= 0) {
					continue;
				}
				String fn = ValueConverter.fieldNameByLabel(form, label);
				if (fn != null) {
					refs.add(form.getId() + "|" + fn);
				}
			}
		}
	}

	/**
	 * 定义中全部只含文字的元素的文字（公式）
	 */
	static List<String> formulaTexts(Node node) {
		List<String> list = new ArrayList<String>();
		for (Node n : XmlNodes.children(node, null)) {
			if (XmlNodes.children(n, null).isEmpty()) {
				String text = XmlNodes.text(n);
				if (text.length() > 0) {
					list.add(text);
				}
			} else {
				list.addAll(formulaTexts(n));
			}
		}
		return list;
	}
}
