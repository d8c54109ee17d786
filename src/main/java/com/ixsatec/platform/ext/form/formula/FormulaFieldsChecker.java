package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 计算前对字段公式的检查：公式不能为空、不能引用字段自身、公式字段之间不能循环引用
 * 返回空串表示通过，否则返回中文的出错信息（公式本身的语法错误由 FormulaEval 报告）
 */
public class FormulaFieldsChecker {

	public static String check(Form form, String fieldName) {
		if (fieldName == null || fieldName.length() == 0) {
			return "字段不存在";
		}
		String label = form.fieldLabel(fieldName);
		if (label == null || label.length() == 0) {
			return "字段不存在";
		}
		String formula = FormulaEval.normalizeFormula(FormulaEval.formulaText(form, fieldName));
		if (formula == null || formula.length() == 0) {
			return "公式不能为空";
		}
		String fieldType = form.fieldType(fieldName);
		if ("comment".equals(fieldType) || "embed".equals(fieldType) || "system".equals(fieldType)) {
			return "该类型的字段不能设置公式";
		}
		if (!FormulaEval.isValidName(label)) {
			// 字段标签不能作为公式中的名称时，其他公式无法引用该字段，但不影响本身的计算
		}
		FormulaEval fe = new FormulaEval(form);
		List<String> refs;
		try {
			refs = fe.referencedFields(formula);
		} catch (Exception ex) {
			// 语法错误由公式计算对象报告
			return "";
		}
		if (refs.contains(fieldName)) {
			return "公式不能引用字段自身“" + label + "”";
		}
		for (String ref : refs) {
			String refType = form.fieldType(ref);
			if ("comment".equals(refType) || "embed".equals(refType)) {
				return "公式不能引用字段“" + form.fieldLabel(ref) + "”";
			}
		}
		// 循环引用
		Map<String, List<String>> graph = new HashMap<String, List<String>>();
		for (String fn : FormulaEval.formulaFieldNames(form)) {
			try {
				graph.put(fn, fe.referencedFields(FormulaEval.formulaText(form, fn)));
			} catch (Exception ex) {
				graph.put(fn, new ArrayList<String>());
			}
		}
		graph.put(fieldName, refs);
		List<String> path = new ArrayList<String>();
		path.add(fieldName);
		List<String> cycle = findCycle(fieldName, fieldName, graph, path, new ArrayList<String>());
		if (cycle != null) {
			StringBuffer sb = new StringBuffer();
			for (String fn : cycle) {
				sb.append("“" + form.fieldLabel(fn) + "”→");
			}
			sb.append("“" + label + "”");
			return "公式之间存在循环引用：" + sb.toString();
		}
		return "";
	}

	private static List<String> findCycle(String start, String current, Map<String, List<String>> graph,
			List<String> path, List<String> visited) {
		List<String> refs = graph.get(current);
		if (refs == null) {
			return null;
		}
		for (String ref : refs) {
			if (ref.equals(start)) {
				return new ArrayList<String>(path);
			}
			if (visited.contains(ref) || !graph.containsKey(ref)) {
				continue;
			}
			visited.add(ref);
			path.add(ref);
			List<String> cycle = findCycle(start, ref, graph, path, visited);
			if (cycle != null) {
				return cycle;
			}
			path.remove(path.size() - 1);
		}
		return null;
	}
}
