package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.relation.record.QueryResultRow;
import com.ixsatec.platform.ext.form.relation.record.QueryResultRowSerializer;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecord;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordBuilder;
import com.ixsatec.platform.ext.form.security.RecordFeedChecker;
import com.ixsatec.platform.ext.form.trigger.context.NullType;
import com.ixsatec.platform.model.base.FeedSerializer;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemFinder;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.exception.QueryException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import groovy.sql.InParameter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录查询
 * 参数：formId、spaceId、bq（QueryParser语法，如“name(eq):abc&amp;&amp;age(orderby):desc”）、start、limit（-1为全部）、
 * formFilterId（应用的表单过滤器，mainFormId为空时使用）、customFilterId（自定义过滤器）、referenceFieldName（引用下拉数据）。
 * 查询语句由QueryRecordSqlBuilder生成，再加上表单过滤器、应用过滤器、自定义过滤器和数据权限（只能查看自己的记录）。
 */
public class RecordFinder implements ItemFinder {

	/**
	 * 查询结果为QueryResultRow
	 */
	public ItemFeed find(URIInstance inst) {
		Query q = query(inst);
		ItemFeed feed = new ItemFeed();
		feed.setTotalCount(q.count());
		for (Integer id : q.page(start(inst), limit(inst))) {
			Record r = loadRecord(q.form, id);
			if (r == null) {
				continue;
			}
			r.setNo(feed.getItems().size() + start(inst) + 1);
			VirtualRecord vr = VirtualRecordBuilder.build(r);
			QueryResultRow row = new QueryResultRow(vr);
			row.setNo(r.getNo());
			feed.getItems().add(row);
		}
		if (inst.getString("referenceFieldName") != null) {
			// 引用字段的下拉数据
			FeedSerializer fs = new FeedSerializer();
			fs.setSerializer(new QueryResultRowSerializer());
			feed.setResultXml(fs.serialize(feed));
		}
		return feed;
	}

	/**
	 * 自定义视图用的查询，结果为Record
	 */
	public ItemFeed findForCustomQuery(URIInstance inst) {
		Query q = query(inst);
		ItemFeed feed = new ItemFeed();
		feed.setTotalCount(q.count());
		for (Integer id : q.page(start(inst), limit(inst))) {
			Record r = loadRecord(q.form, id);
			if (r == null) {
				continue;
			}
			r.setNo(feed.getItems().size() + start(inst) + 1);
			feed.getItems().add(r);
		}
		return feed;
	}

	public ItemFeed report(URIInstance inst) {
		return find(inst);
	}

	public String getQuerySql(URIInstance inst) {
		return query(inst).sql;
	}

	/**
	 * 满足条件的全部记录ID（按查询的排序）
	 */
	public List<Integer> findIds(URIInstance inst) {
		return query(inst).page(0, -1);
	}

	private static Record loadRecord(Form form, Integer id) {
		Record r = new Record(form);
		r.setId(id.toString());
		r = (Record) r.getContext().load(r);
		return r.getId() == null ? null : r;
	}

