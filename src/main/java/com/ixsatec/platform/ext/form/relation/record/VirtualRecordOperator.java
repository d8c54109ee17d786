package com.ixsatec.platform.ext.form.relation.record;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.relation.manytomany.M2MUtils;
import com.ixsatec.platform.ext.form.relation.manytomany.ManyToManyOperator;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NodeList;

/**
 * 虚拟记录操作：读取记录及其引用记录、嵌入记录；按条件删除记录（连带删除嵌入记录和多对多关系）
 */
public class VirtualRecordOperator {

	// 本线程已读取的被引用记录：formId#recordId -> Record
	private static final ThreadLocal<Map<String, Record>> records = new ThreadLocal<Map<String, Record>>() {
		protected Map<String, Record> initialValue() {
			return new HashMap<String, Record>();
		}
	};

	public static void clearThreadLocal() {
		records.remove();
	}

	/**
	 * 读取记录及其引用记录、嵌入记录
	 * 
	 * @param forUpdate
	 *            为true时不使用本线程缓存的记录
	 */
	public static VirtualRecord getVirtualRecord(Record record, boolean forUpdate) {
		Form form = record.getForm();
		Record main = record;
		if (record.getCreated() == null || forUpdate) {
			main = (Record) record.getContext().load(record);
			if (main == null) {
				throw new PersistenceException("记录不存在：" + record.getId());
			}
			main.setAction(record.getAction());
			if (record.getNo() != 0) {
				main.setNo(record.getNo());
			}
		}
		VirtualRecord vr = new VirtualRecord();
		vr.setMainRecord(main);
		loadReferencedRecords(vr, form, main, !forUpdate);
		loadEmbeddedRecords(vr, form, main.getId());
		return vr;
	}

	/**
	 * 载入引用字段（按dependOn字段）所引用的记录
	 */
	static void loadReferencedRecords(VirtualRecord vr, Form form, Record main, boolean useCache) {
		for (String fieldName : form.getReferenceFieldNames()) {
			String dependOn = QueryRecordSqlBuilder.dependOn(form, fieldName);
			if (vr.getReferencedRecords().containsKey(dependOn)) {
				continue;
			}
			Object rid = main.getData() == null ? null : main.getData().get(form.tableFieldName(dependOn));
			if (rid == null || rid.toString().trim().length() == 0) {
				continue;
			}
			String sformId = form.fieldAttr(dependOn, "sourceFormId");
			if (sformId == null || sformId.trim().length() == 0) {
				sformId = form.fieldAttr(fieldName, "sourceFormId");
			}
			Record srecord = loadRecord(sformId, toId(rid), useCache);
			if (srecord != null) {
				vr.getReferencedRecords().put(dependOn, srecord);
			}
		}
	}

	/**
	 * 载入嵌入字段的子记录（按ID排序）
	 */
	static void loadEmbeddedRecords(VirtualRecord vr, Form form, String recordId) {
		if (recordId == null) {
			return;
		}
		for (String embedFieldName : form.getEmbedFieldNames()) {
			List<Record> list = new ArrayList<Record>();
			Form sform = Form.load(form.fieldAttr(embedFieldName, "sourceFormId"));
			if (sform != null && sform.getId() != null) {
				for (String id : findEmbeddedIds(form, embedFieldName, sform, recordId)) {
					Record r = loadRecord(sform.getId(), id, false);
					if (r != null) {
						list.add(r);
					}
				}
			}
			vr.getEmbeddedRecords().put(embedFieldName, list);
		}
	}

