package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemSerializer;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.security.FieldAclChecker;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 记录查询结果行的entry：
 * &lt;entry&gt;&lt;id/&gt;&lt;no/&gt;&lt;created/&gt;...&lt;content type="xml"&gt;&lt;record&gt;
 * &lt;字段名 value="数据库值"&gt;显示值&lt;/字段名&gt;...&lt;/record&gt;&lt;/content&gt;&lt;/entry&gt;
 * 引用字段带被引用记录的id属性，附件类字段带附件目录attachmentPath属性。
 */
public class QueryResultRowSerializer implements ItemSerializer {

	public String serialize(Item item) {
		QueryResultRow row;
		if (item instanceof QueryResultRow) {
			row = (QueryResultRow) item;
		} else if (item instanceof Record) {
			Record r = (Record) item;
			row = new QueryResultRow(VirtualRecordOperator.getVirtualRecord(r, false));
			row.setNo(r.getNo());
		} else {
			throw new ItemException("不能序列化的对象：" + (item == null ? null : item.getClass().getName()));
		}
		Form form = row.getForm();
		Record main = row.getMainRecord();
		SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		sb.append("<entry>");
		sb.append("<id>" + VirtualRecordSerializer.escape(row.getId()) + "</id>");
		sb.append("<no>" + row.getNo() + "</no>");
		sb.append("<formId>" + VirtualRecordSerializer.escape(form.getId()) + "</formId>");
		Date created = main == null ? null : main.getCreated();
		Date updated = main == null ? null : main.getUpdated();
		sb.append("<created>" + (created == null ? "" : dtf.format(created)) + "</created>");
		sb.append("<updated>" + (updated == null ? "" : dtf.format(updated)) + "</updated>");
		sb.append("<creatorname>" + VirtualRecordSerializer.escape(main == null ? null : main.getCreatorname()) + "</creatorname>");
		sb.append("<creatornum>" + VirtualRecordSerializer.escape(main == null ? null : main.getCreatornum()) + "</creatornum>");
		sb.append("<updatorname>" + VirtualRecordSerializer.escape(main == null ? null : main.getUpdatorname()) + "</updatorname>");
		sb.append("<updatornum>" + VirtualRecordSerializer.escape(main == null ? null : main.getUpdatornum()) + "</updatornum>");
		Object ap = row.getValue(TableConstants.ATTACHMENT_PATH);
		sb.append("<attachmentPath>" + VirtualRecordSerializer.escape(ap == null ? null : ap.toString()) + "</attachmentPath>");
		sb.append("<content type=\"xml\"><record>");
		FieldAclChecker acl = null;
		try {
			acl = form.getFieldAclChecker();
		} catch (Exception ex) {
			throw new ItemException("无法获取字段权限检查器：" + ex.getMessage());
		}
		for (String fieldName : form.getFieldNames()) {
			if (TableConstants.isSystemField(fieldName)) {
				continue;
			}
			String column = form.tableFieldName(fieldName);
			if (!row.getData().containsKey(column)) {
				continue;
			}
			boolean canQuery = true;
			try {
				canQuery = acl == null || acl.canQuery(fieldName);
			} catch (Exception ex) {
				canQuery = false;
			}
			Object value = canQuery ? row.getValue(column) : null;
			String fieldType = form.fieldType(fieldName);
			Form owner = form;
			String ownerField = fieldName;
			sb.append("<" + fieldName);
			if ("reference".equals(fieldType)) {
				owner = Form.load(form.fieldAttr(fieldName, "sourceFormId"));
				ownerField = form.fieldAttr(fieldName, "sourceFieldName");
				String dependOn = QueryRecordSqlBuilder.dependOn(form, fieldName);
				Object refId = row.getValue(dependOn.toUpperCase() + "_ID");
				if (refId == null && main != null && main.getData() != null) {
					refId = main.getData().get(form.tableFieldName(dependOn));
				}
				sb.append(" id=\"" + (refId == null ? "" : VirtualRecordSerializer.escape(refId.toString())) + "\"");
				Object rap = row.getValue(fieldName.toUpperCase() + "_ATTACHMENTPATH");
				if (rap != null) {
					sb.append(" attachmentPath=\"" + VirtualRecordSerializer.escape(rap.toString()) + "\"");
				}
			}
			if (owner == null || owner.getId() == null) {
				sb.append("></" + fieldName + ">");
				continue;
			}
			sb.append(" value=\"" + VirtualRecordSerializer.escape(VirtualRecordSerializer.rawValue(owner, ownerField, value)) + "\">");
			sb.append(VirtualRecordSerializer.escape(VirtualRecordSerializer.displayValue(owner, ownerField, value, false)));
			sb.append("</" + fieldName + ">");
		}
		sb.append("</record></content>");
		sb.append("</entry>");
		return sb.toString();
	}

	public Item deserialize(String xml) {
		throw new ItemException("查询结果不能反序列化");
	}

	public String transform(Item item) {
		if (item instanceof QueryResultRow) {
			Record main = ((QueryResultRow) item).getMainRecord();
			return main == null ? item.getId() : main.outlineString();
		}
		return item == null ? "" : item.getId();
	}
}
