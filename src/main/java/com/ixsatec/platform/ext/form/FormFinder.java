package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemFinder;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.QueryException;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表单查询
 * 参数：spaceId（空间）、start、limit（-1为全部）、bq：(属性,操作,值)之间以and、or连接，
 * 操作有eq、noteq、gt、ge、lt、le、like、in、notin、isnull、notnull，排序为(属性,orderby,asc|desc)；
 * 属性可以是formacl.col_authid、formacl.col_acl、formacl.col_canmodify（表单权限视图）。
 * 非空间管理员查询某空间的表单时，只返回其有权访问的表单。
 */
public class FormFinder implements ItemFinder {

	private static final Pattern TERM = Pattern.compile("\\(([^()]*)\\)");

	private static final List<String> ACL_COLUMNS = Arrays.asList("col_authid", "col_acl", "col_canmodify", "col_itemid");

	public ItemFeed find(URIInstance inst) {
		List<Object> params = new ArrayList<Object>();
		String where = getWhere(inst, params);
		int start = intParam(inst, "start", 0);
		int limit = intParam(inst, "limit", -1);
		PreparedStatement ps = null;
		try {
			ItemFeed feed = new ItemFeed();
			ps = prepare("SELECT COUNT(*) FROM form" + where, params);
			ResultSet rs = ps.executeQuery();
			rs.next();
			feed.setTotalCount(rs.getInt(1));
			ps.close();
			ps = null;
			if (limit == 0) {
				return feed;
			}
			ps = prepare("SELECT * FROM form" + where + getOrderBy(inst), params);
			if (limit > 0) {
				ps.setMaxRows(start + limit);
			}
			rs = ps.executeQuery();
			int row = 0;
			while ((limit < 0 || row < start + limit) && rs.next()) {
				if (row++ < start) {
					continue;
				}
				Form form = FormPersister.toForm(rs);
				form.setNo(row);
				feed.getItems().add(form);
			}
			return feed;
		} catch (QueryException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new QueryException("查询表单出错：" + ex.getMessage(), ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public ItemFeed report(URIInstance inst) {
		return find(inst);
	}

	public String getQuerySql(URIInstance inst) {
		return "SELECT * FROM form" + getWhere(inst, new ArrayList<Object>()) + getOrderBy(inst);
	}

	/**
	 * 查询条件（以" WHERE "开头，无条件时为空串），参数放入params
	 */
	public String getWhere(URIInstance inst, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		String spaceId = inst.getString("spaceId");
		if (spaceId != null && spaceId.trim().length() > 0 && !"-1".equals(spaceId)) {
			sb.append("col_workspaceid = ?");
			params.add(spaceId);
		}
		StringBuilder terms = new StringBuilder();
		List<Object> termParams = new ArrayList<Object>();
		StringBuilder acl = new StringBuilder();
		List<Object> aclParams = new ArrayList<Object>();
		String bq = inst.getString("bq");
		if (bq != null) {
			Matcher m = TERM.matcher(bq);
			int last = 0;
			while (m.find()) {
				String conj = bq.substring(last, m.start()).trim().toLowerCase();
				last = m.end();
				String[] parts = m.group(1).split(",", 3);
				if (parts.length < 3) {
					throw new QueryException("查询条件格式错误：" + m.group(), null);
				}
				if ("orderby".equals(parts[0].trim()) || "orderby".equals(parts[1].trim())) {
					continue;
				}
				String prop = parts[0].trim();
				if (prop.startsWith("formacl.")) {
					String col = prop.substring("formacl.".length()).toLowerCase();
					if (!ACL_COLUMNS.contains(col)) {
						throw new QueryException("未知的查询字段：" + prop, null);
					}
					int type = "col_authid".equals(col) || "col_itemid".equals(col) ? Types.VARCHAR : Types.INTEGER;
					acl.append(acl.length() == 0 ? "" : " AND ");
					condition(acl, aclParams, col, type, parts[1].trim(), parts[2]);
				} else {
					String col = columnOf(prop);
					if (terms.length() > 0) {
						terms.append(conj.endsWith("or") && inst.isEnableOr() ? " OR " : " AND ");
					}
					condition(terms, termParams, col, getColumns().get(col), parts[1].trim(), parts[2]);
				}
			}
		}
		if (terms.length() > 0) {
			sb.append(sb.length() == 0 ? "" : " AND ").append("(").append(terms).append(")");
			params.addAll(termParams);
		}
		if (spaceId != null && !"-1".equals(spaceId)) {
			// 非管理员只能看到有权访问的表单
			SecurityContext sc = TransactionContext.getSecurityContext();
			if (sc != null && !sc.isAdmin(spaceId)) {
				if (!sc.isRequestFromLocal()) {
					sb.append(" AND col_acllevel <> 3");
				}
				if (!sc.isRequestFromLocalNetwork()) {
					sb.append(" AND col_acllevel <> 2");
				}
				acl.append(acl.length() == 0 ? "" : " AND ");
				if (sc.isAnonymous()) {
					acl.append("col_authid = ? AND col_acl > 0");
					aclParams.add(SecurityContext.ROLE_ANONYMOUS);
				} else {
					acl.append("col_authid IN (?, ?) AND col_acl > 0");
					aclParams.add(sc.getAuthorityId());
					aclParams.add("logon");
				}
			}
		}
		if (acl.length() > 0) {
			sb.append(sb.length() == 0 ? "" : " AND ").append("id IN (SELECT col_itemid FROM formacl WHERE ").append(acl).append(")");
			params.addAll(aclParams);
		}
		String where = sb.toString();
		if (where.startsWith(" AND ")) {
			where = where.substring(5);
		}
		return where.length() == 0 ? "" : " WHERE " + where;
	}

	public String getOrderBy(URIInstance inst) {
		StringBuilder sb = new StringBuilder();
		String bq = inst.getString("bq");
		if (bq != null) {
			Matcher m = TERM.matcher(bq);
			while (m.find()) {
				String[] parts = m.group(1).split(",", 3);
				if (parts.length < 3) {
					continue;
				}
				String prop = null;
				if ("orderby".equals(parts[0].trim())) {
					prop = parts[1].trim();
				} else if ("orderby".equals(parts[1].trim())) {
					prop = parts[0].trim();
				}
				if (prop == null) {
					continue;
				}
				sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(columnOf(prop))
						.append("desc".equalsIgnoreCase(parts[2].trim()) ? " DESC" : " ASC");
			}
		}
		return sb.length() == 0 ? " ORDER BY created ASC" : sb.toString();
	}

	private void condition(StringBuilder sb, List<Object> params, String col, Integer sqlType, String op, String value) {
		if ("eq".equals(op) || "noteq".equals(op) || "ne".equals(op) || "gt".equals(op) || "ge".equals(op)
				|| "lt".equals(op) || "le".equals(op)) {
			String sqlOp = "eq".equals(op) ? "=" : "gt".equals(op) ? ">" : "ge".equals(op) ? ">=" : "lt".equals(op) ? "<"
					: "le".equals(op) ? "<=" : "<>";
			sb.append(col).append(" ").append(sqlOp).append(" ?");
			params.add(ItemTable.toColumnValue(value, sqlType));
		} else if ("like".equals(op)) {
			sb.append(col).append(" LIKE ?");
			params.add("%" + value + "%");
		} else if ("in".equals(op) || "notin".equals(op)) {
			String[] values = value.split(",");
			sb.append(col).append("in".equals(op) ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.length; i++) {
				sb.append(i == 0 ? "?" : ", ?");
				params.add(ItemTable.toColumnValue(values[i].trim(), sqlType));
			}
			sb.append(")");
		} else if ("isnull".equals(op)) {
			sb.append(col).append(" IS NULL");
		} else if ("notnull".equals(op)) {
			sb.append(col).append(" IS NOT NULL");
		} else {
			throw new QueryException("不支持的查询条件：" + op, null);
		}
	}

	private String columnOf(String property) {
		String p = property.trim();
		if (p.startsWith("form.")) {
			p = p.substring(5);
		}
		String col = ItemTable.column(p);
		if ("col_workspaceid".equals(col) || "col_spaceid".equals(col)) {
			col = "col_workspaceid";
		}
		if (!getColumns().containsKey(col)) {
			throw new QueryException("未知的查询字段：" + property, null);
		}
		return col;
	}

	private Map<String, Integer> getColumns() {
		return new ItemTable(Form.class, FormPersister.FORM_TABLE).getColumns();
	}

	private static int intParam(URIInstance inst, String name, int def) {
		try {
			Integer value = inst.getInteger(name);
			return value == null ? def : value;
		} catch (Exception ex) {
			return def;
		}
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws Exception {
		PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}
}
