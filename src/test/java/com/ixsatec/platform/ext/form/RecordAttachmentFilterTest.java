package com.ixsatec.platform.ext.form;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * 保存记录时，标记为attachment="true"的字段内容另存，记录中只留下标记（空内容保持为空）。
 */
public class RecordAttachmentFilterTest {

	@Test
	public void takesTheMarkedFieldContentsOut() {
		Map<String, String> attachments = new HashMap<String, String>();
		String xml = new RecordAttachmentFilter().filter("<record><title>t</title><body attachment=\"true\"><![CDATA[<p>长文</p>]]></body>"
				+ "<note attachment='true'></note></record>", attachments);
		assertEquals("<record><title>t</title><body attachment=\"true\">attachment</body><note attachment='true'></note></record>", xml);
		assertEquals("<![CDATA[<p>长文</p>]]>", attachments.get("body"));
		assertEquals("", attachments.get("note"));
	}
}
