/*
 * Builds the XML data shown in a form's custom query view and turns that view's template into the
 * names of the data sets it needs. setInstance (or setForm) must come first because both public
 * workflows read the form and the query parameters. process parses the template and records the
 * embed, attachment and numbered data-set names that getDSNames and getNumberedDSNames later
 * return. getRecordXml runs the query and serialises the records and totals. When the template
 * groups rows, it first rewrites the sort order, computes the group boundaries and merge ranges,
 * and passes them to GroupbyProcessor. As a side effect it also sets groupByLastPage.
 */
package com.ixsatec.platform.ext.form.html;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.RecordFinder;
import com.ixsatec.platform.ext.form.formula.subtotal.GroupbyProcessor;
import com.ixsatec.platform.ext.form.formula.sum.StatsCalculator;
import com.ixsatec.platform.ext.form.relation.record.QueryResultRow;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecord;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordSerializer;
import com.ixsatec.platform.ext.form.security.RecordFeedChecker;
import com.ixsatec.platform.ext.preference.cf.CustomAdvFilterSqlBuilder;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.util.NumberFormatter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.Token;
import org.apache.commons.collections.ListUtils;

/**
 * 获取查询结果对应记录数据的XML
 */
public class QuerySpryHtmlTemplate {

	/**
	 * Date-time and date-only formatters, used by getTextData for datetime, system created/updated
	 * and date values.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd");

	private Form form;
	private List<String> embedFields;
	private List<String> attachmentFields;
	private List<String> numberedDSNames; // 通过序号访问的数据集合

	/**
	 * Set to true by getRecordXml when a grouped query returned no more than limit rows; nothing
	 * in this class sets it back to false.
	 */
	private boolean groupByLastPage = false;

	public boolean isGroupByLastPage() {
		return groupByLastPage;
	}

	public void setGroupByLastPage(boolean groupByLastPage) {
		this.groupByLastPage = groupByLastPage;
	}

	private URIInstance instance;

	private String template;

	public void setTemplate(String template) {
		this.template = template;
	}

	public URIInstance getInstance() {
		return instance;
	}

	/**
	 * The instance must carry a "formId" parameter; the form is loaded from it and the current
	 * user's view permission is checked before any query runs.
	 */
	public void setInstance(URIInstance instance, SecurityContext context) {
		this.instance = instance;
		String formId = instance.getString("formId");
		this.form = Form.load(formId);

		// 验证当前用户组是否有该表单的查看权限
		RecordFeedChecker.check(this.instance, formId, form.getSpaceId(), context);
	}

	public void setForm(Form form) {
		this.form = form;
	}

	/**
	 * 获取分组信息的数据索引名
	 */
	public List<String> getGroupByDSNames(String templateId) {
		// For example, group-by fields [dept, year] give [dept_groupBy, year_groupBy], in the
		// form's group-by order.
		List<String> groupByFields = form.getGroupByFieldNames(templateId);

		List<String> names = new ArrayList<String>();
		for (String fieldName : groupByFields) {
			names.add(fieldName + "_groupBy");
		}

		return names;
	}

	/**
	 * 获取需要处理的HTML数据集名称
	 */
	public List<String> getHtmlFieldNames() {
		return form.getHtmlTemplateFieldNames();
	}

