/*
 * Turns a stored reference (a record id) into searchable text for a Compass full-text index. It
 * loads the referenced record from its source form and renders the configured source field as
 * text. doToString reads the source form id, field name and field type from the owning form's
 * field attributes. It then formats the value by type: dropdown option, checkbox options, tree
 * path, date, or plain text taken from HTML content or from files on disk. Errors are printed and
 * yield an empty string, and the transaction context is closed after every conversion.
 */
package com.ixsatec.platform.ext.form.relation.fulltext;

import au.id.jericho.lib.html.MasonTagTypes;
import au.id.jericho.lib.html.MicrosoftTagTypes;
import au.id.jericho.lib.html.PHPTagTypes;
import au.id.jericho.lib.html.Source;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.fulltext.CompassManager;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;

public class ReferenceFieldConverter extends AbstractBasicConverter {
	/**
	 * Both formatters are shared per instance and used only inside blocks synchronized on them.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Reading back returns the indexed text unchanged; no lookup maps the text back to an id.
	 */
	protected Object doFromString(String value, ResourcePropertyMapping mapping, MarshallingContext context)
			throws ConversionException {
		return value;
	}

	protected String doToString(Object o, ResourcePropertyMapping mapping, MarshallingContext context) {
		Form form = null;
		try {
			if (o == null)
				return "";
			String alias = mapping.getRootAlias();
			// The owning form is found through the mapping's root alias, and the mapping name
			// selects the field whose source attributes are read.
			String formId = CompassManager.getIdByAlias(alias);
			form = Form.load(formId);
			String fieldName = mapping.getName();
			String sourceFormId = form.fieldAttr(fieldName, "sourceFormId");
			String sourceFieldName = form.fieldAttr(fieldName, "sourceFieldName");
			String sourceFieldType = form.fieldAttr(fieldName, "sourceFieldType");
			Form sourceForm = Form.load(sourceFormId);
			Record record = new Record(sourceForm);
			record.setId(o.toString());
			// The record starts out holding only an id, and its context replaces it with the fully
			// loaded record.
			record = (Record) record.getContext().load(record);
			Object value = record.getData().get(sourceForm.tableFieldName(sourceFieldName));
			if ("dropdown_list".equals(sourceFieldType)) {
				// A dropdown value below 1 returns null straight away, skipping the option lookup
				// and the empty-string fallback below.
				if (((Integer) value).intValue() < 1) {
					return null;
				}
				value = sourceForm.dropdownOption(sourceFieldName, (Integer) value);
			} else if ("checkbox".equals(sourceFieldType)) {
				value = sourceForm.checkboxOptionString(sourceFieldName, value.toString());
				if (value == null) {
					value = "";
				}
			} else if ("tree".equals(sourceFieldType)) {
				value = sourceForm.treeNodePath(sourceFieldName, value.toString());
				if (value == null) {
					value = "";
				}
				// Drops everything up to and including the first slash, so "root/a/b" becomes
				// "a/b"; with no slash, indexOf gives -1 and the whole path is kept.
				value = ((String) value).substring(((String) value).indexOf("/") + 1);
			} else if ("date".equals(sourceFieldType)) {
				synchronized (this.sdf) { value = this.sdf.format((Date) value); }
			} else if ("html".equals(sourceFieldType)) {
				// Extra tag types are registered before parsing, and PHP short tags are
				// deregistered so "<?" is not read as PHP.
				MicrosoftTagTypes.register();
				PHPTagTypes.register();
				PHPTagTypes.PHP_SHORT.deregister();
				MasonTagTypes.register();

				Source source = new Source(record.getAttachmentContent(sourceFieldName));
				source.fullSequentialParse();
				value = source.getTextExtractor().setIncludeAttributes(false).toString();
			} else if ("webpage".equals(sourceFieldType)) {
				String attachmentDir = SystemConfig.getInstance().getProperty("crawl.base");
				// For "webpage" the stored field value is a path relative to the crawl.base
				// setting.
				String filePath = attachmentDir + record.getData().get(sourceForm.tableFieldName(sourceFieldName));

				value = processWebpage(filePath);
			} else if ("webpage2".equals(sourceFieldType)) {
				// For "webpage2" the path is built as "/" + form id + attachment path + field name
				// + "/" + stored value, under attachment.base.
				String filePath = "/" + record.getForm().getId() + record.getAttachmentPath() + sourceFieldName + "/"
						+ record.getData().get(sourceForm.tableFieldName(sourceFieldName));
				String attachmentDir = SystemConfig.getInstance().getProperty("attachment.base");
				filePath = attachmentDir + filePath;
				value = processWebpage(filePath);
			} else if ("system".equals(sourceFieldType)
					&& ((sourceFieldName.equals("created")) || (sourceFieldName.equals("updated")))) {
				synchronized (this.sdf1) { value = this.sdf1.format((Date) value); }
			}

			if (value == null) {
				value = "";
			}

			return value.toString();
		} catch (Exception ex) {
			System.out.println("DropdownListConverter.doToString: " + ex.getMessage());
		} finally {
			// Runs on every exit, including the early returns for null input and an unset
			// dropdown.
			TransactionContext.close();
		}
		return "";
	}

	/**
	 * Reads the file as UTF-8 and extracts its text without attribute values, returning "" when
	 * reading or parsing throws.
	 */
	private String processWebpage(String filePath) {
		FileInputStream fis = null;
		InputStreamReader isr = null;
		try {
			fis = new FileInputStream(filePath);
			isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);

			MicrosoftTagTypes.register();
			PHPTagTypes.register();
			PHPTagTypes.PHP_SHORT.deregister();
			MasonTagTypes.register();

			Source source = new Source(br);
			source.fullSequentialParse();
			String textInPage = source.getTextExtractor().setIncludeAttributes(false).toString();

			if (textInPage == null) {
				textInPage = "";
			}
			return textInPage;
		} catch (Exception ex) {
			System.out.println("WebpageConverter.doToString: " + ex.getMessage());
		} finally {
			CloseHelper.closeInputStream(fis);
			CloseHelper.closeReader(isr);
		}
		return "";
	}
}
