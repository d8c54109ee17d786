package com.ixsatec.platform.ext.form.trigger;

import com.ixsatec.platform.RunningPlatform.Session;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 测试用的表单模板：回写公式、报表公式和图表是表单定义的一部分，这一版本中它们随表单从模板（工具）导入。
 * 把一组表单定义放进空间的工具（POST /s/{spaceId}/tools），再从工具导入（POST /s/{spaceId}/import/forms/tool/{toolId}），
 * 模板中表单之间用旧ID（entry 的 id）互相引用，导入时换成新表单的ID。
 */
public class FormTemplate {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	private static final String RUN = Long.toString(System.currentTimeMillis() % 1000000L, 36);

	/**
	 * 本次运行中不重复的名称后缀
	 */
	public static String unique() {
		return RUN + COUNTER.incrementAndGet();
	}

	public static String text(String name, String label) {
		return "<field name=\"" + name + "\" label=\"" + label + "\" type=\"text\" maxlen=\"100\"/>";
	}

	public static String number(String name, String label) {
		return "<field name=\"" + name + "\" label=\"" + label + "\" type=\"number\" minvalue=\"-1000000\" maxvalue=\"1000000\"/>";
	}

	/**
	 * 模板中的一个表单：oldId 为模板中的ID（导入时定义中等于它的属性值都换成新表单的ID，所以不要与字段名等相同），
	 * attrs 为 form 元素的属性（如 enableTrigger="true"），body 为字段之后的定义
	 */
	public static String form(String oldId, String label, String attrs, String fields, String body) {
		return "<entry><id>" + oldId + "</id><title>" + label + "</title><content><form label=\"" + label + "\" " + attrs + "><fields>"
				+ fields + "</fields>" + body + "</form></content></entry>";
	}

	/**
	 * 导入模板中的表单，返回 表单名称 → 表单ID（名称在空间中须不重复）
	 */
	public static Map<String, String> importForms(Session s, String spaceId, String... forms) throws Exception {
		String label = "模板" + unique();
		StringBuilder xml = new StringBuilder("<entry><title>" + label + "</title><label>" + label + "</label><desc></desc>"
				+ "<recursive>1</recursive><content><feed>");
		Map<String, String> ids = new LinkedHashMap<String, String>();
		for (String f : forms) {
			xml.append(f);
			Matcher m = Pattern.compile("<title>([^<]*)</title>").matcher(f);
			m.find();
			ids.put(m.group(1), null);
		}
		xml.append("</feed></content></entry>");
		s.post("/magicflu/service/s/" + spaceId + "/tools", xml.toString(), "text/xml; charset=UTF-8");
		if (s.status != 201)
			throw new IllegalStateException("tool not created: " + s.status);
		String tools = s.get("/magicflu/service/s/" + spaceId + "/tools/feed?start=0&limit=-1");
		Matcher tm = Pattern.compile("<id>([^<]*)</id><label>" + label + "</label>").matcher(tools);
		if (!tm.find())
			throw new IllegalStateException("tool not found: " + tools);
		String taskId = s.post("/magicflu/service/s/" + spaceId + "/import/forms/tool/" + tm.group(1), "", "text/plain").trim();
		String progress = "";
		long until = System.currentTimeMillis() + 30000;
		while (!progress.contains("<finished>true</finished>") && System.currentTimeMillis() < until) {
			Thread.sleep(100);
			progress = s.get("/magicflu/service/s/" + spaceId + "/import/forms/progress/" + taskId + "?status");
		}
		String feed = s.get("/magicflu/service/s/" + spaceId + "/forms/feed?start=0&limit=-1");
		for (String formLabel : ids.keySet()) {
			Matcher fm = Pattern.compile("<id>([^<]*)</id><title>" + Pattern.quote(formLabel) + "</title>").matcher(feed);
			if (fm.find())
				ids.put(formLabel, fm.group(1));
		}
		if (ids.containsValue(null))
			throw new IllegalStateException("forms not imported: " + ids + " " + progress);
		return ids;
	}

	/**
	 * 新建记录，返回记录ID；fields 为 record 元素中的字段，如 &lt;qty&gt;3&lt;/qty&gt;
	 */
	public static String create(Session s, String spaceId, String formId, String fields) throws Exception {
		return s.post(records(spaceId, formId), entry(null, formId, fields), "text/xml; charset=UTF-8").trim();
	}

	public static String update(Session s, String spaceId, String formId, String recordId, String fields) throws Exception {
		return s.put(records(spaceId, formId) + "/" + recordId, entry(recordId, formId, fields));
	}

	public static String delete(Session s, String spaceId, String formId, String recordId) throws Exception {
		return s.delete(records(spaceId, formId) + "/" + recordId);
	}

	/**
	 * 记录中字段的值（数字去掉多余的0）
	 */
	public static String value(Session s, String spaceId, String formId, String recordId, String field) throws Exception {
		String xml = s.get(records(spaceId, formId) + "/" + recordId);
		Matcher m = Pattern.compile("<" + field + ">([^<]*)</" + field + ">").matcher(xml);
		if (!m.find())
			return null;
		String v = m.group(1);
		return v.matches("-?\\d+\\.\\d*") ? v.replaceAll("\\.?0+$", "") : v;
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	private static String records(String spaceId, String formId) {
		return "/magicflu/service/s/" + spaceId + "/forms/" + formId + "/records";
	}

	private static String entry(String recordId, String formId, String fields) {
		return "<entry>" + (recordId == null ? "" : "<id>" + recordId + "</id>") + "<formId>" + formId + "</formId><content><record>"
				+ fields + "</record></content></entry>";
	}
}