	/**
	 * Gives the display text of one field in a result row, formatted by field type. A reference
	 * field is formatted by the type of its source field in the source form. Any other type, or a
	 * reference to an unlisted type, falls back to value.toString().
	 */
	public String getTextData(String fieldName, Form form, QueryResultRow row) {
		Object value = row.getData().get(form.tableFieldName(fieldName));
		// Null or blank values become a single space. The "#"-joined group keys built in
		// getRecordXml then still split into one part per field, because String.split drops
		// trailing empty strings.
		if (value == null || value.toString().trim().length() == 0) {
			return " ";
		}
		String fieldType = form.fieldType(fieldName);
		if ("reference".equals(fieldType)) {
			Form sform = Form.load(form.fieldAttr(fieldName, "sourceFormId"));
			String sfieldName = form.fieldAttr(fieldName, "sourceFieldName");
			String sfieldType = sform.fieldType(sfieldName);
			if ("dropdown_list".equals(sfieldType)) {
				return sform.dropdownOption(sfieldName, value.toString());
			} else if ("tree".equals(sfieldType)) {
				if ("true".equals(sform.fieldAttr(sfieldName, "fullpath"))) {
					return sform.treeNodePath(sfieldName, value.toString());
				} else {
					return sform.treeNodeValue(sfieldName, value.toString());
				}
			} else if ("number".equals(sfieldType)) {
				String pointNum = sform.fieldAttr(sfieldName, "pointnum");
				// pointnum must be a parseable integer and the value a BigDecimal. For example,
				// pointnum "2" formats the value with 2 decimal places.
				int pn = Integer.parseInt(pointNum);
				return NumberFormatter.formatNumber(((BigDecimal) value)
						.doubleValue(), pn);
			} else if ("date".equals(sfieldType)) {
				return sdfd.format((Date) value);
			} else if ("datetime".equals(sfieldType)) {
				return sdf.format((Date) value);
			} else if ("system".equals(sfieldType)
					&& (sfieldName.equals("created") || sfieldName
							.equals("updated"))) {
				return sdf.format((Date) value);
			}
		} else if ("dropdown_list".equals(fieldType)) {
			return form.dropdownOption(fieldName, value.toString());
		} else if ("tree".equals(fieldType)) {
			if ("true".equals(form.fieldAttr(fieldName, "fullpath"))) {
				return form.treeNodePath(fieldName, value.toString());
			} else {
				return form.treeNodeValue(fieldName, value.toString());
			}
		} else if ("number".equals(fieldType)) {
			String pointNum = form.fieldAttr(fieldName, "pointnum");
			int pn = Integer.parseInt(pointNum);
			return NumberFormatter
					.formatNumber(((BigDecimal) value).doubleValue(), pn);
		} else if ("date".equals(fieldType)) {
			return sdfd.format((Date) value);
		} else if ("datetime".equals(fieldType)) {
			return sdf.format((Date) value);
		} else if ("system".equals(fieldType)
				&& (fieldName.equals("created") || fieldName.equals("updated"))) {
			return sdf.format((Date) value);
		}

		return value.toString();
	}

