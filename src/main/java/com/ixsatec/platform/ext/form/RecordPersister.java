package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.ext.form.attachment.AttachmentFileManager;
import com.ixsatec.platform.ext.form.attachment.FileDatabase;
import com.ixsatec.platform.ext.form.crawl.WebpageSaver;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.FillRecord;
import com.ixsatec.platform.ext.form.formula.FormulaEval;
import com.ixsatec.platform.ext.form.formula.FormulaEvalPoolFactory;
import com.ixsatec.platform.ext.form.formula.RecordValidator;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.formula.SystemMacros;
import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.form.serial.SerialNo;
import com.ixsatec.platform.ext.form.serial.SerialNoFactory;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.process.TriggerAction;
import com.ixsatec.platform.ext.form.trigger.process.TriggerActionPoolFactory;
import com.ixsatec.platform.ext.fulltext.LuceneIndexOperator;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemEvent;
import com.ixsatec.platform.model.base.ItemListener;
import com.ixsatec.platform.model.base.ItemPersister;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.model.security.FieldAclChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.workspace.Workspace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BasicDynaBean;
import org.apache.commons.beanutils.DynaBean;

/**
 * 记录的持久化
 * 记录保存在表单的数据表TAB&lt;tableId&gt;中。保存时依次：执行保存前的触发器（记录追踪）、编流水号、
 * 重算公式字段、校验（必填、范围与长度、唯一），写数据表及HTML字段内容，执行保存后的触发器，
 * 提交后更新全文索引；删除时执行删除触发器、删除附件。
 */
public class RecordPersister implements ItemPersister {

	/** 开发空间中每个表单的最大记录数 */
	public static final int MAX_RECORDS_IN_TEST_SPACE = 400;

	/**
	 * 提交后更新全文索引
	 */
	private static final ItemListener INDEX_LISTENER = new ItemListener() {
		public void notify(ItemEvent e) {
			Record r = (Record) e.getItem();
			try {
				LuceneIndexOperator lio = LuceneIndexOperator.getInst();
				if (e.getType() == ItemEvent.CREATE) {
					lio.addRecordIndex(r);
				} else if (e.getType() == ItemEvent.UPDATE) {
					lio.updateRecordIndex(r);
				} else {
					lio.deleteRecordIndex(r);
				}
			} catch (Throwable t) {
				if (SystemConfig.getInstance().isDebug()) {
					t.printStackTrace();
				}
			}
			if (e.getType() == ItemEvent.DELETE && r.getAttachmentPath() != null && r.getAttachmentPath().trim().length() > 0) {
				try {
					new AttachmentDeleter().delete(r);
				} catch (Throwable t) {
				}
			}
		}
	};