	/**
	 * 嵌入表单中属于某条主记录的子记录ID
	 */
	public static List<String> findEmbeddedIds(Form form, String embedFieldName, Form sform, String recordId) {
		List<String> ids = new ArrayList<String>();
		String fk = QueryRecordSqlBuilder.embedLinkColumn(form, embedFieldName, sform);
		if (fk == null || !recordId.matches("\\d+")) {
			return ids;
		}
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(
					"SELECT ID FROM " + sform.getTableName() + " WHERE " + fk + "=? ORDER BY ID");
			ps.setInt(1, Integer.parseInt(recordId));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("读取嵌入记录时出错", ex);
		}
		return ids;
	}

	private static Record loadRecord(String formId, String id, boolean useCache) {
		if (formId == null || id == null) {
			return null;
		}
		String key = formId + "#" + id;
		if (useCache) {
			Record r = records.get().get(key);
			if (r != null) {
				return r;
			}
		}
		try {
			Form sform = Form.load(formId);
			if (sform == null || sform.getId() == null) {
				return null;
			}
			Record r = new Record(sform);
			r.setId(id);
			r = (Record) r.getContext().load(r);
			if (r != null) {
				records.get().put(key, r);
			}
			return r;
		} catch (Exception ex) {
			return null;
		}
	}

	private static String toId(Object value) {
		if (value instanceof Number) {
			return String.valueOf(((Number) value).longValue());
		}
		return value.toString().trim();
	}

	/**
	 * 按条件（formId、bq）删除记录，连带删除嵌入表单中的子记录和多对多关系；
	 * 记录被其他表单引用时由数据表的外键拒绝删除
	 */
	public static void deleteVirtualRecord(URIInstance inst) {
		String formId = inst.getString("formId");
		Form form = Form.load(formId);
		if (form == null || form.getId() == null) {
			throw new PersistenceException("表单不存在：" + formId);
		}
		QueryRecordSqlBuilder builder = new QueryRecordSqlBuilder();
		builder.setSelectType(QueryRecordSqlBuilder.SELECT_ID);
		builder.setKeepPaging(false);
		URIInstance query = new URIInstance();
		query.addParam("formId", formId);
		query.addParam("bq", inst.getString("bq"));
		query.addParam("selector", inst.getString("selector"));
		String sql = builder.build(query);
		List<String> ids = new ArrayList<String>();
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new PersistenceException("查询要删除的记录时出错", ex);
		}
		for (String id : ids) {
			delete(form, id, 0);
		}
	}

	private static void delete(Form form, String id, int depth) {
		if (depth > 10) {
			return;
		}
		// 嵌入表单中的子记录
		for (String embedFieldName : form.getEmbedFieldNames()) {
			Form sform = Form.load(form.fieldAttr(embedFieldName, "sourceFormId"));
			if (sform == null || sform.getId() == null) {
				continue;
			}
			for (String cid : findEmbeddedIds(form, embedFieldName, sform, id)) {
				delete(sform, cid, depth + 1);
			}
		}
		// 多对多关系
		deleteManyToMany(form, id);
		// 删除记录本身
		Record r = new Record(form);
		r.setId(id);
		r.getContext().delete(r);
		records.get().remove(form.getId() + "#" + id);
	}

	private static void deleteManyToMany(Form form, String id) {
		for (String sformId : manyToManyFormIds(form)) {
			Form sform = Form.load(sformId);
			if (sform == null || sform.getId() == null) {
				continue;
			}
			String rtable = ManyToManyOperator.relationTableName(form.getTableId(), sform.getTableId());
			if (QueryRecordSqlBuilder.columnNames(rtable) == null) {
				continue;
			}
			try {
				Connection con = TransactionContext.getConnection();
				PreparedStatement ps = con.prepareStatement("DELETE FROM " + rtable + " WHERE " + M2MUtils.getIDName(form.getTableId()) + "=?");
				ps.setInt(1, Integer.parseInt(id));
				ps.executeUpdate();
				ps.close();
			} catch (Exception ex) {
				throw new PersistenceException("删除多对多关系时出错", ex);
			}
		}
	}

	/**
	 * 与表单有多对多关系的表单
	 */
	public static List<String> manyToManyFormIds(Form form) {
		List<String> ids = new ArrayList<String>();
		NodeList nl = form.evaluateXpath("/entry/content/form/relations/relation[@type='manytomany']") == null ? null : form.evaluateXpath(
				"/entry/content/form/relations/relation[@type='manytomany']").nodelist();
		for (int i = 0; nl != null && i < nl.getLength(); i++) {
			if (nl.item(i).getAttributes().getNamedItem("formId") != null) {
				String fid = nl.item(i).getAttributes().getNamedItem("formId").getNodeValue();
				if (!ids.contains(fid)) {
					ids.add(fid);
				}
			}
		}
		for (String fieldName : form.fieldNamesByType("manytomany")) {
			String fid = form.fieldAttr(fieldName, "sourceFormId");
			if (fid != null && fid.length() > 0 && !ids.contains(fid)) {
				ids.add(fid);
			}
		}
		return ids;
	}
}
