package com.ixsatec.platform.ext.form.formula.sum;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.FormulaEval;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 计算查询结果的汇总行
 * 
 * 输出：&lt;sum count="记录数"&gt;&lt;item label="汇总项" fieldName="所在列的字段名" error="出错信息"&gt;值&lt;/item&gt;...&lt;/sum&gt;
 * 启用汇总行公式时按汇总公式计算（公式中字段标签代表查询结果中该字段的一列值），否则对数字字段求和
 */
public class StatsCalculator {

	public static String calculate(URIInstance inst, boolean forTemplate) {
		String formId = inst.getString("formId");
		Form form = Form.load(formId);
		List<Map<String, Object>> rows = queryRows(inst);

		StringBuffer sb = new StringBuffer();
		sb.append("<sum count=\"" + rows.size() + "\">");
		if (form.isEnableSumFormula() && form.getSumFieldsCount() > 0) {
			SumFormulaEval fe = SumFormulaEvalPoolFactory.borrowFormulaEval(formId);
			try {
				Map<String, Object> data = SumFormulaEval.toColumns(rows);
				fe.evaluate(data);
				Map<String, EvalError> errors = new HashMap<String, EvalError>(fe.getEvalErrors());
				NodeList nl = form.evaluateXpath("/entry/content/form/sumline/sumfield").nodelist();
				for (int i = 0; nl != null && i < nl.getLength(); i++) {
					Node node = nl.item(i);
					String label = attr(node, "label");
					if (label == null) {
						continue;
					}
					String fieldName = attr(node, "fieldName");
					if (fieldName == null) {
						fieldName = attr(node, "name");
					}
					String error = null;
					EvalError ee = errors.get(label);
					if (ee != null) {
						error = SyntaxErrorTranslator.translate(ee);
					}
					String value = format(data.get(label), attr(node, "pointnum"));
					item(sb, label, fieldName, value, error);
				}
			} finally {
				SumFormulaEvalPoolFactory.returnFormulaEval(formId, fe);
			}
		} else {
			// 未启用汇总公式：对数字字段求和
			List<String> fieldNames = forTemplate ? form.getFieldNames() : form.getFieldNamesInList();
			if (fieldNames.size() == 0) {
				fieldNames = form.getFieldNames();
			}
			for (String fieldName : fieldNames) {
				if (!"number".equals(form.fieldType(fieldName))) {
					continue;
				}
				String column = form.tableFieldName(fieldName);
				BigDecimal total = BigDecimal.ZERO;
				for (Map<String, Object> row : rows) {
					Object v = row.get(column);
					if (v == null) {
						continue;
					}
					try {
						total = total.add(v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim()));
					} catch (Exception ex) {
					}
				}
				item(sb, form.fieldLabel(fieldName), fieldName, format(total, form.fieldAttr(fieldName, "pointnum")), null);
			}
		}
		sb.append("</sum>");
		return sb.toString();
	}

	/**
	 * 查询的全部记录（不分页），每条记录为计算用的数据（键为表字段名）
	 */
	private static List<Map<String, Object>> queryRows(URIInstance inst) {
		URIInstance all = new URIInstance();
		for (Map.Entry<String, String> entry : inst.getParams().entrySet()) {
			all.addParam(entry.getKey(), entry.getValue());
		}
		all.setEnableOr(inst.isEnableOr());
		all.addParam("start", "0");
		all.addParam("limit", "-1");
		ItemContext ctx = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		ItemFeed feed = ctx.find(all);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (feed != null && feed.getItems() != null) {
			for (Item item : feed.getItems()) {
				rows.add(FormulaEval.recordData(item instanceof com.ixsatec.platform.ext.form.relation.record.QueryResultRow
						? ((com.ixsatec.platform.ext.form.relation.record.QueryResultRow) item).getMainRecord() : (Record) item));
			}
		}
		return rows;
	}

	private static String format(Object value, String pointnum) {
		if (value == null) {
			return "";
		}
		if (value instanceof Number && pointnum != null && pointnum.trim().matches("[0-9]+")) {
			BigDecimal bd = new BigDecimal(String.valueOf(((Number) value).doubleValue()));
			if (value instanceof BigDecimal) {
				bd = (BigDecimal) value;
			}
			return bd.setScale(Integer.parseInt(pointnum.trim()), RoundingMode.HALF_UP).toPlainString();
		}
		return FormulaEval.toText(value);
	}

	private static void item(StringBuffer sb, String label, String fieldName, String value, String error) {
		sb.append("<item label=\"" + escape(label) + "\"");
		if (fieldName != null) {
			sb.append(" fieldName=\"" + escape(fieldName) + "\"");
		}
		if (error != null) {
			sb.append(" error=\"" + escape(error) + "\"");
		}
		sb.append("><![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]></item>");
	}

	private static String attr(Node node, String name) {
		Node a = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return a == null ? null : a.getNodeValue();
	}

	static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