	/**
	 * HTML类字段保存在附件数据库中的内容
	 */
	public static String loadAttachmentContent(Record r, String fieldName) {
		if (r.getId() == null) {
			return null;
		}
		try {
			return FileDatabase.get().loadHtml(r.getForm().getId(), r.getId(), fieldName);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * 附件、图片字段的附件列表：&lt;feed&gt;&lt;entry&gt;&lt;id&gt;附件ID&lt;/id&gt;...&lt;/entry&gt;&lt;/feed&gt;
	 */
	public static String loadAttachmentXml(Record r, String fieldName) {
		Form form = r.getForm();
		String column = form.tableFieldName(fieldName);
		Object value = null;
		if (r.getData() != null && r.getData().getDynaClass().getDynaProperty(column) != null) {
			value = r.getData().get(column);
		}
		if (value == null && r.getId() != null) {
			PreparedStatement ps = null;
			try {
				ps = TransactionContext.getConnection().prepareStatement(
						"SELECT " + column + " FROM " + form.getTableName() + " WHERE ID = ?");
				ps.setInt(1, Integer.parseInt(r.getId()));
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					value = FormPersister.clobToString(rs.getObject(1));
				}
			} catch (Exception ex) {
				throw new PersistenceException("读取附件列表出错", ex);
			} finally {
				ItemTable.close(ps);
			}
		}
		if (value == null || value.toString().trim().length() == 0) {
			return "<feed></feed>";
		}
		return value.toString();
	}

	public Item load(Item item) {
		Record record = (Record) item;
		Form form = record.getForm();
		if (form.getId() == null) {
			throw new PersistenceException("记录所属的表单不存在");
		}
		Record result = new Record(form);
		if (record.getId() == null || record.getId().trim().length() == 0) {
			return result;
		}
		DynaBean bean;
		try {
			Integer.parseInt(record.getId().trim());
		} catch (NumberFormatException ex) {
			return result;
		}
		bean = DatabaseModel.getInstance().load(record.getId().trim(), form.getTableName(), TransactionContext.getConnection());
		if (bean != null) {
			result.setData((BasicDynaBean) bean);
		}
		result.setAction(record.getAction());
		return result;
	}

	public Item create(Item item) {
		Record record = (Record) item;
		Form form = record.getForm();
		if (form.getId() == null) {
			throw new PersistenceException("记录所属的表单不存在");
		}
		String tableName = form.getTableName();
		Connection con = TransactionContext.getConnection();
		TriggerAction ta = null;
		SerialNo so = null;
		String[] sn = null;
		int prevAllSN = -1;
		try {
			// 系统字段
			Timestamp now = new Timestamp(System.currentTimeMillis());
			if (record.getCreated() == null) {
				record.setCreated(now);
			}
			if (record.getUpdated() == null) {
				record.setUpdated(now);
			}
			fillUser(record, true);
			// 无权创建的字段不保存
			FieldAclChecker acl = fieldAclChecker(form);
			if (acl != null) {
				for (String fieldName : form.getFieldNames()) {
					if (!acl.canCreate(fieldName) && hasColumn(record, form, fieldName)) {
						record.set(form.tableFieldName(fieldName), null);
					}
				}
			}
			if (form.getFileFields().size() > 0 && (record.getAttachmentPath() == null || record.getAttachmentPath().trim().length() == 0)) {
				String baseDir = SystemConfig.getInstance().getProperty("attachment.base") + "/" + form.getId();
				record.setAttachmentPath(AttachmentFileManager.createResourceDir(baseDir));
			}

			// 保存前的触发器（记录追踪）
			ta = borrowTriggerAction(form);
			if (ta != null && ta.hasCreatePickup()) {
				ExecutionContext ec = executionContext("create", record, record, true);
				ta.executePickup(ec);
			}

			// 流水号：未填写时按规则增长
			String serialFieldName = form.getSerialFieldName();
			if (serialFieldName != null && isBlank(record.getData().get(form.tableFieldName(serialFieldName)))) {
				so = SerialNoFactory.getSerial(form.getId());
				if (so != null) {
					prevAllSN = so.getAllSNInteger() == null ? -1 : so.getAllSNInteger();
					TransactionContext.setIncreaseTextSerial();
					sn = so.increase();
				}
			}

			// 公式计算
			recalculate(record, sn);
			if (serialFieldName != null && sn != null && isBlank(record.getData().get(form.tableFieldName(serialFieldName)))) {
				// 流水号字段没有公式时使用总流水号
				record.set(form.tableFieldName(serialFieldName), sn[0]);
			}

			validate(form, record, null);
			checkTestSpace(form, con);

			// 写数据表
			int id = nextId(tableName, con);
			record.setId(String.valueOf(id));
			DatabaseModel.getInstance().insert(record.getData(), con, tableName);
			SequenceGenerator.flush(tableName, TableConstants.ID_NAME);
			saveHtml(form, record);
			WebpageSaver.save(record);
			if (so != null && sn != null) {
				so.flush();
			}

			// 保存后的触发器
			if (ta != null) {
				ExecutionContext ec = executionContext("create", record, record, false);
				ta.execute(ec);
			}

			afterChange(form, record, ItemEvent.CREATE);
			return record;
		} catch (RuntimeException ex) {
			if (so != null && sn != null) {
				// 回退流水号
				so.decrease(prevAllSN);
			}
			throw wrap(ex, "创建记录出错");
		} finally {
			if (sn != null) {
				TransactionContext.clearIncreaseTextSerial();
			}
			returnTriggerAction(form, ta);
		}
	}

	public Item update(Item item) {
		Record record = (Record) item;
		Form form = record.getForm();
		if (form.getId() == null) {
			throw new PersistenceException("记录所属的表单不存在");
		}
		if (record.getId() == null) {
			throw new PersistenceException("要修改的记录没有ID");
		}
		String tableName = form.getTableName();
		Connection con = TransactionContext.getConnection();
		TriggerAction ta = null;
		try {
			Record old = (Record) load(record);
			if (old.getId() == null) {
				throw new PersistenceException("要修改的记录不存在或已被删除");
			}
			merge(form, record, old);

			// 保存前的触发器（记录追踪）
			ta = borrowTriggerAction(form);
			if (ta != null && ta.hasUpdatePickup()) {
				ExecutionContext ec = executionContext("update", record, old, true);
				ta.executePickup(ec);
			}

			// 公式计算，流水号保持原值
			String serialFieldName = form.getSerialFieldName();
			String[] sn = null;
			if (serialFieldName != null) {
				try {
					SerialNo so = SerialNoFactory.getSerial(form.getId());
					sn = so == null ? null : so.current();
				} catch (RuntimeException ex) {
					sn = null;
				}
			}
			recalculate(record, sn);
			if (serialFieldName != null) {
				String column = form.tableFieldName(serialFieldName);
				record.set(column, old.getData().get(column));
			}

			validate(form, record, record.getId());

			DatabaseModel.getInstance().update(record.getData(), con, tableName);
			saveHtml(form, record);
			WebpageSaver.save(record);

			// 保存后的触发器
			if (ta != null) {
				ExecutionContext ec = executionContext("update", record, old, false);
				ta.execute(ec);
			}

			afterChange(form, record, ItemEvent.UPDATE);
			return record;
		} catch (RuntimeException ex) {
			throw wrap(ex, "修改记录出错");
		} finally {
			returnTriggerAction(form, ta);
		}
	}

	public void delete(Item item) {
		Record record = (Record) item;
		Form form = record.getForm();
		if (form.getId() == null) {
			throw new PersistenceException("记录所属的表单不存在");
		}
		Connection con = TransactionContext.getConnection();
		TriggerAction ta = null;
		try {
			Record old = (Record) load(record);
			if (old.getId() == null) {
				return;
			}
			ta = borrowTriggerAction(form);
			if (ta != null && ta.hasDeletePickup()) {
				ExecutionContext ec = executionContext("delete", old, old, true);
				ta.executePickup(ec);
			}

			DatabaseModel.getInstance().delete(old.getData(), con, form.getTableName());
			try {
				FileDatabase.get().deleteByRecordId(form.getId(), old.getId());
			} catch (Exception ex) {
				if (SystemConfig.getInstance().isDebug()) {
					ex.printStackTrace();
				}
			}

			if (ta != null) {
				ExecutionContext ec = executionContext("delete", old, old, false);
				ta.execute(ec);
			}

			afterChange(form, old, ItemEvent.DELETE);
		} catch (RuntimeException ex) {
			throw wrap(ex, "删除记录出错");
		} finally {
			returnTriggerAction(form, ta);
		}
	}

	/**
	 * 只修改记录的一个字段（按字段名或列名），不重算公式、不执行触发器
	 */
	public void partialUpdate(Item item, String propertyName) {
		Record record = (Record) item;
		Form form = record.getForm();
		String column = form.tableFieldName(propertyName);
		if (record.getData().getDynaClass().getDynaProperty(column) == null) {
			column = propertyName.toUpperCase();
		}
		if (record.getData().getDynaClass().getDynaProperty(column) == null) {
			throw new PersistenceException("表单没有字段" + propertyName);
		}
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(
					"UPDATE " + form.getTableName() + " SET " + column + " = ?, UPDATED = ? WHERE ID = ?");
			Object value = record.getData().get(column);
			if (value == null) {
				ps.setNull(1, sqlType(form, propertyName));
			} else {
				ps.setObject(1, value);
			}
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setInt(3, Integer.parseInt(record.getId()));
			ps.executeUpdate();
			afterChange(form, record, ItemEvent.UPDATE);
		} catch (Exception ex) {
			throw new PersistenceException("修改记录出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public void lock(Item item) {
		throw new PersistenceException("记录不能锁定");
	}

	public void unlock(Item item) {
		throw new PersistenceException("记录不能解锁");
	}

	/**
	 * 以item中出现的字段值批量修改满足条件的记录
	 */
	public void bulkUpdate(Item item, URIInstance inst) {
		Record template = (Record) item;
		Form form = template.getForm();
		List<String> fieldNames = new ArrayList<String>(template.getUpdateFieldNames());
		if (fieldNames.isEmpty()) {
			throw new ValidationException("没有要修改的字段");
		}
		List<Integer> ids = new RecordFinder().findIds(inst);
		for (Integer id : ids) {
			Record r = new Record(form);
			r.setId(id.toString());
			r = (Record) load(r);
			if (r.getId() == null) {
				continue;
			}
			for (String fieldName : fieldNames) {
				String column = form.tableFieldName(fieldName);
				r.set(column, template.getData().get(column));
			}
			r.setAttachments(template.getAttachments());
			r.setUpdatorname(template.getUpdatorname());
			r.setUpdatornum(template.getUpdatornum());
			r.setUpdated(new Date());
			update(r);
		}
	}

	/**
	 * 删除满足条件（formId、bq）的记录
	 */
	public void bulkDelete(URIInstance inst) {
		Form form = Form.load(inst.getString("formId"));
		if (form.getId() == null) {
			throw new PersistenceException("表单不存在");
		}
		List<Integer> ids = new RecordFinder().findIds(inst);
		for (Integer id : ids) {
			Record r = new Record(form);
			r.setId(id.toString());
			delete(r);
		}
	}

	/**
	 * 修改时合并数据库中的原记录：XML中没有的字段、无权修改的字段保持原值，创建信息不变
	 */
	private void merge(Form form, Record record, Record old) {
		List<String> present = record.getUpdateFieldNames();
		FieldAclChecker acl = fieldAclChecker(form);
		for (String fieldName : form.getFieldNames()) {
			if (!hasColumn(record, form, fieldName)) {
				continue;
			}
			String column = form.tableFieldName(fieldName);
			String fieldType = form.fieldType(fieldName);
			boolean keep = !present.isEmpty() && !present.contains(fieldName);
			if (acl != null && !acl.canModify(fieldName)) {
				keep = true;
			}
			if (("attachment".equals(fieldType) || "image".equals(fieldType)) && isBlank(record.getData().get(column))) {
				// 附件由附件服务维护，未提交时保留
				keep = true;
			}
			if (keep) {
				record.set(column, old.getData().get(column));
			}
		}
		DynaBean od = old.getData();
		record.set(TableConstants.CREATED_NAME, od.get(TableConstants.CREATED_NAME));
		record.set(TableConstants.CREATOR_NAME, od.get(TableConstants.CREATOR_NAME));
		record.set(TableConstants.CREATOR_NUM, od.get(TableConstants.CREATOR_NUM));
		if (isBlank(record.getAttachmentPath())) {
			record.setAttachmentPath(old.getAttachmentPath());
		}
		// 未指定修改时间（或与原值相同）时取当前时间
		Object updated = record.getData().get(TableConstants.UPDATED_NAME);
		Object oupdated = od.get(TableConstants.UPDATED_NAME);
		if (updated == null || (oupdated != null && ((Date) updated).getTime() == ((Date) oupdated).getTime())) {
			record.setUpdated(new Date());
		}
		if (isBlank(record.getData().get(TableConstants.UPDATOR_NAME)) && isBlank(record.getData().get(TableConstants.UPDATOR_NUM))) {
			fillUser(record, false);
			if (isBlank(record.getData().get(TableConstants.UPDATOR_NAME))) {
				record.setUpdatorname((String) od.get(TableConstants.UPDATOR_NAME));
				record.setUpdatornum((String) od.get(TableConstants.UPDATOR_NUM));
			}
		}
	}

	/**
	 * 重算公式字段（流水号宏取sn）
	 */
	private void recalculate(Record record, String[] sn) {
		Form form = record.getForm();
		if (form.getFormulaFieldsCount() == 0 && sn == null) {
			return;
		}
		FormulaEval fe = FormulaEvalPoolFactory.borrowFormulaEval(form.getId());
		try {
			Map<String, Object> data = FormulaEval.recordData(record);
			putSerialMacros(data, sn);
			fe.evaluate(data);
			if (form.hasReferenceFormulaField()) {
				// 引用字段参与计算时回填后再算一次
				FillRecord.fill(record, data);
				data = FormulaEval.recordData(record);
				putSerialMacros(data, sn);
				fe.reset();
				fe.evaluate(data);
			}
			FillRecord.fill(record, data);
			Map<String, EvalError> errors = new HashMap<String, EvalError>(fe.getEvalErrors());
			for (EvalError error : errors.values()) {
				SyntaxErrorTranslator.translate(error);
			}
			record.setLastErrors(errors);
		} finally {
			FormulaEvalPoolFactory.returnFormulaEval(form.getId(), fe);
		}
	}

	private static void putSerialMacros(Map<String, Object> data, String[] sn) {
		if (sn == null) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			data.put(SystemMacros.SYS_MACROS[i], sn[i]);
			data.put(SystemMacros.SYS_ENG_MACROS[i], sn[i]);
		}
	}

	/**
	 * 校验：必填、数字范围与文本长度、唯一
	 */
	private void validate(Form form, Record record, String excludeId) {
		DynaBean data = record.getData();
		for (String fieldName : form.getGeneralRequiredFieldNames()) {
			String fieldType = form.fieldType(fieldName);
			// 附件在记录创建后上传
			if ("attachment".equals(fieldType) || "image".equals(fieldType) || !hasColumn(record, form, fieldName)) {
				continue;
			}
			Object value = data.get(form.tableFieldName(fieldName));
			if (isBlank(value) && !isHtmlGiven(record, fieldName)) {
				throw new ValidationException("字段“" + form.fieldLabel(fieldName) + "”不能为空");
			}
		}
		RecordValidator validator = null;
		try {
			validator = new RecordValidator(form);
		} catch (Exception ex) {
			validator = null;
		}
		for (String fieldName : form.getFieldNames()) {
			String fieldType = form.fieldType(fieldName);
			if (!hasColumn(record, form, fieldName)) {
				continue;
			}
			Object value = data.get(form.tableFieldName(fieldName));
			if (value == null) {
				continue;
			}
			if ("number".equals(fieldType)) {
				boolean ok;
				if (validator != null) {
					try {
						ok = validator.validate(fieldName, value);
					} catch (RuntimeException ex) {
						ok = false;
					}
				} else {
					ok = inRange(form, fieldName, value);
				}
				if (!ok) {
					throw new ValidationException("字段“" + form.fieldLabel(fieldName) + "”的值“" + value + "”超出允许的范围");
				}
			} else if ("text".equals(fieldType) || "multiline_text".equals(fieldType)) {
				boolean ok = validator != null ? validator.validate(fieldName, value) : withinLength(form, fieldName, value);
				if (!ok) {
					throw new ValidationException("字段“" + form.fieldLabel(fieldName) + "”的长度超过了" + form.fieldAttr(fieldName, "maxlen") + "个字符");
				}
			}
		}
		for (String fieldName : form.getUniqueFieldNames()) {
			if (!hasColumn(record, form, fieldName)) {
				continue;
			}
			String column = form.tableFieldName(fieldName);
			Object value = data.get(column);
			if (isBlank(value)) {
				continue;
			}
			PreparedStatement ps = null;
			try {
				ps = TransactionContext.getConnection().prepareStatement("SELECT COUNT(*) FROM " + form.getTableName()
						+ " WHERE " + column + " = ?" + (excludeId == null ? "" : " AND ID <> ?"));
				ps.setObject(1, value);
				if (excludeId != null) {
					ps.setInt(2, Integer.parseInt(excludeId));
				}
				ResultSet rs = ps.executeQuery();
				rs.next();
				if (rs.getInt(1) > 0) {
					throw new ValidationException("字段“" + form.fieldLabel(fieldName) + "”的值“"
							+ RecordSerializer.format(form, fieldName, form.fieldType(fieldName), value, true) + "”已经存在，该字段的值必须唯一");
				}
			} catch (ValidationException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new PersistenceException("检查唯一性出错", ex);
			} finally {
				ItemTable.close(ps);
			}
		}
	}

	/**
	 * 开发（测试）空间中每个表单的记录数不能超过400
	 */
	private static void checkTestSpace(Form form, Connection con) {
		if (SystemConfig.getInstance().isEnterpriseEdition() || SystemConfig.getInstance().isMVMEdition()
				|| form.getSpaceId() == null) {
			return;
		}
		Workspace ws;
		try {
			ws = Workspace.load(form.getSpaceId());
		} catch (Exception ex) {
			return;
		}
		if (ws == null || !Integer.valueOf(1).equals(ws.getIsTest())) {
			return;
		}
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("SELECT COUNT(*) FROM " + form.getTableName());
			ResultSet rs = ps.executeQuery();
			rs.next();
			if (rs.getInt(1) >= MAX_RECORDS_IN_TEST_SPACE) {
				throw new ValidationException("开发空间中每个表单的记录个数不能超过" + MAX_RECORDS_IN_TEST_SPACE);
			}
		} catch (ValidationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("读取数据表" + form.getTableName() + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	private static boolean inRange(Form form, String fieldName, Object value) {
		try {
			double v = Double.parseDouble(value.toString());
			String min = form.fieldAttr(fieldName, "minvalue");
			String max = form.fieldAttr(fieldName, "maxvalue");
			if (min != null && min.trim().length() > 0 && v < Double.parseDouble(min.trim())) {
				return false;
			}
			if (max != null && max.trim().length() > 0 && v > Double.parseDouble(max.trim())) {
				return false;
			}
		} catch (NumberFormatException ex) {
		}
		return true;
	}

	private static boolean withinLength(Form form, String fieldName, Object value) {
		try {
			return value.toString().length() <= Integer.parseInt(form.fieldAttr(fieldName, "maxlen").trim());
		} catch (Exception ex) {
			return true;
		}
	}

	private static boolean isHtmlGiven(Record record, String fieldName) {
		String content = record.getAttachments().get(fieldName);
		return content != null && stripCdata(content).trim().length() > 0;
	}

	/**
	 * 保存RecordAttachmentFilter取出的HTML字段内容
	 */
	private void saveHtml(Form form, Record record) {
		Map<String, String> attachments = record.getAttachments();
		if (attachments == null || attachments.isEmpty()) {
			return;
		}
		List<String> fieldNames = new ArrayList<String>();
		List<String> contents = new ArrayList<String>();
		for (Map.Entry<String, String> e : attachments.entrySet()) {
			String fieldType = form.fieldType(e.getKey());
			if (fieldType == null || fieldType.length() == 0 || "attachment".equals(fieldType) || "image".equals(fieldType)) {
				continue;
			}
			String fieldName = form.fieldAttr(e.getKey(), "name");
			String content = stripCdata(e.getValue() == null ? "" : e.getValue());
			if (content.trim().length() == 0) {
				FileDatabase.get().deleteHtmlByRecordId(form.getId(), record.getId(), fieldName);
			} else {
				fieldNames.add(fieldName);
				contents.add(content);
			}
		}
		if (!fieldNames.isEmpty()) {
			FileDatabase.get().saveHtml(form.getId(), record.getId(), fieldNames, contents);
		}
	}

	private static String stripCdata(String content) {
		int start = content.indexOf("<![CDATA[");
		int end = content.lastIndexOf("]]>");
		if (start > -1 && end > start) {
			return content.substring(start + 9, end);
		}
		return content;
	}

	/**
	 * 提交后更新全文索引，清除查询结果缓存
	 */
	private void afterChange(Form form, Record record, int type) {
		try {
			LatestForm.removeQueryResult(form.getId());
		} catch (Exception ex) {
		}
		TransactionContext.addItemEvent(new ItemEvent(record, type, INDEX_LISTENER));
	}

	/**
	 * 触发器执行上下文，同一记录保存前后使用同一个（见TransactionContext.getTriggerContext）
	 */
	private static ExecutionContext executionContext(String type, Record current, Record previous, boolean beforePersist) {
		ExecutionContext ec = current.getId() == null ? new ExecutionContext()
				: TransactionContext.getTriggerContext(current.getForm().getId(), current.getId());
		ec.setTriggerType(type);
		ec.setCurrentRecord(current);
		ec.setPreviousRecord(previous == null ? current : previous);
		ec.setBeforePersist(beforePersist);
		return ec;
	}

	private static TriggerAction borrowTriggerAction(Form form) {
		if (!form.isEnableTrigger()) {
			return null;
		}
		return TriggerActionPoolFactory.borrowFormulaEval(form.getId());
	}

	private static void returnTriggerAction(Form form, TriggerAction ta) {
		if (ta != null) {
			try {
				TriggerActionPoolFactory.returnFormulaEval(form.getId(), ta);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 分配新的记录ID，序列不存在或落后于数据表时先同步
	 */
	private static int nextId(String tableName, Connection con) {
		int id;
		try {
			id = SequenceGenerator.next(tableName, TableConstants.ID_NAME);
		} catch (Exception ex) {
			synchronized (RecordPersister.class) {
				try {
					SequenceGenerator.create(tableName, TableConstants.ID_NAME);
				} catch (Exception e) {
				}
				SequenceGenerator.sync(tableName, TableConstants.ID_NAME);
				id = SequenceGenerator.next(tableName, TableConstants.ID_NAME);
			}
		}
		if (exists(tableName, id, con)) {
			SequenceGenerator.sync(tableName, TableConstants.ID_NAME);
			id = SequenceGenerator.next(tableName, TableConstants.ID_NAME);
		}
		return id;
	}

	private static boolean exists(String tableName, int id, Connection con) {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("SELECT COUNT(*) FROM " + tableName + " WHERE ID = ?");
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		} catch (Exception ex) {
			throw new PersistenceException("读取数据表" + tableName + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 创建人、修改人未设置时取当前用户
	 */
	private static void fillUser(Record record, boolean creator) {
		SecurityContext sc = TransactionContext.getSecurityContext();
		String name = sc == null ? null : sc.getUserName();
		String num = sc == null ? null : sc.getAuthorityId();
		if (creator && isBlank(record.getData().get(TableConstants.CREATOR_NAME)) && isBlank(record.getData().get(TableConstants.CREATOR_NUM))) {
			record.setCreatorname(name);
			record.setCreatornum(num);
		}
		if (isBlank(record.getData().get(TableConstants.UPDATOR_NAME)) && isBlank(record.getData().get(TableConstants.UPDATOR_NUM))) {
			record.setUpdatorname(creator ? (String) record.getData().get(TableConstants.CREATOR_NAME) : name);
			record.setUpdatornum(creator ? (String) record.getData().get(TableConstants.CREATOR_NUM) : num);
		}
	}

	private static FieldAclChecker fieldAclChecker(Form form) {
		if (TransactionContext.getSecurityContext() == null || TransactionContext.isInTrigger()) {
			return null;
		}
		try {
			return form.getFieldAclChecker();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 字段在数据表中有对应的列
	 */
	private static boolean hasColumn(Record record, Form form, String fieldName) {
		try {
			return record.getData().getDynaClass().getDynaProperty(form.tableFieldName(fieldName)) != null;
		} catch (Exception ex) {
			return false;
		}
	}

	private static int sqlType(Form form, String fieldName) {
		String fieldType = form.fieldType(fieldName);
		return fieldType == null || fieldType.length() == 0 ? Types.VARCHAR : TableConstants.getSQLType(fieldType, fieldName);
	}

	private static boolean isBlank(Object value) {
		return value == null || value.toString().trim().length() == 0;
	}

	private static RuntimeException wrap(RuntimeException ex, String message) {
		if (ex instanceof ItemException) {
			return ex;
		}
		return new PersistenceException(message + (ex.getMessage() == null ? "" : "：" + ex.getMessage()), ex);
	}
}
