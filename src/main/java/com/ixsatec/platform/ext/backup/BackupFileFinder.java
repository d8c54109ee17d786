package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemFinder;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.QueryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 查询备份文件（备份数据库中的表backupfile）
 * 参数：start、limit（-1表示全部）、bq：(属性,eq|noteq|in|notin,值)以and连接，(属性,orderby,asc|desc)排序；
 * 未指定排序时按备份时间倒序。
 */
public class BackupFileFinder implements ItemFinder {

	private static final Pattern TERM = Pattern.compile("\\(([^()]*)\\)\\s*(and|or)?", Pattern.CASE_INSENSITIVE);

	public ItemFeed find(URIInstance inst) {
		int start = inst.getInteger("start") == null ? 0 : inst.getInteger("start");
		int limit = inst.getInteger("limit") == null ? -1 : inst.getInteger("limit");
		Connection con = BackupFileTable.getConnection();
		PreparedStatement ps = null;
		try {
			ItemFeed feed = new ItemFeed();
			List<Object> params = new ArrayList<Object>();
			String where = getWhere(inst, params, con);
			ps = prepare(con, "SELECT COUNT(*) FROM " + BackupFileTable.TABLE + where, params);
			ResultSet rs = ps.executeQuery();
			rs.next();
			feed.setTotalCount(rs.getInt(1));
			ps.close();

			ps = prepare(con, "SELECT * FROM " + BackupFileTable.TABLE + where + getOrderBy(inst, con), params);
			if (limit >= 0)
				ps.setMaxRows(start + limit);
			rs = ps.executeQuery();
			int row = 0;
			while ((limit < 0 || row < start + limit) && rs.next()) {
				if (row++ < start)
					continue;
				BackupFile bf = BackupFileTable.toItem(rs, con);
				bf.setNo(row);
				feed.getItems().add(bf);
			}
			return feed;
		} catch (QueryException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new QueryException("查询备份文件出错", ex);
		} finally {
			BackupFileTable.close(ps);
			BackupFileTable.close(con);
		}
	}

	public ItemFeed report(URIInstance inst) {
		return find(inst);
	}

	public String getQuerySql(URIInstance inst) {
		Connection con = BackupFileTable.getConnection();
		try {
			return "SELECT * FROM " + BackupFileTable.TABLE + getWhere(inst, new ArrayList<Object>(), con)
					+ getOrderBy(inst, con);
		} finally {
			BackupFileTable.close(con);
		}
	}

	/**
	 * 满足条件的记录数
	 */
	public int totalCount(URIInstance inst) {
		URIInstance q = new URIInstance();
		q.getParams().putAll(inst.getParams());
		q.addParam("start", 0);
		q.addParam("limit", 0);
		return find(q).getTotalCount();
	}

	String getWhere(URIInstance inst, List<Object> params, Connection con) {
		Map<String, Integer> cols = BackupFileTable.getColumns(con);
		StringBuilder sb = new StringBuilder();
		for (String[] term : terms(inst)) {
			if (term[0] == null)
				continue;
			String col = columnOf(term[0], cols);
			String op = term[1];
			String value = term[2];
			if (sb.length() > 0)
				sb.append(" AND ");
			if ("eq".equals(op) || "noteq".equals(op)) {
				sb.append(col).append("eq".equals(op) ? " = ?" : " <> ?");
				params.add(ItemTable.toColumnValue(value, cols.get(col)));
			} else if ("in".equals(op) || "notin".equals(op)) {
				sb.append(col).append("in".equals(op) ? " IN (" : " NOT IN (");
				String[] values = value.split(",");
				for (int i = 0; i < values.length; i++) {
					sb.append(i == 0 ? "?" : ",?");
					params.add(ItemTable.toColumnValue(values[i].trim(), cols.get(col)));
				}
				sb.append(")");
			} else {
				throw new QueryException("不支持的查询条件：" + op, null);
			}
		}
		return sb.length() == 0 ? "" : " WHERE " + sb;
	}

	private String getOrderBy(URIInstance inst, Connection con) {
		Map<String, Integer> cols = BackupFileTable.getColumns(con);
		StringBuilder sb = new StringBuilder();
		for (String[] term : terms(inst)) {
			if (term[0] != null)
				continue;
			sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(columnOf(term[1], cols))
					.append("desc".equalsIgnoreCase(term[2]) ? " DESC" : " ASC");
		}
		if (sb.length() == 0)
			return " ORDER BY col_backuptimestamp DESC";
		return sb.toString();
	}

	private List<String[]> terms(URIInstance inst) {
		List<String[]> terms = new ArrayList<String[]>();
		String bq = inst.getString("bq");
		if (bq == null)
			return terms;
		Matcher m = TERM.matcher(bq);
		while (m.find()) {
			String[] parts = m.group(1).split(",", 3);
			if (parts.length < 3)
				throw new QueryException("查询条件格式错误：" + m.group(), null);
			if ("orderby".equals(parts[0]))
				terms.add(new String[] { null, parts[1], parts[2] });
			else if ("orderby".equals(parts[1]))
				terms.add(new String[] { null, parts[0], parts[2] });
			else
				terms.add(new String[] { parts[0], parts[1], parts[2] });
		}
		return terms;
	}

	private String columnOf(String property, Map<String, Integer> cols) {
		String col = ItemTable.column(property.trim());
		if (!cols.containsKey(col))
			throw new QueryException("未知的查询字段：" + property, null);
		return col;
	}

	private PreparedStatement prepare(Connection con, String sql, List<Object> params) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, params.get(i));
		return ps;
	}
}