	/**
	 * 生成查询语句
	 */
	private Query query(URIInstance inst) {
		String formId = inst.getString("formId");
		Form form = Form.load(formId);
		if (form == null || form.getId() == null) {
			throw new QueryException("要查询的表单不存在", null);
		}
		String spaceId = inst.getString("spaceId");
		// 数据权限：只能查看自己的记录时加上创建人条件
		RecordFeedChecker.check(inst, form.getId(), spaceId == null ? form.getSpaceId() : spaceId,
				TransactionContext.getSecurityContext());

		QueryRecordSqlBuilder builder = new QueryRecordSqlBuilder();
		builder.setSelectType(QueryRecordSqlBuilder.SELECT_FIELDS);
		builder.getSelectFields().add("id");
		builder.setKeepPaging(false);
		builder.build(inst);
		List<Object> params = new ArrayList<Object>();
		params.addAll(builder.getAccessoryParameters());
		String where = builder.getWhere();
		where = FilterWhereBuilder.build(form, where, params);
		String mainFormId = inst.getString("mainFormId");
		if (mainFormId == null || mainFormId.trim().length() == 0) {
			where = FilterWhereBuilder.buildAppFormFilter(form, where, params, inst.getString("formFilterId"));
		}
		StringBuffer customOrderBy = new StringBuffer();
		String customFilterId = inst.getString("customFilterId");
		if (customFilterId != null) {
			where = FilterWhereBuilder.buildCustomFilter(form, where, params, customFilterId, customOrderBy, null);
		}
		// 引用字段下拉数据的筛选
		where = FilterWhereBuilder.buildReferenceFilter(form, where, params, inst.getString("referenceFieldName"),
				inst.getString("tempRecordId"));
		params.addAll(builder.getWhereParameters());
		String orderBy = builder.getOrderBy();
		if (orderBy == null || orderBy.trim().length() == 0) {
			orderBy = customOrderBy.length() > 0 ? customOrderBy.toString() : " ORDER BY " + form.getTableName() + ".ID ASC";
		}
		Query q = new Query();
		q.form = form;
		q.sql = builder.getSelect() + builder.getFrom() + where + " " + orderBy;
		q.countSql = builder.getSelectCountSql() + where;
		q.params = params;
		if (SystemConfig.getInstance().isDebug()) {
			System.out.println("RecordFinder: " + q.sql + " " + params);
		}
		return q;
	}

	private static int start(URIInstance inst) {
		try {
			Integer start = inst.getInteger("start");
			return start == null || start < 0 ? 0 : start;
		} catch (Exception ex) {
			return 0;
		}
	}

	private static int limit(URIInstance inst) {
		try {
			Integer limit = inst.getInteger("limit");
			return limit == null ? -1 : limit;
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * 一次查询：查询语句、计数语句及参数
	 */
	private static class Query {
		Form form;
		String sql;
		String countSql;
		List<Object> params;

		int count() {
			PreparedStatement ps = null;
			try {
				ps = prepare(countSql);
				ResultSet rs = ps.executeQuery();
				return rs.next() ? rs.getInt(1) : 0;
			} catch (ItemException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new QueryException("查询记录出错：" + ex.getMessage(), ex);
			} finally {
				ItemTable.close(ps);
			}
		}

		/**
		 * 从start开始的limit个记录ID，limit小于0时为全部
		 */
		List<Integer> page(int start, int limit) {
			List<Integer> ids = new ArrayList<Integer>();
			if (limit == 0) {
				return ids;
			}
			PreparedStatement ps = null;
			try {
				ps = prepare(sql);
				if (limit > 0) {
					ps.setMaxRows(start + limit);
				}
				ResultSet rs = ps.executeQuery();
				int row = 0;
				while ((limit < 0 || ids.size() < limit) && rs.next()) {
					if (row++ < start) {
						continue;
					}
					Object id = rs.getObject(1);
					if (id == null) {
						continue;
					}
					Integer value = id instanceof Number ? ((Number) id).intValue() : Integer.valueOf(id.toString().trim());
					if (!ids.contains(value)) {
						ids.add(value);
					}
				}
				return ids;
			} catch (ItemException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new QueryException("查询记录出错：" + ex.getMessage(), ex);
			} finally {
				ItemTable.close(ps);
			}
		}

		private PreparedStatement prepare(String sql) throws Exception {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql);
			int i = 1;
			for (Object param : params) {
				if (param instanceof InParameter) {
					InParameter ip = (InParameter) param;
					if (ip.getValue() == null) {
						ps.setNull(i++, ip.getType());
					} else {
						ps.setObject(i++, ip.getValue(), ip.getType());
					}
				} else if (param instanceof NullType) {
					ps.setNull(i++, ((NullType) param).getJdbcType());
				} else if (param == null) {
					ps.setNull(i++, Types.VARCHAR);
				} else {
					ps.setObject(i++, param);
				}
			}
			return ps;
		}
	}
}
