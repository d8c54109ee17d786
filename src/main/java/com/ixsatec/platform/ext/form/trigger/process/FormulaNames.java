package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.SystemMacros;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook;
import com.ixsatec.platform.ext.form.trigger.context.StepFormulas;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * 检查公式中引用的名字（字段、变量）是否存在
 */
public class FormulaNames {

	private static final Pattern NAME = Pattern.compile("(?<![\\p{L}\\p{N}_.\\\\$])[\\p{L}_\\\\][\\p{L}\\p{N}_.?\\\\]*");

	private static final Pattern CELL = Pattern.compile("[A-Za-z]{1,3}\\d+");

	/**
	 * 回写公式中可以引用的名字
	 */
	public static Set<String> forTrigger(Form form, Node tn) {
		Set<String> names = new LinkedHashSet<String>();
		addForm(names, "", form);
		addForm(names, ValueConverter.PRE, form);
		addForm(names, ValueConverter.SOURCE, load(form, XmlNodes.attr(XmlNodes.child(tn, "source"), "formId")));
		String targetFormId = XmlNodes.attr(XmlNodes.child(tn, "target"), "formId");
		addForm(names, ValueConverter.TARGET, targetFormId.trim().length() == 0 ? form : load(form, targetFormId));
		Form cform = load(form, XmlNodes.attr(XmlNodes.child(XmlNodes.child(tn, "condition"), "source"), "formId"));
		if (cform != null) {
			addForm(names, ValueConverter.CONDITION, cform);
			names.add(ValueConverter.CONDITION + ValueConverter.COUNT);
		}
		addVariables(names, form, XmlNodes.child(tn, "steps"));
		return names;
	}

	/**
	 * 报表公式中可以引用的名字
	 */
	public static Set<String> forReport(Form form, Node rn) {
		Set<String> names = new LinkedHashSet<String>();
		addForm(names, "", form);
		addForm(names, ValueConverter.TARGET, form);
		addForm(names, ValueConverter.SOURCE, load(form, XmlNodes.attr(XmlNodes.child(rn, "source"), "formId")));
		addVariables(names, form, XmlNodes.child(rn, "steps"));
		return names;
	}

	static void addForm(Set<String> names, String prefix, Form form) {
		if (form == null) {
			return;
		}
		for (String fn : ValueConverter.fieldNames(form)) {
			names.add(prefix + ValueConverter.label(form, fn));
		}
	}

	static void addVariables(Set<String> names, Form form, Node stepsNode) {
		FormulaBook book = new FormulaBook("0");
		new StepFormulas(book, stepsNode, form.getSpaceId());
		names.addAll(book.getNames());
	}

	static Form load(Form form, String formId) {
		if (formId == null || formId.trim().length() == 0) {
			return null;
		}
		if (formId.equals(form.getId())) {
			return form;
		}
		try {
			Form f = Form.load(formId);
			return f == null || f.getId() == null ? null : f;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 公式中不存在的名字，返回提示，都存在时为空串
	 */
	public static String unknown(String formula, Set<String> names) {
		if (formula == null || formula.trim().length() == 0) {
			return "";
		}
		String text = FormulaBook.stripStrings(formula);
		List<String> unknowns = new ArrayList<String>();
		Matcher m = NAME.matcher(text);
		while (m.find()) {
			String name = m.group();
			int next = m.end();
			while (next < text.length() && Character.isWhitespace(text.charAt(next))) {
				next++;
			}
			if (next < text.length() && text.charAt(next) == '(') {
				continue;
			}
			if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name) || CELL.matcher(name).matches()) {
				continue;
			}
			if (names.contains(name) || SystemMacros.isValid(name) || SystemMacros.isEngValid(name)) {
				continue;
			}
			if (!unknowns.contains(name)) {
				unknowns.add(name);
			}
		}
		if (unknowns.isEmpty()) {
			return "";
		}
		StringBuffer sb = new StringBuffer("公式中的");
		for (int i = 0; i < unknowns.size(); i++) {
			sb.append(i > 0 ? "、" : "").append("“").append(unknowns.get(i)).append("”");
		}
		sb.append("不存在");
		return sb.toString();
	}

	/**
	 * 字段是否属于表单（含系统字段）
	 */
	public static boolean hasField(Form form, String fieldName) {
		if (form == null || fieldName == null) {
			return false;
		}
		for (String fn : ValueConverter.fieldNames(form)) {
			if (fn.equalsIgnoreCase(fieldName)) {
				return true;
			}
		}
		return false;
	}
}
