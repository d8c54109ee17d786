package com.ixsatec.platform.ext.form.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.net.URLEncoder;

import org.junit.Test;

/**
 * 表单设计时的公式检查：字段公式、汇总公式的语法检查（错误翻译成中文），字段是否被公式使用；
 * 公式服务 /magicflu/formula 计算一个临时公式。
 */
public class FormulaCheckTest {

	static final String FORM = "<entry><label>试算</label><tableId>77</tableId><content><form version=\"1\" enableSumFormula=\"true\"><fields>"
			+ "<field name=\"field1\" label=\"单价\" type=\"number\"/>"
			+ "<field name=\"field2\" label=\"数量\" type=\"number\"/>"
			+ "<field name=\"field3\" label=\"名称\" type=\"text\"/>"
			+ "<field name=\"field4\" label=\"金额\" type=\"number\" enableFormula=\"true\" formula=\"单价*数量\"/>"
			+ "<field name=\"field5\" label=\"大写\" type=\"text\" enableFormula=\"true\" formula=\"MFCNUM(金额)\"/>"
			+ "<field name=\"field6\" label=\"坏\" type=\"text\" enableFormula=\"true\" formula=\"SUM(单价,\"/>"
			+ "</fields><sumline><sumfield label=\"总额\" formula=\"SUM(金额)\"/><sumfield label=\"错\" formula=\"NOSUCH(金额)\"/></sumline>"
			+ "</form></content></entry>";

	static String check(Session admin, String path) throws Exception {
		return admin.post("/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE + path, FORM, "text/xml; charset=UTF-8");
	}

	static String label(String label) throws Exception {
		return URLEncoder.encode(label, "UTF-8");
	}

	@Test
	public void checksFieldAndSumFormulasAndTellsWhereAFieldIsUsed() throws Exception {
		Session admin = RunningPlatform.admin();
		assertTrue(check(admin, "/formula/check/" + label("大写")).contains("flag=\"success\""));
		String broken = check(admin, "/formula/check/" + label("坏"));
		assertTrue(broken, broken.contains("flag=\"fail\"><![CDATA[公式“SUM(单价,”不完整，此处应为字段、常量或函数]]>"));
		String all = check(admin, "/formula/check");
		assertTrue(all, all.contains("字段“坏”的公式出现错误"));
		assertTrue(check(admin, "/formula/check/isUsed/" + label("单价")).contains("<info used=\"true\"><![CDATA[金额、坏]]>"));
		assertTrue(check(admin, "/formula/check/isUsed/" + label("名称")).contains("used=\"false\""));

		assertTrue(check(admin, "/formula/sum/check/" + label("总额")).contains("flag=\"success\""));
		String sum = check(admin, "/formula/sum/check");
		assertTrue(sum, sum.contains("汇总项“错”的公式出现错误：函数“NOSUCH”不存在"));
		assertTrue(check(admin, "/formula/sum/check/isUsed/" + label("金额")).contains("used=\"true\""));
	}

	@Test
	public void theFormulaServiceEvaluatesAnExpression() throws Exception {
		Session admin = RunningPlatform.admin();
		assertEquals("{\"val\" : 7.0, \"type\" : \"number\"}", eval(admin, "1+2*3"));
		assertEquals("{\"val\" : \"\\u58F9\\u4F70\\u5143\\u6574\", \"type\" : \"string\"}", eval(admin, "MFCNUM(100)"));
		assertEquals("{\"val\" : \"#DIV/0!（除数为零）\", \"type\" : \"error\"}", eval(admin, "1/0"));
		assertEquals("{\"val\" : \"函数“NOSUCH”不存在\", \"type\" : \"error\"}", eval(admin, "NOSUCH(1)"));
	}

	private static String eval(Session s, String formula) throws Exception {
		return s.post("/magicflu/formula", "spaceId=" + RunningPlatform.DEFAULT_SPACE + "&formula=" + URLEncoder.encode(formula, "UTF-8"),
				"application/x-www-form-urlencoded");
	}
}
