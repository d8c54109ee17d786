package com.ixsatec.platform.ext.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用引用的表单：应用内容（导航树）中各节点的formId，以及默认表单
 */
public class AppFormIds {

	// formId="..."（XML属性）、"formId":"..."（JSON）、<formId>...</formId>（XML元素）
	private static final Pattern FORM_ID = Pattern.compile(
			"formId\\s*(?:=\\s*[\"']|\"?\\s*:\\s*\"|>)\\s*([0-9A-Za-z][0-9A-Za-z_-]*)", Pattern.CASE_INSENSITIVE);

	public static List<String> getFormIds(App app) {
		List<String> formIds = new ArrayList<String>();
		if (app == null)
			return formIds;
		String content = app.getContent();
		if (content != null) {
			content = content.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
					.replace("&amp;", "&");
			Matcher m = FORM_ID.matcher(content);
			while (m.find()) {
				add(formIds, m.group(1));
			}
		}
		add(formIds, app.getDefaultFormId());
		return formIds;
	}

	private static void add(List<String> formIds, String formId) {
		if (formId == null)
			return;
		formId = formId.trim();
		if (formId.length() == 0 || "NULL".equalsIgnoreCase(formId) || "0".equals(formId))
			return;
		if (!formIds.contains(formId))
			formIds.add(formId);
	}
}
