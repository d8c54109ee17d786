/*
 * Turns a record's HTML template into output for a custom view and exposes the record data and
 * field lists that go with it. setRecord and setTemplate must be called first. process then runs a
 * TemplateParser over the template and stores its embed fields, attachment fields and numbered
 * data set names, which getDSNames and getNumberedDSNames read afterwards. The page number and
 * page count given to the constructor go both to the parser and to the record XML serializer.
 */
package com.ixsatec.platform.ext.form.html;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecord;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordSerializer;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.Token;
import org.apache.commons.collections.ListUtils;

public class ToSpryHtmlTemplate {

	private String template;
	private Record record;

	private List<String> embedFields;
	private List<String> attachmentFields;
	private List<String> numberedDSNames;
	/**
	 * Paging values for embedded fields, fixed at construction.
	 */
	private int customEmbedFieldPageNo;
	private int customEmbedFieldTotalPages;

	public ToSpryHtmlTemplate(int customEmbedFieldPageNo, int customEmbedFieldTotalPages) {
		this.customEmbedFieldPageNo = customEmbedFieldPageNo;
		this.customEmbedFieldTotalPages = customEmbedFieldTotalPages;
	}

	public Record getRecord() {
		return record;
	}


	public void setRecord(Record record) {
		this.record = record;
	}

	public List<String> getHtmlFieldNames()	{
		return record.getForm().getHtmlTemplateFieldNames();
	}

	/**
	 * Only embed fields have template field names, taken from the form named by their sourceFormId
	 * attribute; any other type gives a new empty list.
	 */
	public List<String> getHtmlFieldNames(String fieldName) {
		String fieldType = record.getForm().fieldType(fieldName);
		if ("embed".equals(fieldType)) {
			return Form.load(record.getForm().fieldAttr(fieldName, "sourceFormId")).getHtmlTemplateFieldNames();
		}
		return new ArrayList<String>();
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getRecordXml() {
		VirtualRecord vr = VirtualRecordOperator.getVirtualRecord(record, false);
		return VirtualRecordSerializer.serializeForCustomView(vr, true, customEmbedFieldPageNo, customEmbedFieldTotalPages, true, true);
	}

	public String process() {
		try {
			ANTLRStringStream input = new ANTLRStringStream(template);
	        TemplateParser parser = new TemplateParser(record.getForm(), input);
	        parser.setPageNo(customEmbedFieldPageNo);
	        parser.setTotalPages(customEmbedFieldTotalPages);
	        Token t = null;
	        // Tokens are drawn and discarded until EOF or null, and the parser's results are read
	        // only after this loop.
	        while ((t = parser.nextToken()) != null) {
	        	if (t.getType() == Token.EOF) {
	        		break;
	        	}
	        }
	        embedFields = parser.getEmbedFields();
	        attachmentFields = parser.getAttachmentFields();
	        numberedDSNames = parser.getNumberedDS();
	        return parser.getResult();
		} catch(Exception ex) {
			ex.printStackTrace();
			return "<![CDATA[]]>";
		}
	}

	public List<String> getDSNames() {
		try {
			// Attachment fields come first, then embed fields, and duplicates are kept; if the
			// union throws, an empty list is returned instead.
			return ListUtils.union(attachmentFields, embedFields);
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public List<String> getNumberedDSNames() {
		return numberedDSNames;
	}

}
