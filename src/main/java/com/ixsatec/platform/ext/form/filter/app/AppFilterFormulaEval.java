package com.ixsatec.platform.ext.form.filter.app;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.filter.FilterFormulaEval;
import com.ixsatec.platform.ext.form.formula.EvalError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 应用的表单筛选条件（/entry/content/form/appfilters/filter[@id,@label]，每个表单可有多个）的公式计算
 * 各筛选条件的公式键为 "筛选名#条件名"
 */
public class AppFilterFormulaEval extends FilterFormulaEval {

	// 筛选名 → 条件
	private Map<String, List<Condition>> filters = new LinkedHashMap<String, List<Condition>>();

	// 筛选ID → 筛选名
	private Map<String, String> filterIds = new HashMap<String, String>();

	private Map<String, String> logics = new HashMap<String, String>();

	public AppFilterFormulaEval(Form form) {
		super(form, form.getTableId() + "#应用筛选");
	}

	/**
	 * 读取表单的全部应用筛选
	 */
	public void initAllFilters() {
		try {
			NodeList nl = form.evaluateXpath("/entry/content/form/appfilters/filter").nodelist();
			for (int i = 0; nl != null && i < nl.getLength(); i++) {
				initFilterFormulaForCheck(nl.item(i));
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 读取一个应用筛选（filter 节点）
	 */
	public void initFilterFormulaForCheck(Node filterNode) {
		if (filterNode == null) {
			return;
		}
		String label = attr(filterNode, "label");
		String id = attr(filterNode, "id");
		if (label == null) {
			label = id == null ? "" : id;
		}
		if (id != null) {
			filterIds.put(id, label);
		}
		List<Condition> list = parseConditions(filterNode);
		filters.put(label, list);
		String type = attr(filterNode, "type");
		logics.put(label, type != null && "or".equalsIgnoreCase(type.trim()) ? "or" : "and");
		for (Condition c : list) {
			if (c.hasValue()) {
				addFormula(label + "#" + c.getLabel(), c.getFormula());
			}
		}
	}

	private static String attr(Node node, String name) {
		Node a = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return a == null ? null : a.getNodeValue();
	}

	/**
	 * 计算一个应用筛选各条件的值；出错信息以条件名为键，见 getFilterEvalErrors
	 */
	public Object getFilterDataForCheck(String filterLabel) {
		filterErrors.clear();
		clearCache();
		List<Object> values = new ArrayList<Object>();
		List<Condition> list = filters.get(filterLabel);
		if (list == null) {
			return values;
		}
		for (Condition c : list) {
			if (!c.hasValue()) {
				values.add(null);
				continue;
			}
			Object val = evaluateFormula(filterLabel + "#" + c.getLabel());
			if (val instanceof EvalError) {
				filterErrors.put(c.getLabel(), (EvalError) val);
				values.add(null);
			} else if (val instanceof Blank) {
				values.add(null);
			} else {
				values.add(val);
			}
		}
		return values;
	}

	/**
	 * 按筛选ID（或筛选名）生成 SQL 条件，参数加入 params
	 */
	@SuppressWarnings("unchecked")
	public String buildWhere(String filterIdOrLabel, List<Object> params) {
		String label = filterIds.containsKey(filterIdOrLabel) ? filterIds.get(filterIdOrLabel) : filterIdOrLabel;
		List<Condition> list = filters.get(label);
		if (list == null) {
			return "";
		}
		List<Object> values = (List<Object>) getFilterDataForCheck(label);
		return buildWhere(form, list, values, logics.get(label), params);
	}
}
