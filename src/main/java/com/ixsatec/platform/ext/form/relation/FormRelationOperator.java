package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 表单之间的关系（引用、嵌入、多对多）。关系来自表单定义中的字段（sourceFormId），
 * 以及表formrelation（mainformid、relateformid、relationtype、fieldname）。
 */
public class FormRelationOperator {

	/**
	 * 与表单直接相关的表单：“相关表单ID_本表单中的关系字段名”
	 */
	public List<String> directRelateFormsByFormId(String formId) {
		Set<String> result = new LinkedHashSet<String>();
		Form form = Form.load(formId);
		if (form != null && form.getId() != null) {
			for (String fieldName : form.getFieldNames()) {
				String fieldType = form.fieldType(fieldName);
				String sformId = form.fieldAttr(fieldName, "sourceFormId");
				if (sformId == null || sformId.trim().length() == 0 || sformId.equals(formId)) {
					continue;
				}
				if ("reference".equals(fieldType)) {
					// 同一被引用记录只列出主引用字段
					if (!fieldName.equals(QueryRecordSqlBuilder.dependOn(form, fieldName))) {
						continue;
					}
					result.add(sformId + "_" + fieldName);
				} else if ("embed".equals(fieldType) || "manytomany".equals(fieldType)) {
					result.add(sformId + "_" + fieldName);
				}
			}
		}
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(
					"SELECT relateformid, fieldname FROM formrelation WHERE mainformid=?");
			ps.setString(1, formId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String rformId = rs.getString(1);
				String fieldName = rs.getString(2);
				if (rformId == null || rformId.equals(formId) || form == null || form.getId() == null) {
					continue;
				}
				String fieldType = form.fieldType(fieldName);
				if (fieldType == null || fieldType.length() == 0) {
					continue;
				}
				result.add(rformId + "_" + fieldName);
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
		}
		return new ArrayList<String>(result);
	}

	/**
	 * 表单直接关联的表单ID（引用、嵌入、多对多的来源表单）
	 */
	public static List<String> sourceFormIds(Form form) {
		Set<String> ids = new LinkedHashSet<String>();
		for (String fieldName : form.getFieldNames()) {
			String fieldType = form.fieldType(fieldName);
			if ("reference".equals(fieldType) || "embed".equals(fieldType) || "manytomany".equals(fieldType)) {
				String sformId = form.fieldAttr(fieldName, "sourceFormId");
				if (sformId != null && sformId.trim().length() > 0 && !sformId.equals(form.getId())) {
					ids.add(sformId);
				}
			}
		}
		for (String sformId : VirtualRecordOperator.manyToManyFormIds(form)) {
			if (!sformId.equals(form.getId())) {
				ids.add(sformId);
			}
		}
		return new ArrayList<String>(ids);
	}

	/**
	 * 空间中的全部表单ID
	 */
	public static List<String> spaceFormIds(String spaceId) {
		List<String> ids = new ArrayList<String>();
		if (spaceId == null) {
			return ids;
		}
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement("SELECT ID FROM form WHERE col_workspaceid=? ORDER BY created");
			ps.setString(1, spaceId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("读取空间中的表单时出错", ex);
		}
		return ids;
	}

	/**
	 * 空间中引用、嵌入了表单或与之有多对多关系的其他表单
	 */
	public static List<Form> referencingForms(Form form) {
		List<Form> forms = new ArrayList<Form>();
		for (String id : spaceFormIds(form.getSpaceId())) {
			if (id.equals(form.getId())) {
				continue;
			}
			Form f = Form.load(id);
			if (f == null || f.getId() == null) {
				continue;
			}
			if (sourceFormIds(f).contains(form.getId())) {
				forms.add(f);
			}
		}
		return forms;
	}

	/**
	 * 删除与表单有关的关系记录
	 */
	public static void deleteRelations(String formId) {
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement("DELETE FROM formrelation WHERE mainformid=? OR relateformid=?");
			ps.setString(1, formId);
			ps.setString(2, formId);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("删除表单关系时出错", ex);
		}
	}
}
