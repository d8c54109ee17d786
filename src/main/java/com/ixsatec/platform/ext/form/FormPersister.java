package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.database.PlatformSupport;
import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.ext.form.attachment.FileDatabase;
import com.ixsatec.platform.ext.form.dom.FormDocumentPoolFactory;
import com.ixsatec.platform.ext.form.filter.FilterFormulaEvalPoolFactory;
import com.ixsatec.platform.ext.form.filter.ReferenceFilterFormulaEvalPoolFactory;
import com.ixsatec.platform.ext.form.filter.app.AppFilterFormulaEvalPoolFactory;
import com.ixsatec.platform.ext.form.formula.FormulaEvalPoolFactory;
import com.ixsatec.platform.ext.form.formula.subtotal.SubtotalFormulaEvalPoolFactory;
import com.ixsatec.platform.ext.form.formula.sum.SumFormulaEvalPoolFactory;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.report.ReportActionPoolFactory;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.ext.form.trigger.process.TriggerActionPoolFactory;
import com.ixsatec.platform.ext.form.trigger.process.TriggerDefinitionListener;
import com.ixsatec.platform.ext.form.trigger.process.group.ContextRecordsFilterFormulaEvalPoolFactory;
import com.ixsatec.platform.ext.fulltext.FormIndexMapping;
import com.ixsatec.platform.ext.fulltext.LuceneIndexOperator;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemEvent;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemListener;
import com.ixsatec.platform.model.base.ItemPersister;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.w3c.dom.Node;

/**
 * 表单定义的持久化
 * 表单保存在form表中（定义XML在col_content），每个表单有自己的数据表TAB&lt;tableId&gt;，
 * 创建、修改表单时按字段定义创建或同步数据表结构，删除表单时删除数据表。
 */
public class FormPersister implements ItemPersister {

	public static final String FORM_TABLE = "form";

	private static final String TABLEID_SEQ_TABLE = "FORM";
	private static final String TABLEID_SEQ_FIELD = "COL_TABLEID";

