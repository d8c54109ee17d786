package com.ixsatec.platform.ext.form.formula.subtotal;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.FormulaEval;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.formula.sum.SumFormulaEval;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分组的自定义视图：计算每个分组的小计，并把小计和合并单元格的信息加入查询结果
 * 
 * 加在 &lt;result&gt; 末尾：
 * &lt;subtotals&gt;&lt;subtotal groupBy="分组字段名" level="层次" key="分组值" row="组的最后一行" recordId="最后一行的记录ID"&gt;
 * &lt;item label="小计项" error="出错信息"&gt;值&lt;/item&gt;...&lt;/subtotal&gt;...&lt;/subtotals&gt;
 * &lt;merges&gt;&lt;merge fieldName="分组字段名"&gt;记录ID,...&lt;/merge&gt;...&lt;/merges&gt;
 */
public class GroupbyProcessor {

	public static String process(String templateId, Form form, String xml, List<String> groupByChanges,
			List<String> groupByChangePos, Map<String, List<String>> mergeMap, List<Item> items, URIInstance inst) {
		try {
			List<String> groupByFieldNames = form.getGroupByFieldNames(templateId);
			if (groupByFieldNames.size() == 0 || items == null) {
				return xml;
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			List<String> ids = new ArrayList<String>();
			for (Item item : items) {
				rows.add(FormulaEval.recordData((Record) item));
				ids.add(item.getId());
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<subtotals>");
			boolean hasSubtotal = SubtotalFormulaEval.subtotalFormulas(form).size() > 0;
			SubtotalFormulaEval fe = hasSubtotal ? SubtotalFormulaEvalPoolFactory.borrowFormulaEval(form.getId()) : null;
			try {
				for (int c = 0; c < groupByChangePos.size() && rows.size() > 0; c++) {
					String[] parts = groupByChangePos.get(c).split("#");
					int rowIndex = Integer.parseInt(parts[parts.length - 1]);
					if (rowIndex < 0) {
						continue;
					}
					if (rowIndex >= rows.size()) {
						rowIndex = rows.size() - 1;
					}
					String key = c < groupByChanges.size() ? groupByChanges.get(c) : "";
					for (int p = 0; p < parts.length - 1; p++) {
						int level = Integer.parseInt(parts[p]);
						if (level >= groupByFieldNames.size()) {
							continue;
						}
						String groupBy = groupByFieldNames.get(level);
						String groupKey = groupKey(form, groupByFieldNames, level, rows.get(rowIndex));
						int start = rowIndex;
						while (start > 0 && groupKey.equals(groupKey(form, groupByFieldNames, level, rows.get(start - 1)))) {
							start--;
						}
						sb.append("<subtotal groupBy=\"" + escape(groupBy) + "\" level=\"" + level + "\" key=\""
								+ escape(key) + "\" row=\"" + rowIndex + "\" recordId=\"" + escape(ids.get(rowIndex)) + "\">");
						if (fe != null) {
							Map<String, Object> data = SumFormulaEval.toColumns(rows.subList(start, rowIndex + 1));
							Map<String, Object> result = fe.evaluateGroup(data, groupBy);
							for (Map.Entry<String, Object> entry : result.entrySet()) {
								Object v = entry.getValue();
								String error = null;
								String value = "";
								if (v instanceof EvalError) {
									error = SyntaxErrorTranslator.translate((EvalError) v);
								} else {
									value = FormulaEval.toText(v);
								}
								sb.append("<item label=\"" + escape(entry.getKey()) + "\"");
								if (error != null) {
									sb.append(" error=\"" + escape(error) + "\"");
								}
								sb.append("><![CDATA[" + value + "]]></item>");
							}
						}
						sb.append("</subtotal>");
					}
				}
			} finally {
				if (fe != null) {
					SubtotalFormulaEvalPoolFactory.returnFormulaEval(form.getId(), fe);
				}
			}
			sb.append("</subtotals>");
			sb.append("<merges>");
			if (mergeMap != null) {
				for (Map.Entry<String, List<String>> entry : mergeMap.entrySet()) {
					String fieldName = entry.getKey();
					if (fieldName.startsWith("\"") && fieldName.endsWith("\"") && fieldName.length() > 1) {
						fieldName = fieldName.substring(1, fieldName.length() - 1);
					}
					StringBuffer idsb = new StringBuffer();
					for (String id : entry.getValue()) {
						if (idsb.length() > 0) {
							idsb.append(",");
						}
						idsb.append(id);
					}
					sb.append("<merge fieldName=\"" + escape(fieldName) + "\"><![CDATA[" + idsb + "]]></merge>");
				}
			}
			sb.append("</merges>");
			int index = xml.lastIndexOf("</result>");
			if (index < 0) {
				return xml + sb.toString();
			}
			return xml.substring(0, index) + sb.toString() + xml.substring(index);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			return xml;
		}
	}

	/**
	 * 一行记录在第 level 层分组的值（前 level+1 个分组字段的值）
	 */
	private static String groupKey(Form form, List<String> groupByFieldNames, int level, Map<String, Object> row) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i <= level; i++) {
			String fieldName = groupByFieldNames.get(i);
			Object v = FormulaEval.toFormulaValue(form, fieldName, form.fieldType(fieldName),
					row.get(form.tableFieldName(fieldName)));
			sb.append(FormulaEval.toText(v)).append("#");
		}
		return sb.toString();
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
