package com.ixsatec.platform.ext.form.chart;

import static com.ixsatec.platform.ext.form.trigger.FormTemplate.create;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.enc;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.form;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.number;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.text;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.trigger.FormTemplate;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;

/**
 * 图表：维度取值、图表图片、ExtJS图表数据（这一版本中只在开发空间中可用），XML转JSON
 */
public class ChartTest {

	static final String CHARTS = "<charts><chart label=\"月度销售\" type=\"bar\" dimension=\"month\" series=\"region\" title=\"月度销售\">"
			+ "<measure fieldName=\"amount\" func=\"sum\" label=\"金额\"/></chart>"
			+ "<chart label=\"笔数\" type=\"line\" dimension=\"region\"/></charts>";

	static String importSales(Session admin, String space) throws Exception {
		String label = "销售" + unique();
		return FormTemplate.importForms(admin, space, form("tpl-sales", label, "",
				text("region", "地区") + text("month", "月份") + number("amount", "金额"), CHARTS)).get(label);
	}

	@Test
	public void chartsAreRefusedOutsideADevelopmentSpace() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String sales = importSales(admin, space);
		String chart = "/magicflu/service/s/" + space + "/chart/";
		assertTrue(admin.get(chart + "data/" + sales + "/" + enc("月度销售") + "/start=0").contains("图表功能只能在开发空间中使用"));
		assertTrue(admin.get(chart + "showChart/" + sales + "/" + enc("月度销售") + "/start=0").contains("图表功能只能在开发空间中使用"));
	}

	@Test
	public void drawsAChartItsDataAndDimensionsInADevelopmentSpace() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = admin.post("/magicflu/service/spaces", "<entry><title>开发" + unique() + "</title><content type=\"xml\"><workspace>"
				+ "<label>开发空间</label><isTest>1</isTest></workspace></content></entry>", "text/xml; charset=UTF-8").trim();
		assertEquals(201, admin.status);
		String sales = importSales(admin, space);
		create(admin, space, sales, "<region>东</region><month>1月</month><amount>10</amount>");
		create(admin, space, sales, "<region>西</region><month>1月</month><amount>5</amount>");
		create(admin, space, sales, "<region>东</region><month>2月</month><amount>7</amount>");
		String chart = "/magicflu/service/s/" + space + "/chart/";

		String dims = admin.get(chart + "dimension/" + sales + "/" + enc("月度销售") + "/region");
		assertTrue(dims, dims.contains("<val><![CDATA[东]]></val>") && dims.contains("<val><![CDATA[西]]></val>"));

		JSONArray data = new JSONObject(admin.get(chart + "data/" + sales + "/" + enc("月度销售") + "/start=0")).getJSONArray("data");
		assertEquals("1月 10 5", row(data.getJSONObject(0), "name", "东", "西"));
		assertEquals("2月 7 0", row(data.getJSONObject(1), "name", "东", "西"));
		data = new JSONObject(admin.get(chart + "data/" + sales + "/" + enc("笔数") + "/start=0")).getJSONArray("data");
		assertEquals("东 2", row(data.getJSONObject(0), "name", "记录数"));
		assertEquals("西 1", row(data.getJSONObject(1), "name", "记录数"));

		admin.get(chart + "showChart/" + sales + "/" + enc("月度销售") + "/start=0");
		assertEquals("image/png", admin.contentType);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(admin.bytes));
		assertEquals(640, image.getWidth());
		assertEquals(400, image.getHeight());

		// 设计器预览正在编辑的定义：图片写到临时文件夹，返回它的地址
		String definition = admin.get("/magicflu/service/s/" + space + "/forms/" + sales)
				.replace("type=\"line\"", "type=\"pie\" width=\"300\" height=\"200\"");
		String url = admin.post(chart + "showChart/" + sales + "/" + enc("笔数") + "/start=0", definition, "text/xml; charset=UTF-8");
		assertTrue(url, url.startsWith("/magicflu/html/chart/temp/") && url.endsWith(".png"));
		image = ImageIO.read(new ByteArrayInputStream(bytes(admin, url)));
		assertEquals(300, image.getWidth());
		assertEquals(200, image.getHeight());
	}

	private static byte[] bytes(Session s, String path) throws Exception {
		s.get(path);
		assertEquals(path, 200, s.status);
		return s.bytes;
	}

	private static String row(JSONObject o, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String k : keys)
			sb.append(sb.length() > 0 ? " " : "").append(o.get(k));
		return sb.toString();
	}

	@Test
	public void convertsXmlToJson() throws Exception {
		Session admin = RunningPlatform.admin();
		String json = admin.post("/magicflu/service/xml2json", "<root><a x=\"1\">b</a><a>c</a></root>",
				"text/xml; charset=UTF-8");
		JSONArray a = new JSONObject(json).getJSONObject("root").getJSONArray("a");
		assertEquals("1 b", row(a.getJSONObject(0), "x", "content"));
		assertEquals("c", a.get(1));
	}
}
