package com.ixsatec.platform.ext.form.chart;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.uri.URIInstance;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图表数据（ExtJS 图表的数据源）：
 * {"title":…,"type":…,"dimension":维度标题,"fields":["name",系列…],
 *  "series":[{"name":系列,"color":"#3366CC"}…],"data":[{"name":分类,系列:值…}…],"totalCount":分类数}
 */
public class ExtJSChartDataSource {

	public static String make(URIInstance inst, Form form) {
		ChartData data = ChartData.load(inst, form);
		JSONObject json = new JSONObject();
		json.put("title", data.title);
		json.put("type", data.type);
		json.put("dimension", data.dimensionLabel);
		JSONArray fields = new JSONArray();
		fields.put("name");
		JSONArray series = new JSONArray();
		List<String> colors = ColorSelector.colors(data.series.size());
		for (int s = 0; s < data.series.size(); s++) {
			fields.put(data.series.get(s));
			JSONObject one = new JSONObject();
			one.put("name", data.series.get(s));
			one.put("color", colors.get(s));
			series.put(one);
		}
		json.put("fields", fields);
		json.put("series", series);
		JSONArray rows = new JSONArray();
		for (int c = 0; c < data.categories.size(); c++) {
			JSONObject row = new JSONObject();
			row.put("name", data.categories.get(c));
			for (int s = 0; s < data.series.size(); s++) {
				row.put(data.series.get(s), data.values[s][c]);
			}
			rows.put(row);
		}
		json.put("data", rows);
		json.put("totalCount", data.categories.size());
		return json.toString();
	}
}