	/**
	 * 读取表单定义XML（延迟加载表单内容时使用）
	 */
	public String readContent(String formId) {
		if (formId == null) {
			return null;
		}
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement("SELECT col_content FROM form WHERE id = ?");
			ps.setString(1, formId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return clobToString(rs.getObject(1));
			}
			return null;
		} catch (Exception ex) {
			throw new PersistenceException("读取表单定义出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 根据数据表ID取表单ID
	 */
	public String getFormIdByTableId(String tableId) {
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement("SELECT id FROM form WHERE col_tableid = ?");
			ps.setString(1, tableId);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception ex) {
			throw new PersistenceException("根据数据表查找表单出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 按空间和标识查找表单，找不到时返回null
	 */
	public Item findByLabel(String label, String spaceId) {
		PreparedStatement ps = null;
		try {
			String sql = "SELECT id FROM form WHERE col_label = ?" + (spaceId == null ? "" : " AND col_workspaceid = ?");
			ps = getConnection().prepareStatement(sql);
			ps.setString(1, label);
			if (spaceId != null) {
				ps.setString(2, spaceId);
			}
			ResultSet rs = ps.executeQuery();
			String id = rs.next() ? rs.getString(1) : null;
			ps.close();
			ps = null;
			if (id == null) {
				return null;
			}
			Form form = Form.load(id);
			return form == null || form.getId() == null ? null : form;
		} catch (PersistenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("按标识查找表单出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public Item load(Item item) {
		if (item == null || item.getId() == null) {
			return new Form();
		}
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement("SELECT * FROM form WHERE id = ?");
			ps.setString(1, item.getId());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return toForm(rs);
			}
			return new Form();
		} catch (Exception ex) {
			throw new PersistenceException("读取表单出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 由form表的当前行构造表单
	 */
	public static Form toForm(ResultSet rs) throws Exception {
		Form form = new Form();
		// 先设内容，设置标识时要修改定义文档
		form.setContent(clobToString(rs.getObject("col_content")));
		form.setId(rs.getString("id"));
		form.setName(rs.getString("col_name"));
		form.setTableId(rs.getString("col_tableid"));
		form.setDesc(rs.getString("col_desc"));
		form.setVersion(intValue(rs.getObject("col_version")));
		form.setXmlSchema(clobToString(rs.getObject("col_xmlschema")));
		form.setLock(intValue(rs.getObject("col_lock")));
		form.setSpaceId(rs.getString("col_workspaceid"));
		form.setAclLevel(intValue(rs.getObject("col_acllevel")));
		form.setPublick(intValue(rs.getObject("col_public")));
		form.setClassId(rs.getString("col_classid"));
		String productId = rs.getString("col_productid");
		form.setProductId(productId == null ? "0" : productId);
		form.setCreated(rs.getTimestamp("created"));
		form.setUpdated(rs.getTimestamp("updated"));
		form.setCreatorname(rs.getString("creatorname"));
		form.setCreatornum(rs.getString("creatornum"));
		form.setUpdatorname(rs.getString("updatorname"));
		form.setUpdatornum(rs.getString("updatornum"));
		String label = rs.getString("col_label");
		if (label != null && form.getContent() != null) {
			form.setLabel(label);
		}
		form.setEtag(form.getVersion() + "_" + (form.getUpdated() == null ? 0 : form.getUpdated().getTime()));
		form.setNeedsUpdate(false);
		return form;
	}

	public Item create(Item item) {
		Form form = (Form) item;
		Connection con = getConnection();
		PreparedStatement ps = null;
		try {
			if (form.getId() == null || form.getId().trim().length() == 0) {
				form.setId(UUID.randomUUID().toString());
			}
			if (form.getVersion() == null) {
				form.setVersion(1);
			}
			Date now = new Date();
			if (form.getCreated() == null) {
				form.setCreated(now);
			}
			form.setUpdated(now);
			if (form.getCreatorname() == null) {
				form.setCreatorname(form.getUpdatorname());
				form.setCreatornum(form.getUpdatornum());
			}
			if (form.getUpdatorname() == null) {
				form.setUpdatorname(form.getCreatorname());
				form.setUpdatornum(form.getCreatornum());
			}
			form.setTableId(nextTableId());
			String content = currentContent(form);

			ps = con.prepareStatement("INSERT INTO form (id, created, updated, col_name, col_label, col_desc, col_content, col_xmlschema, "
					+ "col_version, col_anonymous, col_lock, creatorname, creatornum, updatorname, updatornum, col_workspaceid, "
					+ "col_acllevel, col_public, col_tableid, col_classid, col_productid) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			int i = 1;
			ps.setString(i++, form.getId());
			ps.setTimestamp(i++, new Timestamp(form.getCreated().getTime()));
			ps.setTimestamp(i++, new Timestamp(form.getUpdated().getTime()));
			ps.setString(i++, form.getName());
			ps.setString(i++, form.getLabel());
			ps.setString(i++, form.getDesc());
			ps.setString(i++, content);
			ps.setString(i++, form.getXmlSchema());
			ps.setInt(i++, form.getVersion());
			ps.setInt(i++, 0);
			ps.setInt(i++, form.getLock());
			ps.setString(i++, form.getCreatorname());
			ps.setString(i++, form.getCreatornum());
			ps.setString(i++, form.getUpdatorname());
			ps.setString(i++, form.getUpdatornum());
			ps.setString(i++, form.getSpaceId());
			ps.setInt(i++, form.getAclLevel() == null ? 0 : form.getAclLevel());
			ps.setInt(i++, form.getPublick() == null ? 0 : form.getPublick());
			ps.setString(i++, form.getTableId());
			ps.setString(i++, form.getClassId());
			ps.setString(i++, form.getProductId() == null ? "0" : form.getProductId());
			ps.executeUpdate();

			// 创建数据表及其记录ID序列
			String tableName = TableConstants.tableName(form.getTableId());
			syncTable(form, con);
			try {
				SequenceGenerator.create(tableName, TableConstants.ID_NAME);
			} catch (Exception ex) {
				SequenceGenerator.set(tableName, TableConstants.ID_NAME, 0);
			}
			keepSerial(form, con);
			form.setContent(content);
			syncOptionTables(form, con);
			form.setEtag(form.getVersion() + "_" + form.getUpdated().getTime());
			form.setNeedsUpdate(false);
			clearCaches(form);
			definitionSaved(form);
			return form;
		} catch (PersistenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("创建表单出错：" + ex.getMessage(), ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public Item update(Item item) {
		Form form = (Form) item;
		Connection con = getConnection();
		PreparedStatement ps = null;
		try {
			Form old = (Form) load(form);
			if (old.getId() == null) {
				throw new PersistenceException("要修改的表单不存在");
			}
			// 数据表、创建信息不可修改
			form.setTableId(old.getTableId());
			form.setCreated(old.getCreated());
			form.setCreatorname(old.getCreatorname());
			form.setCreatornum(old.getCreatornum());
			form.setVersion((old.getVersion() == null ? 0 : old.getVersion()) + 1);
			form.setUpdated(new Date());
			if (form.getSpaceId() == null) {
				form.setSpaceId(old.getSpaceId());
			}
			String content = currentContent(form);
			ps = con.prepareStatement("UPDATE form SET updated = ?, col_name = ?, col_label = ?, col_desc = ?, col_content = ?, "
					+ "col_xmlschema = ?, col_version = ?, updatorname = ?, updatornum = ?, col_workspaceid = ?, col_acllevel = ?, "
					+ "col_public = ?, col_classid = ?, col_productid = ? WHERE id = ?");
			int i = 1;
			ps.setTimestamp(i++, new Timestamp(form.getUpdated().getTime()));
			ps.setString(i++, form.getName());
			ps.setString(i++, form.getLabel());
			ps.setString(i++, form.getDesc());
			ps.setString(i++, content);
			ps.setString(i++, form.getXmlSchema());
			ps.setInt(i++, form.getVersion());
			ps.setString(i++, form.getUpdatorname());
			ps.setString(i++, form.getUpdatornum());
			ps.setString(i++, form.getSpaceId());
			ps.setInt(i++, form.getAclLevel() == null ? 0 : form.getAclLevel());
			ps.setInt(i++, form.getPublick() == null ? 0 : form.getPublick());
			ps.setString(i++, form.getClassId());
			ps.setString(i++, form.getProductId() == null ? "0" : form.getProductId());
			ps.setString(i++, form.getId());
			ps.executeUpdate();
			form.setContent(content);
			syncTable(form, con);
			keepSerial(form, con);
			syncOptionTables(form, con);
			form.setEtag(form.getVersion() + "_" + form.getUpdated().getTime());
			form.setNeedsUpdate(false);
			clearCaches(form);
			definitionSaved(form);
			return form;
		} catch (PersistenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("修改表单出错：" + ex.getMessage(), ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public void delete(Item item) {
		final Form form = (Form) load(item);
		if (form.getId() == null) {
			return;
		}
		Connection con = getConnection();
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("DELETE FROM form WHERE id = ?");
			ps.setString(1, form.getId());
			ps.executeUpdate();
			ps.close();
			ps = null;

			String tableName = TableConstants.tableName(form.getTableId());
			for (String fieldName : optionFieldNames(form)) {
				execute(con, "DROP TABLE " + optionTableName(form, fieldName));
			}
			if (DatabaseModel.getInstance().getTable(tableName) != null) {
				// 其他表单的数据表引用本表的外键先删除（数据库和模型中）
				for (String[] key : PlatformSupport.foreignKeysTo(con, tableName)) {
					Table referencing = DatabaseModel.getInstance().getTable(key[0]);
					if (referencing != null && !key[0].equalsIgnoreCase(tableName)) {
						execute(con, "ALTER TABLE " + key[0] + " DROP CONSTRAINT " + key[1]);
						for (ForeignKey fk : referencing.getForeignKeys()) {
							if (key[1].equalsIgnoreCase(fk.getName())) {
								referencing.removeForeignKey(fk);
							}
						}
					}
				}
				DatabaseModel.getInstance().dropTable(tableName, con);
			}
			try {
				SequenceGenerator.drop(tableName, TableConstants.ID_NAME);
			} catch (Exception ex) {
			}
			execute(con, "DELETE FROM formserial WHERE formid = ?", form.getId());
			execute(con, "DELETE FROM formrelation WHERE mainformid = ? OR relateformid = ?", form.getId(), form.getId());
			execute(con, "DELETE FROM itemacl WHERE col_itemid = ?", form.getId());
			clearCaches(form);
			try {
				TriggerDefinitionListener.formDeleted(form.getId());
			} catch (Exception ex) {
				if (SystemConfig.getInstance().isDebug()) {
					ex.printStackTrace();
				}
			}

			// 提交后删除附件、全文索引
			TransactionContext.addItemEvent(new ItemEvent(form, ItemEvent.DELETE, new ItemListener() {
				public void notify(ItemEvent e) {
					try {
						new AttachmentDeleter().deleteAttachmentByForm(form);
						FileDatabase.get().asyncDeleteByFormId(form.getId());
					} catch (Throwable t) {
					}
					try {
						LuceneIndexOperator.getInst().asyncDeleteRecordIndexByFormId(form.getId(), form.getTableId());
						FormIndexMapping.formDeleted(form);
					} catch (Throwable t) {
					}
				}
			}));
		} catch (PersistenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("删除表单出错：" + ex.getMessage(), ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public void partialUpdate(Item item, String propertyName) {
		Form form = (Form) item;
		Connection con = getConnection();
		PreparedStatement ps = null;
		try {
			Form old = (Form) load(form);
			if (old.getId() == null) {
				throw new PersistenceException("要修改的表单不存在");
			}
			form.setVersion((old.getVersion() == null ? 0 : old.getVersion()) + 1);
			form.setUpdated(new Date());
			if ("content".equals(propertyName)) {
				String content = currentContent(form);
				ps = con.prepareStatement("UPDATE form SET col_content = ?, col_version = ?, updated = ?, updatorname = ?, updatornum = ? WHERE id = ?");
				ps.setString(1, content);
				ps.setInt(2, form.getVersion());
				ps.setTimestamp(3, new Timestamp(form.getUpdated().getTime()));
				ps.setString(4, form.getUpdatorname());
				ps.setString(5, form.getUpdatornum());
				ps.setString(6, form.getId());
				ps.executeUpdate();
				form.setContent(content);
				form.setTableId(old.getTableId());
				syncTable(form, con);
				keepSerial(form, con);
				syncOptionTables(form, con);
			} else {
				ItemTable table = new ItemTable(Form.class, FORM_TABLE);
				String column = ItemTable.column(propertyName);
				if (!table.getMappedProperties().containsKey(column)) {
					throw new PersistenceException("表单没有属性" + propertyName);
				}
				ps = con.prepareStatement("UPDATE form SET " + column + " = ?, col_version = ?, updated = ? WHERE id = ?");
				Object value = table.columnValue(form, column);
				if (value == null) {
					ps.setNull(1, table.getColumns().get(column));
				} else {
					ps.setObject(1, value);
				}
				ps.setInt(2, form.getVersion());
				ps.setTimestamp(3, new Timestamp(form.getUpdated().getTime()));
				ps.setString(4, form.getId());
				ps.executeUpdate();
			}
			form.setEtag(form.getVersion() + "_" + form.getUpdated().getTime());
			clearCaches(form);
			if ("content".equals(propertyName)) {
				definitionSaved(form);
			}
		} catch (PersistenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("修改表单出错：" + ex.getMessage(), ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public void lock(Item item) {
		setLock(item, 1);
	}

	public void unlock(Item item) {
		setLock(item, 0);
	}

	public void bulkUpdate(Item item, URIInstance inst) {
		throw new PersistenceException("不支持批量修改表单");
	}

	/**
	 * 删除满足条件（spaceId、bq）的所有表单
	 */
	public void bulkDelete(URIInstance inst) {
		if (inst.getString("spaceId") == null && inst.getString("bq") == null) {
			throw new PersistenceException("批量删除表单时必须指定空间或查询条件");
		}
		URIInstance q = new URIInstance();
		q.getParams().putAll(inst.getParams());
		q.addParam("start", 0);
		q.addParam("limit", -1);
		ItemFeed feed = new FormFinder().find(q);
		for (Item form : feed.getItems()) {
			delete(form);
		}
	}

	private void setLock(Item item, int lock) {
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement("UPDATE form SET col_lock = ? WHERE id = ?");
			ps.setInt(1, lock);
			ps.setString(2, item.getId());
			ps.executeUpdate();
			if (item instanceof Form) {
				((Form) item).setLock(lock);
			}
			FormCache.put(item.getId(), null);
		} catch (Exception ex) {
			throw new PersistenceException((lock == 1 ? "锁定" : "解锁") + "表单出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 把属性（标识、描述、版本、空间）写回定义后返回定义XML
	 */
	private String currentContent(Form form) {
		if (form.getDocument() == null || form.selectSingleNode("/entry/content/form") == null) {
			throw new PersistenceException("表单定义无效：缺少form节点");
		}
		if (form.getLabel() == null) {
			String label = form.evaluateXpath("/entry/content/form/@label").str();
			if (label == null || label.trim().length() == 0) {
				throw new PersistenceException("表单标识不能为空");
			}
			form.setLabel(label);
		} else {
			form.setLabel(form.getLabel());
		}
		if (form.getDesc() == null) {
			Node desc = form.selectSingleNode("/entry/content/form/desc");
			if (desc != null) {
				form.setDesc(desc.getTextContent());
			}
		}
		form.setContentLock(form.isContentLock());
		String content = form.getCurrentContent();
		if (content.startsWith("<?xml")) {
			content = content.substring(content.indexOf("?>") + 2).trim();
		}
		return content;
	}

	/**
	 * 分配新的数据表ID
	 */
	private static synchronized String nextTableId() {
		int id;
		try {
			id = SequenceGenerator.next(TABLEID_SEQ_TABLE, TABLEID_SEQ_FIELD);
		} catch (Exception ex) {
			// 序列还不存在时按已有表单的最大数据表ID建立
			int max = 0;
			try {
				Statement st = getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT col_tableid FROM form");
				while (rs.next()) {
					try {
						max = Math.max(max, Integer.parseInt(rs.getString(1).trim()));
					} catch (Exception e) {
					}
				}
				st.close();
			} catch (Exception e) {
			}
			try {
				SequenceGenerator.create(TABLEID_SEQ_TABLE, TABLEID_SEQ_FIELD);
			} catch (Exception e) {
			}
			SequenceGenerator.set(TABLEID_SEQ_TABLE, TABLEID_SEQ_FIELD, max);
			id = SequenceGenerator.next(TABLEID_SEQ_TABLE, TABLEID_SEQ_FIELD);
		}
		// 跳过已存在的数据表
		while (DatabaseModel.getInstance().getTable(TableConstants.tableName(String.valueOf(id))) != null) {
			id = SequenceGenerator.next(TABLEID_SEQ_TABLE, TABLEID_SEQ_FIELD);
		}
		SequenceGenerator.flush(TABLEID_SEQ_TABLE, TABLEID_SEQ_FIELD);
		return String.valueOf(id);
	}

	/**
	 * 按表单字段定义构造数据表结构
	 */
	public static Table buildTable(Form form) {
		Table tab = new Table();
		tab.setName(TableConstants.tableName(form.getTableId()));
		Column id = column(TableConstants.ID_NAME, Types.INTEGER, null);
		id.setPrimaryKey(true);
		id.setRequired(true);
		tab.addColumn(id);
		tab.addColumn(column(TableConstants.CREATED_NAME, Types.TIMESTAMP, null));
		tab.addColumn(column(TableConstants.UPDATED_NAME, Types.TIMESTAMP, null));
		tab.addColumn(column(TableConstants.CREATOR_NAME, Types.VARCHAR, "200"));
		tab.addColumn(column(TableConstants.CREATOR_NUM, Types.VARCHAR, "200"));
		tab.addColumn(column(TableConstants.UPDATOR_NAME, Types.VARCHAR, "200"));
		tab.addColumn(column(TableConstants.UPDATOR_NUM, Types.VARCHAR, "200"));
		tab.addColumn(column(TableConstants.ATTACHMENT_PATH, Types.VARCHAR, "256"));
		List<String> fieldNames = form.getFieldNames();
		for (String fieldName : fieldNames) {
			String fieldType = form.fieldType(fieldName);
			if (fieldType == null || TableConstants.isSystemField(fieldName) || "system".equals(fieldType)
					|| "comment".equals(fieldType) || "embed".equals(fieldType)) {
				continue;
			}
			String columnName = form.tableFieldName(fieldName);
			if (tab.findColumn(columnName, false) != null) {
				continue;
			}
			if ("reference".equals(fieldType)) {
				// 只有主引用字段（dependOn为自身）保存被引用记录的ID，有外键引用被引用表单的数据表的ID
				if (fieldName.equals(QueryRecordSqlBuilder.dependOn(form, fieldName))) {
					Column col = column(columnName, Types.INTEGER, null);
					tab.addColumn(col);
					Form sform = form.isKeepRefConstraint() ? Form.load(form.fieldAttr(fieldName, "sourceFormId")) : null;
					Table ft = sform == null || sform.getTableId() == null ? null : DatabaseModel.getInstance().getTable(sform.getTableName());
					if (ft != null) {
						ForeignKey fk = new ForeignKey(tab.getName() + "_" + columnName + "_FK");
						fk.setForeignTable(ft);
						fk.addReference(new Reference(col, ft.findColumn(TableConstants.ID_NAME)));
						tab.addForeignKey(fk);
					}
				}
				continue;
			}
			int sqlType = TableConstants.getSQLType(fieldType);
			String size = null;
			if (sqlType == Types.NUMERIC) {
				size = "31,10";
			} else if (sqlType == Types.VARCHAR) {
				size = String.valueOf(varcharSize(form, fieldName, fieldType));
			}
			tab.addColumn(column(columnName, sqlType, size));
		}
		return tab;
	}

	private static int varcharSize(Form form, String fieldName, String fieldType) {
		int max = TableConstants.getMaxVarcharSize();
		int size;
		if ("text".equals(fieldType) || "multiline_text".equals(fieldType)) {
			int def = "text".equals(fieldType) ? TableConstants.getDefaultVarcharSizeForTextField() : TableConstants.getDefaultVarcharSize();
			try {
				size = Math.max(def, Integer.parseInt(form.fieldAttr(fieldName, "maxlen").trim()));
			} catch (Exception ex) {
				size = def;
			}
		} else if ("serial".equals(fieldType) || "identity".equals(fieldType)) {
			size = 256;
		} else if ("url".equals(fieldType) || "tree".equals(fieldType) || "checkbox".equals(fieldType)) {
			size = 1024;
		} else if ("attachment".equals(fieldType) || "image".equals(fieldType) || "html".equals(fieldType)
				|| "webpage".equals(fieldType) || "webpage2".equals(fieldType)) {
			size = max;
		} else {
			size = TableConstants.getDefaultVarcharSize();
		}
		return Math.min(size, max);
	}

	private static Column column(String name, int typeCode, String size) {
		Column col = new Column();
		col.setName(name);
		col.setTypeCode(typeCode);
		if (size != null) {
			col.setSize(size);
		}
		return col;
	}

	/**
	 * 按当前字段定义同步数据表结构（增加新字段、扩大字段长度）
	 */
	private void syncTable(Form form, Connection con) {
		String tableName = TableConstants.tableName(form.getTableId());
		Table oldTable = DatabaseModel.getInstance().getTable(tableName);
		if (oldTable == null) {
			// 建表时模型中只有本表，外键随后由修改表结构建立
			oldTable = buildTable(form);
			while (oldTable.getForeignKeyCount() > 0) {
				oldTable.removeForeignKey(0);
			}
			DatabaseModel.getInstance().createTable(oldTable, con);
		}
		Table newTable = buildTable(form);
		// 已有的字段保留（字段被删除时数据表中的列不删除，以免丢失数据）
		for (Column col : oldTable.getColumns()) {
			if (newTable.findColumn(col.getName(), false) == null) {
				newTable.addColumn(col);
			}
		}
		boolean changed = false;
		for (Column col : newTable.getColumns()) {
			Column oldCol = oldTable.findColumn(col.getName(), false);
			if (oldCol == null || (col.getTypeCode() == Types.VARCHAR && oldCol.getTypeCode() == Types.VARCHAR
					&& oldCol.getSizeAsInt() < col.getSizeAsInt())) {
				changed = true;
			}
		}
		for (ForeignKey fk : newTable.getForeignKeys()) {
			changed |= oldTable.findForeignKey(fk, false) == null;
		}
		for (ForeignKey fk : oldTable.getForeignKeys()) {
			changed |= newTable.findForeignKey(fk, false) == null;
		}
		if (changed) {
			DatabaseModel.getInstance().updateTable(newTable, con);
			DatabaseModel.getInstance().reloadTable(con, tableName);
		}
	}

	/**
	 * 下拉列表、树形字段的值表TAB&lt;tableId&gt;_&lt;字段名&gt;（ID为选项或节点ID，TVAL为选项值或节点值，TPATH为节点路径），
	 * 按字段定义重建其中的行，供按显示值查询、排序使用
	 */
	private void syncOptionTables(Form form, Connection con) throws Exception {
		for (String fieldName : optionFieldNames(form)) {
			String table = optionTableName(form, fieldName);
			Statement st = con.createStatement();
			try {
				st.executeQuery("SELECT COUNT(*) FROM " + table).close();
			} catch (Exception ex) {
				st.executeUpdate("CREATE TABLE " + table + " (ID INTEGER NOT NULL PRIMARY KEY, TVAL VARCHAR(1024), TPATH VARCHAR(2048))");
			}
			st.executeUpdate("DELETE FROM " + table);
			st.close();
			PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (ID, TVAL, TPATH) VALUES (?, ?, ?)");
			try {
				if ("tree".equals(form.fieldType(fieldName))) {
					List<String[]> nodes = MFTree.parse(form.treeCoding(fieldName));
					for (String[] node : nodes) {
						ps.setInt(1, Integer.parseInt(node[0]));
						ps.setString(2, "0".equals(node[0]) ? form.fieldLabel(fieldName) : node[1]);
						ps.setString(3, "0".equals(node[0]) ? "/" : MFTree.treeNodePath(table, fieldName, node[0], form));
						ps.executeUpdate();
					}
				} else {
					Map<Integer, String> options = form.dropdownOptions(fieldName);
					if (options != null) {
						for (Map.Entry<Integer, String> option : options.entrySet()) {
							ps.setInt(1, option.getKey());
							ps.setString(2, option.getValue());
							ps.setString(3, option.getValue());
							ps.executeUpdate();
						}
					}
				}
			} finally {
				ps.close();
			}
		}
	}

	private static List<String> optionFieldNames(Form form) {
		List<String> list = new ArrayList<String>();
		list.addAll(form.fieldNamesByType("dropdown_list"));
		list.addAll(form.fieldNamesByType("tree"));
		return list;
	}

	public static String optionTableName(Form form, String fieldName) {
		return TableConstants.tableName(form.getTableId()) + "_" + fieldName.toUpperCase();
	}

	/**
	 * 表单有流水号字段时保证formserial中有其计数行
	 */
	private void keepSerial(Form form, Connection con) throws Exception {
		String serialFieldName = form.getSerialFieldName();
		if (serialFieldName == null) {
			return;
		}
		PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM formserial WHERE formid = ?");
		ps.setString(1, form.getId());
		ResultSet rs = ps.executeQuery();
		rs.next();
		int count = rs.getInt(1);
		ps.close();
		if (count > 0) {
			return;
		}
		ps = con.prepareStatement("INSERT INTO formserial (formid, currentdate, daysn, daysndigits, monthsn, monthsndigits, "
				+ "yearsn, yearsndigits, allsn, allsndigits, textsndigits) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		ps.setString(1, form.getId());
		ps.setString(2, new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		ps.setInt(3, attrInt(form, serialFieldName, "daySN", 0));
		ps.setInt(4, attrInt(form, serialFieldName, "daySNDigits", 4));
		ps.setInt(5, attrInt(form, serialFieldName, "monthSN", 0));
		ps.setInt(6, attrInt(form, serialFieldName, "monthSNDigits", 4));
		ps.setInt(7, attrInt(form, serialFieldName, "yearSN", 0));
		ps.setInt(8, attrInt(form, serialFieldName, "yearSNDigits", 5));
		ps.setInt(9, attrInt(form, serialFieldName, "allSN", 0));
		ps.setInt(10, attrInt(form, serialFieldName, "allSNDigits", 6));
		ps.setInt(11, attrInt(form, serialFieldName, "textSNDigits", 6));
		ps.executeUpdate();
		ps.close();
	}

	private static int attrInt(Form form, String fieldName, String attr, int def) {
		try {
			return Integer.parseInt(form.fieldAttr(fieldName, attr).trim());
		} catch (Exception ex) {
			return def;
		}
	}

	/**
	 * 表单定义保存后，重建回写公式、报表公式的引用并重新排定定时公式
	 */
	private static void definitionSaved(Form form) {
		try {
			TriggerDefinitionListener.formSaved(form);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
		try {
			FormIndexMapping.formSaved(form);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 清除与该表单有关的各种缓存
	 */
	public static void clearCaches(Form form) {
		String formId = form.getId();
		FormCache.put(formId, null);
		try {
			FormDocumentPoolFactory.clear(form);
		} catch (Throwable t) {
		}
		try {
			FormulaEvalPoolFactory.clear(formId);
		} catch (Throwable t) {
		}
		try {
			SumFormulaEvalPoolFactory.clear(formId);
		} catch (Throwable t) {
		}
		try {
			SubtotalFormulaEvalPoolFactory.clear(formId);
		} catch (Throwable t) {
		}
		try {
			FilterFormulaEvalPoolFactory.clear(formId);
		} catch (Throwable t) {
		}
		try {
			ReferenceFilterFormulaEvalPoolFactory.clear(form);
		} catch (Throwable t) {
		}
		try {
			AppFilterFormulaEvalPoolFactory.clear(formId);
		} catch (Throwable t) {
		}
		try {
			ContextRecordsFilterFormulaEvalPoolFactory.clear(formId);
		} catch (Throwable t) {
		}
		try {
			TriggerActionPoolFactory.clear(formId);
		} catch (Throwable t) {
		}
		try {
			ReportActionPoolFactory.clear(formId);
		} catch (Throwable t) {
		}
		try {
			com.ixsatec.platform.ext.form.pool.LatestForm.removeQueryResult(formId);
		} catch (Throwable t) {
		}
	}

	private static void execute(Connection con, String sql, Object... params) {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} catch (Exception ex) {
			// 相关表可能不存在，忽略
			if (SystemConfig.getInstance().isDebug()) {
				System.out.println("FormPersister: " + sql + " " + ex.getMessage());
			}
		} finally {
			ItemTable.close(ps);
		}
	}

	private static Integer intValue(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.valueOf(value.toString().trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	static String clobToString(Object value) throws Exception {
		if (value == null) {
			return null;
		}
		if (value instanceof Clob) {
			Reader r = ((Clob) value).getCharacterStream();
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int n;
			while ((n = r.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			r.close();
			return sb.toString();
		}
		return value.toString();
	}

	private static Connection getConnection() {
		return TransactionContext.getConnection();
	}
}
