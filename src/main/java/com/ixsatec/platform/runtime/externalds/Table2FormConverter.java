package com.ixsatec.platform.runtime.externalds;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;

/**
 * 把外部数据源中的表转换为表单定义（外部表单）：每列一个字段，字段通过columnName对应到外部表的列
 */
public class Table2FormConverter {

	/** 外部数据表单 */
	public static final int EXTERNAL_FORM_TYPE = 1;

	/** 列长度未知的文本字段、多行文本字段的最大长度 */
	static final int DEFAULT_MAXLEN = 4000;

	/** 数字字段的取值范围 */
	static final String MAX_NUMBER = "999999999999999";

	public static Form to(Table t, String spaceId, String edsId) {
		String tableName = t.getName();
		Map<String, String> foreignTables = new HashMap<String, String>();
		for (ForeignKey fk : t.getForeignKeys()) {
			for (Reference r : fk.getReferences()) {
				foreignTables.put(r.getLocalColumnName(), fk.getForeignTableName());
			}
		}
		String primaryKey = null;
		Column[] pks = t.getPrimaryKeyColumns();
		if (pks != null && pks.length > 0) {
			primaryKey = pks[0].getName();
		}

		StringBuffer fields = new StringBuffer();
		Set<String> names = new HashSet<String>();
		int counter = 0;
		for (Column c : t.getColumns()) {
			String type = fieldType(c.getTypeCode());
			if (type == null) {
				continue;
			}
			String name = fieldName(c.getName(), names, ++counter);
			fields.append("<field name=\"" + esc(name) + "\" label=\"" + esc(c.getName()) + "\" type=\"" + type + "\" columnName=\""
					+ esc(c.getName()) + "\" inlist=\"true\" inshow=\"true\"");
			if ("text".equals(type) || "multiline_text".equals(type)) {
				// 导入、校验都按maxlen检查文本长度
				fields.append(" maxlen=\"" + ("text".equals(type) && c.getSizeAsInt() > 0 ? c.getSizeAsInt() : DEFAULT_MAXLEN) + "\"");
			}
			if ("number".equals(type)) {
				fields.append(" pointnum=\"" + pointnum(c) + "\" minvalue=\"-" + MAX_NUMBER + "\" maxvalue=\"" + MAX_NUMBER + "\"");
			}
			if (c.isRequired() && !c.isPrimaryKey()) {
				fields.append(" required=\"true\"");
			}
			if (c.isPrimaryKey()) {
				fields.append(" unique=\"true\" required=\"true\"");
			}
			if (foreignTables.containsKey(c.getName())) {
				fields.append(" foreignTable=\"" + esc(foreignTables.get(c.getName())) + "\"");
			}
			fields.append("/>");
		}

		String desc = t.getDescription() == null || t.getDescription().trim().length() == 0 ? "外部数据表 " + tableName : t.getDescription();
		StringBuffer xml = new StringBuffer();
		xml.append("<content><form label=\"" + esc(tableName) + "\" version=\"1\" spaceId=\"" + esc(spaceId) + "\" externalDsId=\"" + esc(edsId)
				+ "\" externalTableName=\"" + esc(tableName) + "\" externalFieldName=\"" + esc(primaryKey == null ? "" : primaryKey)
				+ "\" readonly=\"0\" contentLock=\"false\">");
		xml.append("<desc>" + esc(desc) + "</desc>");
		xml.append("<fields>").append(fields).append("</fields>");
		xml.append("<relations></relations>");
		xml.append("</form></content>");

		Form form = new Form();
		form.setContent(xml.toString());
		form.setLabel(tableName);
		form.setDesc(desc);
		form.setName(tableName);
		form.setVersion(1);
		form.setSpaceId(spaceId);
		form.setType(EXTERNAL_FORM_TYPE);
		form.setReadonly(0);
		form.setExternalTableName(tableName);
		form.setExternalFieldName(primaryKey);
		form.setProductId("0");
		form.setLock(0);
		SecurityContext sc = TransactionContext.getSecurityContext();
		if (sc != null) {
			form.setCreatorname(sc.getUserName());
			form.setCreatornum(sc.getUserId());
			form.setUpdatorname(sc.getUserName());
			form.setUpdatornum(sc.getUserId());
		}
		return form;
	}

	/**
	 * 列类型对应的字段类型，不支持的类型（二进制等）返回null
	 */
	static String fieldType(int typeCode) {
		switch (typeCode) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			return "text";
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return "multiline_text";
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.BIT:
		case Types.BOOLEAN:
			return "number";
		case Types.DATE:
			return "date";
		case Types.TIME:
		case Types.TIMESTAMP:
			return "datetime";
		default:
			return null;
		}
	}

	private static int pointnum(Column c) {
		switch (c.getTypeCode()) {
		case Types.DECIMAL:
		case Types.NUMERIC:
			return c.getScale() < 0 ? 0 : c.getScale();
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * 由列名得到字段名：小写字母、数字和下划线，以字母开头，不与系统字段同名，不重复
	 */
	static String fieldName(String columnName, Set<String> names, int counter) {
		String name = columnName.toLowerCase().replaceAll("[^a-z0-9_]", "_");
		// 系统字段名（id、created……）留给记录自身
		if (name.length() == 0 || !Character.isLetter(name.charAt(0)) || TableConstants.isSystemField(name)) {
			name = "f" + counter + (name.length() == 0 ? "" : "_" + name);
		}
		String result = name;
		int i = 1;
		while (names.contains(result)) {
			result = name + "_" + i++;
		}
		names.add(result);
		return result;
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
