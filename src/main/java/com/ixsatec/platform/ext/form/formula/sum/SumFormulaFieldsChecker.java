package com.ixsatec.platform.ext.form.formula.sum;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.FormulaEval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 计算前对汇总公式的检查：汇总项存在、公式不为空、不引用自身、汇总公式之间不循环引用
 * 返回空串表示通过（语法错误由 SumFormulaEval 报告）
 */
public class SumFormulaFieldsChecker {

	public static String check(Form form, String fieldLabel) {
		Map<String, String> formulas = SumFormulaEval.sumFormulas(form);
		if (!formulas.containsKey(fieldLabel)) {
			return "汇总项“" + fieldLabel + "”不存在";
		}
		String formula = FormulaEval.normalizeFormula(formulas.get(fieldLabel));
		if (formula == null || formula.length() == 0) {
			return "公式不能为空";
		}
		return checkReferences(new SumFormulaEval(form), formulas, fieldLabel);
	}

	/**
	 * 检查自身引用和循环引用（公式键即名称）
	 */
	public static String checkReferences(FormulaEval fe, Map<String, String> formulas, String key) {
		Map<String, List<String>> graph = new HashMap<String, List<String>>();
		for (Map.Entry<String, String> entry : formulas.entrySet()) {
			List<String> refs = new ArrayList<String>();
			try {
				for (String name : fe.referencedNames(entry.getValue())) {
					if (formulas.containsKey(name) && fe.fieldNameOf(name) == null) {
						refs.add(name);
					}
				}
			} catch (Exception ex) {
				if (entry.getKey().equals(key)) {
					// 语法错误由计算对象报告
					return "";
				}
			}
			graph.put(entry.getKey(), refs);
		}
		List<String> refs = graph.get(key);
		if (refs != null && refs.contains(key)) {
			return "公式不能引用“" + key + "”自身";
		}
		List<String> path = new ArrayList<String>();
		path.add(key);
		List<String> cycle = findCycle(key, key, graph, path, new ArrayList<String>());
		if (cycle != null) {
			StringBuffer sb = new StringBuffer();
			for (String k : cycle) {
				sb.append("“" + k + "”→");
			}
			sb.append("“" + key + "”");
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
			if (visited.contains(ref)) {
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
