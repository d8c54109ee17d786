package com.ixsatec.platform.ext.form.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormSerializer;
import com.ixsatec.platform.ext.form.formula.subtotal.SubtotalFormulaEval;
import com.ixsatec.platform.ext.form.formula.sum.SumFormulaEval;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * 公式引擎的规则：字段公式按字段标签计算并转换为字段的存储类型，自定义函数，
 * 错误代码与解析错误的中文翻译，汇总公式按列计算，小计公式按分组计算。
 */
public class FormulaEvalTest {

	static Form form() {
		String xml = FormulaCheckTest.FORM.replace("</form>", "<groupByFields><groupByField name=\"field3\">"
				+ "<subtotal label=\"小计\" formula=\"SUM(金额)\"/></groupByField></groupByFields></form>")
				.replace("type=\"number\" enableFormula", "type=\"number\" pointnum=\"2\" enableFormula")
				.replaceAll("name=\"field(\\d)\"", "name=\"field$1\" columnName=\"COL_F$1\"");
		return (Form) new FormSerializer().deserialize(xml);
	}

	static String col(String fieldName) {
		return "COL_F" + fieldName.substring(5);
	}

	@Test
	public void computesFormulaFieldsIntoTheirStorageTypes() {
		FormulaEval fe = new FormulaEval(form());
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(col("field1"), new BigDecimal("12.5"));
		data.put(col("field2"), Integer.valueOf(3));
		fe.evaluate(data);
		assertEquals(new BigDecimal("37.50"), data.get(col("field4")));
		assertEquals("叁拾柒元伍角", data.get(col("field5")));
		assertNull(data.get(col("field6")));
		EvalError ee = fe.getEvalErrors().get(col("field6"));
		assertEquals("fail", SyntaxErrorTranslator.syntaxCheckFlag(ee));
		assertEquals("公式“SUM(单价,”不完整，此处应为字段、常量或函数", SyntaxErrorTranslator.translate(ee));

		// 空数据：金额为0，不是语法错误
		fe.evaluate(new HashMap<String, Object>());
		assertEquals(null, fe.getEvalErrors().get(col("field4")));
	}

	@Test
	public void translatesErrorsIntoChinese() {
		FormulaEval fe = new com.ixsatec.platform.runtime.formula.FormulaEval();
		assertEquals("#VALUE!（参数或运算对象的数据类型不正确，或者数据为空）", text(fe, "\"a\"+1"));
		assertEquals("#N/A（数值不可用）", text(fe, "NA()"));
		assertEquals("函数“NOSUCH”不存在", text(fe, "NOSUCH(1)"));
		assertEquals("公式“SUM(1”不完整，缺少逗号“,”或右括号“)”", text(fe, "SUM(1"));
		EvalError value = new EvalError("k", "\"a\"+1", "#VALUE!", null);
		assertEquals("success", SyntaxErrorTranslator.syntaxCheckFlag(value));
		assertEquals("fail", SyntaxErrorTranslator.syntaxCheckFlag(new EvalError("k", "x", "#NAME?", null)));
		assertEquals(Double.valueOf(2), ((com.ixsatec.platform.runtime.formula.FormulaEval) fe).getValue("MFWEEKDAY(DATE(2024,1,1))"));
	}

	private static String text(FormulaEval fe, String formula) {
		Object val = ((com.ixsatec.platform.runtime.formula.FormulaEval) fe).getValue(formula);
		assertTrue(String.valueOf(val), val instanceof EvalError);
		return ((EvalError) val).getErrorInfo();
	}

	@Test
	public void sumsColumnsAndSubtotalsGroups() {
		Form form = form();
		SumFormulaEval sum = new SumFormulaEval(form);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(col("field4"), Arrays.<Object> asList(new BigDecimal("10"), new BigDecimal("2.5"), null));
		sum.evaluate(data);
		assertEquals(Double.valueOf(12.5), data.get("总额"));
		assertNull(data.get("错"));
		assertEquals("函数“NOSUCH”不存在", SyntaxErrorTranslator.translate(sum.getEvalErrors().get("错")));

		SubtotalFormulaEval subtotal = new SubtotalFormulaEval(form);
		Map<String, Object> group = new HashMap<String, Object>();
		group.put(col("field4"), Arrays.<Object> asList(new BigDecimal("1"), new BigDecimal("4")));
		assertEquals(Double.valueOf(5), subtotal.evaluateGroup(group, "field3").get("小计"));
	}
}
