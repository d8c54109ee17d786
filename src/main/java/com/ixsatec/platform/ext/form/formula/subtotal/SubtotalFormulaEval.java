package com.ixsatec.platform.ext.form.formula.subtotal;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.sum.SumFormulaEval;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 分组小计公式的计算（自定义视图按字段分组时每组的小计）
 * 
 * 小计公式定义在 /entry/content/form/groupByFields/groupByField[@name]/subtotal[@label] 中，
 * 公式键为 "分组字段名#小计标签"；字段标签代表该组记录中该字段的一列值（同汇总行公式）。
 */
public class SubtotalFormulaEval extends SumFormulaEval {

	public SubtotalFormulaEval(Form form) {
		super(form, form.getTableId() + "#小计", subtotalFormulas(form), false);
	}

	/**
	 * 表单的小计公式："分组字段名#小计标签" → 公式
	 */
	public static Map<String, String> subtotalFormulas(Form form) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			NodeList nl = form.evaluateXpath("/entry/content/form/groupByFields/groupByField/subtotal").nodelist();
			for (int i = 0; nl != null && i < nl.getLength(); i++) {
				Node node = nl.item(i);
				Node labelNode = node.getAttributes().getNamedItem("label");
				Node nameNode = node.getParentNode().getAttributes().getNamedItem("name");
				if (labelNode == null || nameNode == null) {
					continue;
				}
				String key = nameNode.getNodeValue() + "#" + labelNode.getNodeValue();
				if (!map.containsKey(key)) {
					map.put(key, formulaOf(node));
				}
			}
		} catch (Exception ex) {
		}
		return map;
	}

	/**
	 * 计算标签为 fieldLabel 的小计公式（为空时计算全部）；data 为空时只做语法检查。结果以公式键写回 data
	 */
	@Override
	public void evaluate(Map<String, Object> data, String fieldLabel) {
		resetErrors();
		fillColumns(data);
		for (String key : formulas.keySet()) {
			if (fieldLabel != null && !key.endsWith("#" + fieldLabel)) {
				continue;
			}
			Object val = evaluateFormula(key);
			if (data != null) {
				data.put(key, val instanceof EvalError ? null : val);
			}
		}
	}

	/**
	 * 计算一个分组字段的全部小计公式，结果以小计标签为键返回
	 */
	public Map<String, Object> evaluateGroup(Map<String, Object> data, String groupByFieldName) {
		resetErrors();
		fillColumns(data);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (String key : formulas.keySet()) {
			if (!key.startsWith(groupByFieldName + "#")) {
				continue;
			}
			result.put(key.substring(groupByFieldName.length() + 1), evaluateFormula(key));
		}
		return result;
	}
}
