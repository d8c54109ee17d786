package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.RunningPlatform.Session;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 测试用：通过程序自己的路由（HTTP）建空间、建表单、加记录。
 * 这一版本不能直接创建表单，表单由CSV文件创建：上传只有表头的CSV，提交表单定义，再执行建表单导入。
 */
public class Forms {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	/**
	 * 本次运行中唯一的名称（用作空间、表单的标识）
	 */
	public static String unique(String prefix) {
		return prefix + System.currentTimeMillis() % 100000 + "n" + COUNTER.incrementAndGet();
	}

	/**
	 * 新建空间，返回空间ID
	 */
	public static String createSpace(Session s, String label) throws Exception {
		String id = s.post("/magicflu/service/spaces", "<entry><content type=\"xml\"><workspace><label>" + esc(label)
				+ "</label><desc></desc></workspace></content></entry>", "text/xml; charset=UTF-8");
		check(s, 201, id);
		return id.trim();
	}

	/**
	 * 一个字段的定义：name为字段名（也是标签），type为字段类型（text、number、date、datetime、serial、html、
	 * multiline_text、attachment、image……），attributes为其他属性（名、值交替），如 "required", "true"。
	 * 文本字段默认maxlen=200，数字字段默认取值范围±10^12、两位小数。
	 */
	public static String field(String name, String type, String... attributes) {
		StringBuilder sb = new StringBuilder("<field name=\"" + esc(name) + "\" label=\"" + esc(name) + "\" type=\"" + type
				+ "\" inlist=\"true\"");
		String defaults = "";
		if ("text".equals(type) || "url".equals(type))
			defaults = " maxlen=\"200\"";
		else if ("multiline_text".equals(type))
			defaults = " maxlen=\"2000\"";
		else if ("number".equals(type))
			defaults = " minvalue=\"-1000000000000\" maxvalue=\"1000000000000\" pointnum=\"2\"";
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			defaults = defaults.replaceAll(" " + attributes[i] + "=\"[^\"]*\"", "");
			sb.append(" " + attributes[i] + "=\"" + esc(attributes[i + 1]) + "\"");
		}
		return sb.append(defaults).append("/>").toString();
	}

	/**
	 * 在空间中建表单，返回表单ID。fields的每一项是字段名（文本字段）、“字段名:类型”，或field()给出的定义；
	 * 字段名只用字母、数字、下划线（也是CSV表头）。
	 */
	public static String createForm(Session s, String spaceId, String label, String... fields) throws Exception {
		StringBuilder header = new StringBuilder();
		StringBuilder defs = new StringBuilder();
		for (String f : fields) {
			String def = f.startsWith("<") ? f : f.contains(":") ? field(f.split(":")[0], f.split(":")[1]) : field(f, "text");
			String name = value(def, "name=\"([^\"]*)\"");
			String dependOn = value(def, "dependOn=\"([^\"]*)\"");
			// 表头只列出有数据列的字段（跟随引用字段、嵌入字段没有）
			if (!def.contains("type=\"embed\"") && !def.contains("type=\"comment\"") && (dependOn == null || dependOn.equals(name)))
				header.append(header.length() == 0 ? "" : "\t").append(name);
			defs.append(def);
		}
		String base = "/magicflu/service/s/" + spaceId;
		// 1. 上传CSV，得到分析结果页面的地址（其中有csvId）
		String select = s.post(base + "/import/csvdata", header + "\n", "text/csv; charset=UTF-8");
		check(s, 200, select);
		String csvId = value(select, "csvId=([^&]+)");
		// 2. 提交表单定义，得到建表单导入的地址
		String xml = "<entry><label>" + esc(label) + "</label><content><form label=\"" + esc(label) + "\"><desc></desc><fields>" + defs
				+ "</fields></form></content></entry>";
		String create = s.post(base + "/import/csvdata/form?csvId=" + csvId, xml, "text/xml; charset=UTF-8");
		check(s, 200, create);
		// 3. 建表单并导入（后台任务），等它结束
		s.get(create.trim());
		check(s, 303, s.location);
		String taskId = value(s.location, "taskId=([^&]+)");
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			String progress = s.get(base + "/progress/" + taskId);
			if (s.status == 200 && (progress.contains("<finished>true</finished>") || progress.contains("<corrupted>true</corrupted>"))) {
				String formId = value(progress, "<formId>([^<]+)</formId>");
				if (formId == null)
					throw new AssertionError("form not created: " + progress);
				return formId;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("creating form " + label + " did not finish");
	}

	/**
	 * 给表单加一条记录，nameValues为字段名、值交替；返回记录ID
	 */
	public static String addRecord(Session s, String spaceId, String formId, String... nameValues) throws Exception {
		String id = s.post("/magicflu/service/s/" + spaceId + "/forms/" + formId + "/records", recordXml(formId, nameValues),
				"text/xml; charset=UTF-8");
		check(s, 201, id);
		return id.trim();
	}

	/**
	 * 记录的XML（新建、修改记录时提交的内容）
	 */
	public static String recordXml(String formId, String... nameValues) {
		StringBuilder sb = new StringBuilder("<entry><formId>" + formId + "</formId><content type=\"xml\"><record>");
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			sb.append("<" + nameValues[i] + ">" + esc(nameValues[i + 1]) + "</" + nameValues[i] + ">");
		return sb.append("</record></content></entry>").toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String value(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
		return m.find() ? m.group(1) : null;
	}

	private static void check(Session s, int status, String answer) {
		if (s.status != status)
			throw new AssertionError("HTTP " + s.status + ": " + answer);
	}
}
