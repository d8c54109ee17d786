package com.ixsatec.platform.model.base;

import java.util.Map;

/**
 * 从提交的XML中取出附件内容
 */
public interface AttachmentFilter {

	/**
	 * 把附件字段的内容放入attachments（字段名 - 内容），返回去掉附件内容后的XML
	 */
	public String filter(String xml, Map<String, String> attachments);
}
