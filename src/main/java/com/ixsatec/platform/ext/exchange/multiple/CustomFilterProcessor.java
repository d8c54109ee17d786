package com.ixsatec.platform.ext.exchange.multiple;

import java.util.Map;

/**
 * 自定义查询的内容中引用了表单ID，导入到其他空间时换成新表单的ID
 */
public class CustomFilterProcessor {

	public static String processFilter(String content, Map<String, String> formIdMapping) {
		if (content == null || formIdMapping == null)
			return content;
		String result = content;
		for (Map.Entry<String, String> e : formIdMapping.entrySet()) {
			String oldId = e.getKey();
			String newId = e.getValue();
			if (oldId == null || oldId.length() == 0 || newId == null || oldId.equals(newId))
				continue;
			result = result.replace(oldId, newId);
		}
		return result;
	}
}
