package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.QueryException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按表映射查询企业级对象
 * 参数：start、limit（-1表示全部）、bq：(属性,操作,值)以and或or连接，
 * 操作有eq、noteq、in、notin（值以逗号分隔，或SELECT V FROM 临时表）、orderby（asc/desc）。
 */
public class DefaultItemFinder implements ItemFinder {

	private static final Pattern TERM = Pattern.compile("\\(([^()]*)\\)\\s*(and|or)?", Pattern.CASE_INSENSITIVE);
	private static final Pattern SUBQUERY = Pattern.compile("SELECT V FROM [A-Za-z0-9_]+", Pattern.CASE_INSENSITIVE);

	private ItemTable table;

	public DefaultItemFinder(Class<? extends Item> itemClass, String tableName) {
		this.table = new ItemTable(itemClass, tableName);
	}

	public ItemTable getTable() {
		return table;
	}

	public ItemFeed find(URIInstance inst) {
		List<Object> params = new ArrayList<Object>();
		String where = getWhere(inst, params);
		int start = inst.getInteger("start") == null ? 0 : inst.getInteger("start");
		int limit = inst.getInteger("limit") == null ? -1 : inst.getInteger("limit");
		PreparedStatement ps = null;
		try {
			ItemFeed feed = new ItemFeed();
			ps = prepare("SELECT COUNT(*) FROM " + table.getTableName() + where, params);
			ResultSet rs = ps.executeQuery();
			rs.next();
			feed.setTotalCount(rs.getInt(1));
			ps.close();

			ps = prepare(getQuerySql(inst), params);
			if (limit >= 0)
				ps.setMaxRows(start + limit);
			rs = ps.executeQuery();
			int row = 0;
			while ((limit < 0 || row < start + limit) && rs.next()) {
				if (row++ < start)
					continue;
				Item item = table.toItem(rs);
				item.setNo(row);
				feed.getItems().add(item);
			}
			return feed;
		} catch (QueryException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new QueryException("查询" + table.getTableName() + "出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	public ItemFeed report(URIInstance inst) {
		return find(inst);
	}

	public String getQuerySql(URIInstance inst) {
		return "SELECT * FROM " + table.getTableName() + getWhere(inst, new ArrayList<Object>()) + getOrderBy(inst);
	}

	/**
	 * 根据bq生成where子句（以空格开头，无条件时为空串），参数值放入params
	 */
	public String getWhere(URIInstance inst, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		String next = null;
		for (String[] term : terms(inst)) {
			if (term[0] == null)
				continue;
			if (sb.length() > 0)
				sb.append("or".equals(next) && inst.isEnableOr() ? " OR " : " AND ");
			next = term[3];
			String col = columnOf(term[0]);
			String op = term[1];
			String value = term[2];
			if ("eq".equals(op) || "noteq".equals(op)) {
				sb.append(col).append("eq".equals(op) ? " = ?" : " <> ?");
				params.add(ItemTable.toColumnValue(value, table.getColumns().get(col)));
			} else if ("in".equals(op) || "notin".equals(op)) {
				sb.append(col).append("in".equals(op) ? " IN (" : " NOT IN (");
				if (SUBQUERY.matcher(value.trim()).matches()) {
					sb.append(value.trim());
				} else {
					String[] values = value.split(",");
					for (int i = 0; i < values.length; i++) {
						sb.append(i == 0 ? "?" : ",?");
						params.add(ItemTable.toColumnValue(values[i].trim(), table.getColumns().get(col)));
					}
				}
				sb.append(")");
			} else {
				throw new QueryException("不支持的查询条件：" + op, null);
			}
		}
		return sb.length() == 0 ? "" : " WHERE " + sb;
	}

	public String getOrderBy(URIInstance inst) {
		StringBuilder sb = new StringBuilder();
		for (String[] term : terms(inst)) {
			if (term[0] != null)
				continue;
			sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(columnOf(term[1]))
					.append("desc".equalsIgnoreCase(term[2]) ? " DESC" : " ASC");
		}
		return sb.toString();
	}

	/**
	 * 拆分bq：每项为{属性, 操作, 值, 后面的连接词}；排序项为{null, 属性, 方向, 连接词}
	 */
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
			String conj = m.group(2) == null ? null : m.group(2).toLowerCase();
			if ("orderby".equals(parts[0]))
				terms.add(new String[] { null, parts[1], parts[2], conj });
			else if ("orderby".equals(parts[1]))
				terms.add(new String[] { null, parts[0], parts[2], conj });
			else
				terms.add(new String[] { parts[0], parts[1], parts[2], conj });
		}
		return terms;
	}

	private String columnOf(String property) {
		String col = ItemTable.column(property.trim());
		if (!table.getColumns().containsKey(col))
			throw new QueryException("未知的查询字段：" + property, null);
		return col;
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws Exception {
		PreparedStatement ps = table.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
			ps.setObject(i + 1, params.get(i));
		return ps;
	}
}
