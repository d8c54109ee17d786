/*
 * Turns the HTML fields of form records into short plain-text extracts. getFragment loads one
 * record and extracts one field on demand, but only when the "htmlFragment" system property is
 * "true". saveRecordHtmlFragment stores extracts of every html-type field of a record in FormCache
 * under the key "_" + formId + "_" + recordId.
 */
package com.ixsatec.platform.ext.form.html;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.List;

public class HtmlFragmentOperator {
	public static String getFragment(String formId,String recordId,String fieldName) {
		// If the property is missing or has any value other than "true", no record is loaded and
		// the empty string is returned.
		if("true".equals(SystemConfig.getInstance().getProperty("htmlFragment"))) {
			Form f = Form.load(formId);
			Record r = new Record(f);
			r.setId(recordId);
			// The record loads itself through its own context; no action is set, unlike the HTTP
			// resource.
			r = (Record) r.getContext().load(r);
			String html = r.getAttachmentContent(fieldName); 
			
			return HtmlTextExtractor.extract(
					html, 500);
		}

		return "";
	}
	
	protected static void saveRecordHtmlFragment(Record r) {
		try {
			// The cached record is a bare holder: it carries only the extracts in its attachments
			// map, keyed by field name, and no id or form.
			Record result = new Record();
			List<String> fieldNames = r.getForm().fieldNamesByType("html");
			
			for(String fieldName : fieldNames) {
				String html = r.getAttachmentContent(fieldName);
				String htmlText = HtmlTextExtractor.extract(html, 500);
				result.getAttachments().put(fieldName, htmlText);
			}
			
			// For example, form "f1" and record "r9" are cached under "_f1_r9". An exception
			// thrown before this put means nothing is cached, and the exception is not passed on.
			FormCache.putRecord("_" + r.getForm().getId() + "_" + r.getId(), result);
		} catch (Exception ex) {
			
		}
	}
}
