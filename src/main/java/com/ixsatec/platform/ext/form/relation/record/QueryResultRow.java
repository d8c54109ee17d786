/*
 * Flattened, field-filtered view of a VirtualRecord, used as one row of a query result. Each
 * constructor takes the main record and its form, and init fills a map mostly keyed by table
 * column names. Reference fields are read from the referenced record chosen by dependOn, and
 * references and file-like fields also get derived NAME_ID and NAME_ATTACHMENTPATH keys. The
 * constructors differ only in the field list passed to init: the caller's, all field names of the
 * form, or the form's list-field names.
 */
package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.base.Item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * represent for a row of result set in query
 * 
 * 
 */
public class QueryResultRow extends Item {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are column names, the fixed ID, ATTACHMENTPATH and CREATORNUM, and the derived _ID and
	 * _ATTACHMENTPATH keys; values may be null.
	 */
	private Map<String, Object> data = new HashMap<String,Object>();

	private Form form;

	private Record mainRecord;

	/**
	 * vrecord must have a main record with a form, otherwise a NullPointerException is thrown
	 * before init runs.
	 */
	public QueryResultRow(VirtualRecord vrecord, List<String> fieldList) {
		mainRecord = vrecord.getMainRecord();
		this.form = mainRecord.getForm();
		// 将VirtualRecord转换为QueryResultRow，同时过滤字段。
		init(vrecord, fieldList);
	}

	public QueryResultRow(VirtualRecord vrecord) {
		mainRecord = vrecord.getMainRecord();
		this.form = mainRecord.getForm();
		// 将VirtualRecord转换为QueryResultRow，同时过滤字段。
		init(vrecord, form.getFieldNames());
	}

	public QueryResultRow(VirtualRecord vrecord, boolean forQuery) {
		mainRecord = vrecord.getMainRecord();
		this.form = mainRecord.getForm();
		// 将VirtualRecord转换为QueryResultRow，同时过滤字段。
		init(vrecord, this.form.getFieldNamesInList());
	}

	private void init(VirtualRecord vrecord, List<String> fieldList) {
		// 填充recordId
		data.put("ID", mainRecord.getId());
		data.put("ATTACHMENTPATH", mainRecord.getAttachmentPath());

		for (String fieldName : fieldList) {
			String fieldType = form.fieldType(fieldName);
			// get column name
			String columnName = form.tableFieldName(fieldName);
			try {
				if ("reference".equals(fieldType)) {
					String sfieldName = form.fieldAttr(fieldName,
							"sourceFieldName");
					// dependOn picks the referenced record to read from; when it equals fieldName,
					// that record's id is also stored under FIELDNAME_ID.
					String dependOn = QueryRecordSqlBuilder.dependOn(form, fieldName);
					String sfieldType = form.fieldAttr(fieldName,
							"sourceFieldType");

					Record srecord = vrecord.getReferencedRecords().get(
							dependOn);
					if (srecord != null) {
						// 标准化字段的ID
						if (fieldName.equals(dependOn))
							data.put(fieldName.toUpperCase() + "_" + "ID",
									srecord.getId());
						// The value comes from the referenced record's column for sourceFieldName
						// but is stored under this form's column for the field.
						data.put(form.tableFieldName(fieldName), srecord
								.getData().get(
										srecord.getForm().tableFieldName(
												sfieldName)));
						// For file-like source types, the referenced record's id goes under the
						// dependOn key and its attachment path under this field's key.
						if ("image".equals(sfieldType)
								|| "attachment".equals(sfieldType)
								|| "html".equals(sfieldType)
								|| "webpage2".equals(sfieldType)) {
							data.put(dependOn.toUpperCase() + "_" + "ID",srecord.getId());
							// 标准化字段的附件路径
							data
									.put(fieldName.toUpperCase() + "_"
											+ "ATTACHMENTPATH", srecord
											.getAttachmentPath());
						}
					} else {
						// 为引用为空
						data.put(columnName, null);
					}
				} else if ("image".equals(fieldType)
						|| "attachment".equals(fieldType)
						|| "html".equals(fieldType)
						|| "webpage2".equals(fieldType)) {
					// get value according to field name
					data.put(columnName, mainRecord.getData().get(columnName));
					// 标准化字段的附件路径
					data.put(fieldName.toUpperCase() + "_"
							+ "ATTACHMENTPATH", mainRecord
							.getAttachmentPath());
				} else if ("comment".equals(fieldType) || "embed".equals(fieldType)) {
					// 这里不需要放入ID和附件的标准字段
				} else {
					// get value according to field name
					data.put(columnName, mainRecord.getData().get(columnName));
				}
			}catch(Exception ex) {
				// A failure on one field stores null for its column and moves on to the next
				// field.
				data.put(columnName, null);
			}
		}
		// 标准化字段的CreatorNum
		data.put("CREATORNUM", mainRecord.getData().get("CREATORNUM"));

	}

	public Record getMainRecord() {
		return this.mainRecord;
	}

	public Form getForm() {
		return this.form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	public void setValue(String name, Object value) {
		data.put(name, value);
	}

	/**
	 * get value by name
	 * 
	 * @param name
	 *            column name
	 * @return
	 */
	public Object getValue(String name) {
		try {
			// Returns null both for a missing key and for a key stored with null, such as an empty
			// reference.
			return data.get(name);
		} catch (Exception ex) {
			// 返回为null没关系。
			return null;
		}
	}
	

	public Set<String> columnNames() {
		// The key set is a view of the current map, so later setValue calls show up in it.
		return data.keySet();
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		// Replacing the map drops every value that init computed, including ID and CREATORNUM.
		this.data = data;
	}

	@Override
	public String getId() {
		// Matches the ID entry that init stored, unless setValue or setData has changed it since.
		return this.mainRecord.getId();
	}

}