	/**
	 * 输出XML数据
	 */
	public String getRecordXml(String templateId) {
		// Any exception, including a missing or non-numeric "limit" parameter, is printed and
		// yields an empty string instead of partial XML.
		try {
			StringBuffer sb = new StringBuffer();

			sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
			sb.append("<result>");
			sb.append("<feed>");

			RecordFinder f = new RecordFinder();

			// 分组处理
			boolean hasGroupBy = form.hasGroupBy(templateId);

			int limit = Integer.parseInt(instance.getString("limit"));

			if (hasGroupBy) {
				String bq = instance.getString("bq");
				if (bq == null) {
					bq = "";
				}

				// 期望排序规则为 分组字段的排序规则，已配置的默认排序规则（此规则不存在分组字段上），前台配置的排序规则
				String defaultOrderby = null;

				// Only the first "&&" part containing "(orderby)" is taken as the front-end sort
				// and its position noted so it can be moved. For example,
				// "name(like):a&&price(orderby):desc" gives defaultOrderby "price(orderby):desc"
				// and index 1.
				String[] parts = bq.split("&&");
				int index = -1;
				int counter = 0;
				for (String part : parts) {
					if (part.indexOf("(orderby)") > -1) {
						defaultOrderby = part;
						index = counter;
						break;
					}
					counter++;
				}

				List<String> groupbyFieldNames = form
						.getGroupByFieldNames(templateId);
				List<String> groupbyOrderbys = form
						.getGroupByFieldOrders(templateId);

				StringBuffer orderbysb = new StringBuffer();
				counter = 0;
				// The group-by sorts come first, one per field in group order.
				// getGroupByFieldOrders must have at least as many entries as there are group-by
				// fields.
				for (String groupby : groupbyFieldNames) {
					orderbysb.append(groupby + "(orderby):"
							+ groupbyOrderbys.get(counter++) + "&&");
				}

				String orderby = orderbysb.toString();

				String defaultOrderbyFieldName = form.getDefaultOrderbyField();

				// With an advanced custom filter, only the group-by sorts are appended.
				boolean ignoreFrontendOrderby = false;
				String customFilterId = instance.getString("customFilterId");
				if (customFilterId != null) {
					// 是否有自定义查询表达式
					CustomAdvFilterSqlBuilder customFilterSqlBuilder = new CustomAdvFilterSqlBuilder(
							customFilterId);
					if (customFilterSqlBuilder.isAdv()) {
						ignoreFrontendOrderby = true;
					}
				}

				// A sort is added after the group sorts only when the form's default sort field is
				// not itself a group field. The front-end sort is preferred; otherwise the form's
				// default field and type are used.
				if (!ignoreFrontendOrderby
						&& !groupbyFieldNames.contains(defaultOrderbyFieldName)) {
					if (defaultOrderby == null) {
						defaultOrderby = defaultOrderbyFieldName + "(orderby):"
								+ form.getDefaultOrderbyType();
					}

					orderby += defaultOrderby;
				}

				if (orderby.endsWith("&&")) {
					orderby = orderby.substring(0, orderby.length() - 2);
				}

				// The sort part is dropped and the merged sort appended last. Continuing the
				// example with group field dept ordered asc:
				// "name(like):a&&dept(orderby):asc&&price(orderby):desc".
				counter = 0;
				bq = "";
				for (String part : parts) {
					if (index == counter++) {
						continue;
					}
					bq = bq + part + "&&";
				}

				bq += orderby;

				instance.addParam("bq", bq);

				// 额外获取一条记录
				instance.addParam("limit", limit + 1);
			}

			// totalCount includes the extra row, so a value above limit means more rows follow
			// this page.
			ItemFeed feed = f.findForCustomQuery(instance);
			int totalCount = feed.getItems().size();

			List<QueryResultRow> rows = new ArrayList<QueryResultRow>();

			for (Item record : feed.getItems()) {
				VirtualRecord vr = VirtualRecordOperator
						.getVirtualRecord((Record) record, false);
				QueryResultRow row = new QueryResultRow(vr);
				row.setNo(record.getNo());
				rows.add(row);
			}

			// 获取合并分组
			List<String> groupByChanges = new ArrayList<String>();
			List<String> groupByChangePos = new ArrayList<String>();
			List<String> groupbyFieldNames = form
					.getGroupByFieldNames(templateId);
			// For each group field, mergeMap lists record ids that bound runs of equal values. It
			// holds the first row's id, then a pair of ids for each change at that level or above
			// (last row of the old run, first of the new), then the last shown row's id.
			Map<String, List<String>> mergeMap = new HashMap<String, List<String>>();

			if (hasGroupBy) {
				String currentGroupBy = null;
				int counter = 0;
				if (rows.size() > 0) {
					for (String groupby : groupbyFieldNames) {
						mergeMap.put(groupby, new ArrayList<String>());
						mergeMap.get(groupby).add(
								feed.getItems().get(0).getId());
					}
				}
				QueryResultRow prevRow = null;
				for (QueryResultRow row : rows) {
					StringBuffer gsb = new StringBuffer();
					for (String groupby : groupbyFieldNames) {
						gsb.append(getTextData(groupby, form, row) + "#");
					}

					String temp = gsb.toString();
					temp = temp.substring(0, temp.length() - 1);
					// Worked case with fields [a,b] and row keys "x#1","x#1","x#2","y#2". At row
					// 2, level 1 changes, so pos is "1#1": the changed level plus previous row
					// index 1. At row 3, level 0 changes, so pos is "0#1#2", because every deeper
					// level also closes.
					if (currentGroupBy == null) {
						currentGroupBy = temp;
					} else if (!currentGroupBy.equals(temp)) {
						groupByChanges.add(currentGroupBy);

						String[] parts = currentGroupBy.split("#");
						String[] parts1 = temp.split("#");

						StringBuffer pos = new StringBuffer();
						for (int i = 0; i < parts.length; i++) {
							if (!parts[i].equals(parts1[i])) {
								for (int j = i; j < parts.length; j++) {
									pos.append(j + "#");

									List<String> tempList = mergeMap
											.get(groupbyFieldNames.get(j));

									// 将prevRow和row放入mergeMap的分组列表中，用于处理合并行
									tempList.add(prevRow.getMainRecord().getId());
									tempList.add(row.getMainRecord().getId());
								}
								break;
							}
						}
						pos.append(counter - 1);
						groupByChangePos.add(pos.toString());

						currentGroupBy = temp;
					}

					counter++;
					prevRow = row;
				}

				// 加入最后一个元素
				if (rows.size() > 0) {
					// When the extra row was fetched, it is not shown, so the last shown row is at
					// limit-1.
					int lastIndex = rows.size() - 1;
					if (rows.size() > limit) {
						lastIndex = limit - 1; // 最后一行应为limit-1
					}
					for (String groupby : groupbyFieldNames) {
						mergeMap.get(groupby).add(
								rows.get(lastIndex).getMainRecord().getId());
					}
				}

				// 转换mergeMap中的值
				Map<String, List<String>> tempMap = new HashMap<String, List<String>>();
				// Keys are wrapped in double quotes, so dept becomes "\"dept\"".
				for (String key : mergeMap.keySet()) {
					tempMap.put("\"" + key + "\"", mergeMap.get(key));
				}
				mergeMap = tempMap;

				// 追加最后一组行数据的groupby标记
				if (rows.size() <= limit && rows.size() > 0) {
					StringBuffer gsb = new StringBuffer();
					QueryResultRow row = rows.get(rows.size() - 1);
					for (String groupby : groupbyFieldNames) {
						gsb.append(getTextData(groupby, form, row) + "#");
					}

					String temp = gsb.toString();
					temp = temp.substring(0, temp.length() - 1);
					if (!groupByChanges.contains(temp)) {
						StringBuffer psb = new StringBuffer();
						for (int i = 0; i < groupbyFieldNames.size(); i++) {
							psb.append(i + "#");
						}
						psb.append(feed.getItems().size() - 1);

						groupByChanges.add(temp);
						groupByChangePos.add(psb.toString());
					}
				}

				// 删除最后一个元素
				if (feed.getItems().size() > limit) {
					feed.getItems().remove(limit);
				}
			}

			for (Item record : feed.getItems()) {
				VirtualRecord vr = VirtualRecordOperator
						.getVirtualRecord((Record) record, false);

				// 设置复合字段中主表记录的序号
				vr.getMainRecord().setNo(record.getNo());
				sb.append(VirtualRecordSerializer.serializeForCustomView(vr,
						false, -1, -1, true, true));
			}

			sb.append("</feed>");

			instance.addParam("lastPage", "true");

			// 分组处理
			if (hasGroupBy) {
				// totalCount was taken before the extra row was removed, so this is true only when
				// the query itself returned no more than limit rows.
				if (totalCount <= limit) {
					groupByLastPage = true;
				}
			}

			// 合计
			sb.append(StatsCalculator.calculate(instance, true));

			sb.append("</result>");

			String xml = sb.toString();

			// At this point the feed holds at most limit records, matching the ids placed in
			// mergeMap.
			if (hasGroupBy) {
				xml = GroupbyProcessor.process(templateId, form, xml,
						groupByChanges, groupByChangePos, mergeMap, feed
								.getItems(), instance);
			}

			return xml;
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * 将字段标签转换为索引名
	 */
	public String process(String templateId) {
		try {
			// A template set with setTemplate takes precedence; the form's stored template is
			// loaded only when none is set.
			if (this.template == null) {
				this.template = form.getQueryCustomViewTemplate(templateId);
			}
			ANTLRStringStream input = new ANTLRStringStream(template);

			QueryTemplateParser parser = new QueryTemplateParser(form, input, templateId);

			Token t = null;
			// The loop only drains tokens; the parser collects field names and builds its result
			// as a side effect of tokenising, up to EOF or null.
			while ((t = parser.nextToken()) != null
					&& t.getType() != Token.EOF) {
			}

			embedFields = parser.getEmbedFields();
			attachmentFields = parser.getAttachmentFields();
			numberedDSNames = parser.getNumberedDS();

			return parser.getResult();
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure an empty CDATA section is returned, and the three name lists keep
			// whatever values they had before.
			return "<![CDATA[]]>";
		}
	}

	/**
	 * 获取HTML中需要渲染的字段名
	 */
	public List<String> getDSNames() {
		// Returns attachment fields followed by embed fields, as collected by the last process
		// call.
		return ListUtils.union(attachmentFields, embedFields);
	}

	public List<String> getNumberedDSNames() {
		return numberedDSNames;
	}
}
