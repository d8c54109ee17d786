package com.ixsatec.platform.ext.form.chart;

import com.ixsatec.platform.ext.form.FilterWhereBuilder;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.trigger.context.Filter;
import com.ixsatec.platform.ext.form.trigger.context.FilterItem;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.ext.form.trigger.process.RecordBitSetBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 图表数据。图表定义（/entry/content/form/charts/chart）：
 * 
 * <pre>
 * &lt;chart label="月度销售" type="bar|line|area|pie" dimension="month" series="region" title="..." width="640" height="400"&gt;
 *     &lt;measure fieldName="amount" func="sum|count|avg|max|min" label="金额"/&gt;
 * &lt;/chart&gt;
 * </pre>
 * 按维度字段（dimension）分类汇总查询到的记录（查询参数同记录列表，如 bq）；有系列字段（series）时按它的取值
 * 分成多个系列（只用第一个度量），否则每个度量一个系列。没有度量时为记录数。
 */
class ChartData {

	String label;

	String title;

	String type;

	String dimension;

	String dimensionLabel;

	int width = 640;

	int height = 400;

	List<String> categories = new ArrayList<String>();

	List<String> series = new ArrayList<String>();

	/**
	 * [系列][分类]
	 */
	double[][] values = new double[0][0];

	static Node chartNode(Form form, String chartLabel) {
		try {
			NodeList nl = form.evaluateXpath("/entry/content/form/charts/chart").nodelist();
			for (int i = 0; nl != null && i < nl.getLength(); i++) {
				if (XmlNodes.attr(nl.item(i), "label").equals(chartLabel)) {
					return nl.item(i);
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	static ChartData load(URIInstance inst, Form form) {
		if (form == null) {
			form = Form.load(inst.getString("formId"));
		}
		String chartLabel = inst.getString("chartLabel");
		Node chart = chartNode(form, chartLabel);
		if (chart == null) {
			throw new RuntimeException("图表“" + chartLabel + "”不存在");
		}
		ChartData data = new ChartData();
		data.label = chartLabel;
		data.title = XmlNodes.attr(chart, "title").length() > 0 ? XmlNodes.attr(chart, "title") : chartLabel;
		data.type = XmlNodes.attr(chart, "type").length() > 0 ? XmlNodes.attr(chart, "type").toLowerCase() : "bar";
		data.width = size(inst.getString("width"), XmlNodes.attr(chart, "width"), 640);
		data.height = size(inst.getString("height"), XmlNodes.attr(chart, "height"), 400);
		data.dimension = XmlNodes.attr(chart, "dimension").trim();
		if (data.dimension.length() == 0) {
			throw new RuntimeException("图表“" + chartLabel + "”没有设置维度字段");
		}
		data.dimensionLabel = ValueConverter.label(form, data.dimension);
		String seriesField = XmlNodes.attr(chart, "series").trim();
		List<String[]> measures = new ArrayList<String[]>();
		for (Node m : XmlNodes.children(chart, "measure")) {
			String fn = XmlNodes.attr(m, "fieldName").trim();
			String func = XmlNodes.attr(m, "func").trim().toLowerCase();
			if (func.length() == 0) {
				func = fn.length() == 0 ? "count" : "sum";
			}
			String label = XmlNodes.attr(m, "label").trim();
			if (label.length() == 0) {
				label = fn.length() == 0 ? "记录数" : ValueConverter.label(form, fn);
			}
			measures.add(new String[] { fn, func, label });
		}
		if (measures.isEmpty()) {
			measures.add(new String[] { "", "count", "记录数" });
		}
		if (seriesField.length() > 0) {
			String[] first = measures.get(0);
			measures.clear();
			measures.add(first);
		}
		BitSet ids = recordIds(inst, form);
		String tab = form.getTableName();
		StringBuffer sql = new StringBuffer("SELECT " + tab + ".ID, " + Filter.columnExpression(form, data.dimension, new FilterItem()) + " AS D");
		if (seriesField.length() > 0) {
			sql.append(", ").append(Filter.columnExpression(form, seriesField, new FilterItem())).append(" AS S");
		}
		for (int i = 0; i < measures.size(); i++) {
			String fn = measures.get(i)[0];
			if (fn.length() > 0) {
				sql.append(", ").append(Filter.columnExpression(form, fn, new FilterItem())).append(" AS M" + i);
			}
		}
		sql.append(" FROM ").append(tab).append(" ORDER BY 2, 1");
		Map<String, Map<String, double[]>> aggs = new LinkedHashMap<String, Map<String, double[]>>();
		List<String> seriesNames = new ArrayList<String>();
		if (seriesField.length() == 0) {
			for (String[] m : measures) {
				seriesNames.add(m[2]);
			}
		}
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int id = rs.getInt(1);
				if (ids != null && (id < 0 || !ids.get(id))) {
					continue;
				}
				String category = ValueConverter.toText(ValueConverter.toFormula(form, data.dimension, rs.getObject("D")));
				Map<String, double[]> row = aggs.get(category);
				if (row == null) {
					row = new HashMap<String, double[]>();
					aggs.put(category, row);
				}
				for (int i = 0; i < measures.size(); i++) {
					String name;
					if (seriesField.length() > 0) {
						name = ValueConverter.toText(ValueConverter.toFormula(form, seriesField, rs.getObject("S")));
						if (!seriesNames.contains(name)) {
							seriesNames.add(name);
						}
					} else {
						name = measures.get(i)[2];
					}
					Double value = null;
					if (measures.get(i)[0].length() > 0) {
						Object raw = rs.getObject("M" + i);
						if (raw instanceof Number) {
							value = ((Number) raw).doubleValue();
						} else if (raw != null) {
							try {
								value = Double.valueOf(raw.toString().trim());
							} catch (NumberFormatException ex) {
							}
						}
					}
					double[] agg = row.get(name);
					if (agg == null) {
						// 合计、个数、最小、最大
						agg = new double[] { 0, 0, Double.MAX_VALUE, -Double.MAX_VALUE };
						row.put(name, agg);
					}
					if ("count".equals(measures.get(i)[1])) {
						agg[1]++;
					} else if (value != null) {
						agg[0] += value;
						agg[1]++;
						agg[2] = Math.min(agg[2], value);
						agg[3] = Math.max(agg[3], value);
					}
				}
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new RuntimeException("查询图表数据时出现异常", ex);
		}
		data.categories.addAll(aggs.keySet());
		data.series.addAll(seriesNames);
		data.values = new double[data.series.size()][data.categories.size()];
		for (int s = 0; s < data.series.size(); s++) {
			String func = measures.get(seriesField.length() > 0 ? 0 : s)[1];
			for (int c = 0; c < data.categories.size(); c++) {
				double[] agg = aggs.get(data.categories.get(c)).get(data.series.get(s));
				double v = 0;
				if (agg != null && agg[1] > 0) {
					if ("count".equals(func)) {
						v = agg[1];
					} else if ("avg".equals(func)) {
						v = agg[0] / agg[1];
					} else if ("min".equals(func)) {
						v = agg[2];
					} else if ("max".equals(func)) {
						v = agg[3];
					} else {
						v = agg[0];
					}
				}
				data.values[s][c] = v;
			}
		}
		return data;
	}

	private static int size(String fromQuery, String fromDefinition, int defaultValue) {
		for (String s : new String[] { fromQuery, fromDefinition }) {
			try {
				if (s != null && s.trim().length() > 0) {
					int v = Integer.parseInt(s.trim());
					if (v >= 100 && v <= 4000) {
						return v;
					}
				}
			} catch (NumberFormatException ex) {
			}
		}
		return defaultValue;
	}

	/**
	 * 查询到的记录（同记录列表的查询与数据权限），按序号
	 */
	private static BitSet recordIds(URIInstance inst, Form form) {
		URIInstance query = new URIInstance();
		for (Map.Entry<String, String> e : inst.getParams().entrySet()) {
			if (!"start".equals(e.getKey()) && !"limit".equals(e.getKey())) {
				query.addParam(e.getKey(), e.getValue());
			}
		}
		query.addParam("formId", form.getId());
		query.addParam("start", "0");
		query.addParam("limit", "-1");
		QueryRecordSqlBuilder builder = new QueryRecordSqlBuilder();
		builder.setSelectType(QueryRecordSqlBuilder.SELECT_FIELDS);
		builder.getSelectFields().add("id");
		builder.setKeepPaging(false);
		builder.build(query);
		List<Object> params = new ArrayList<Object>();
		params.addAll(builder.getAccessoryParameters());
		String where = FilterWhereBuilder.build(form, builder.getWhere(), params);
		String selectSql = builder.getSelect() + builder.getFrom() + where;
		params.addAll(builder.getWhereParameters());
		BitSet ids = new BitSet();
		for (Number n : RecordBitSetBuilder.buildList(selectSql, params, false)) {
			ids.set(n.intValue());
		}
		return ids;
	}
}
