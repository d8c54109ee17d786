package com.ixsatec.platform.ext.form.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormSerializer;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * 查询筛选和应用筛选条件的检查（值公式的语法、条件的组合），筛选条件生成的SQL。
 */
public class FilterFormulaTest {

	static final String FORM = "<entry><label>筛选</label><tableId>78</tableId><content><form version=\"1\"><fields>"
			+ "<field name=\"field1\" columnName=\"COL_F1\" label=\"单价\" type=\"number\"/>"
			+ "<field name=\"field2\" columnName=\"COL_F2\" label=\"名称\" type=\"text\"/>"
			+ "</fields><filter enable=\"true\" type=\"and\">"
			+ "<item label=\"大于\" fieldName=\"field1\" type=\"GT\">=1+1</item>"
			+ "<item label=\"坏值\" fieldName=\"field2\" type=\"EQ\">=LEFT(</item>"
			+ "<item label=\"无值\" fieldName=\"field2\" type=\"EQ\"></item></filter>"
			+ "<appfilters><filter id=\"a1\" label=\"甲\"><item label=\"p\" fieldName=\"field2\" type=\"LIKE\">=MFUSER()</item>"
			+ "<item label=\"q\" fieldName=\"field1\" type=\"XX\">1</item></filter></appfilters></form></content></entry>";

	private static String check(Session admin, String path) throws Exception {
		return admin.post("/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE + path, FORM, "text/xml; charset=UTF-8");
	}

	@Test
	public void checksQueryAndAppFilters() throws Exception {
		Session admin = RunningPlatform.admin();
		assertTrue(check(admin, "/filter/check/filter/" + URLEncoder.encode("大于", "UTF-8")).contains("flag=\"success\""));
		String bad = check(admin, "/filter/check/filter/" + URLEncoder.encode("坏值", "UTF-8"));
		assertTrue(bad, bad.contains("flag=\"fail\"><![CDATA[公式“LEFT(”不完整"));
		assertTrue(check(admin, "/filter/check/filterGroup").contains("过滤条件“无值”没有设置取值"));
		String jia = URLEncoder.encode("甲", "UTF-8");
		assertTrue(check(admin, "/appfilter/check/filter/" + jia + "/p").contains("flag=\"success\""));
		assertTrue(check(admin, "/appfilter/check/filterGroup/" + jia).contains("过滤条件“q”的比较方式“XX”无效"));
	}

	@Test
	public void buildsSqlFromTheConditions() {
		Form form = (Form) new FormSerializer().deserialize(FORM);
		FilterFormulaEval fe = new FilterFormulaEval(form);
		fe.initFilterFormula("<filter type=\"or\"><item label=\"a\" fieldName=\"field1\" type=\"GE\">=2*3</item>"
				+ "<item label=\"b\" fieldName=\"field2\" type=\"STARTWITH\">=UPPER(\"ab\")</item>"
				+ "<item label=\"c\" fieldName=\"field2\" type=\"IN\">\"x,y\"</item>"
				+ "<item label=\"d\" fieldName=\"field2\" type=\"ISNULL\"/>"
				+ "<item label=\"e\" fieldName=\"field1\" type=\"DESC\"/></filter>");
		@SuppressWarnings("unchecked")
		List<Object> values = (List<Object>) fe.getFilterData();
		List<Object> params = new ArrayList<Object>();
		assertEquals("(COL_F1 >= ? OR COL_F2 LIKE ? OR COL_F2 IN (?,?) OR COL_F2 IS NULL)", fe.buildWhere(form, values, params));
		assertEquals(Arrays.<Object> asList(new BigDecimal("6.0"), "AB%", "x", "y"), params);
		assertEquals("COL_F1 DESC", FilterFormulaEval.buildOrderBy(form, fe.getConditions()));
	}

	@Test
	public void readsOperatorsWrittenAsSymbols() {
		Form form = (Form) new FormSerializer().deserialize(FORM);
		FilterFormulaEval fe = new FilterFormulaEval(form);
		fe.initFilterFormula("<filter><item fieldName=\"field1\" type=\"&gt;\">1</item><item fieldName=\"field1\" type=\"&lt;=\">2</item>"
				+ "<item fieldName=\"field2\" type=\"!=\">\"x\"</item></filter>");
		@SuppressWarnings("unchecked")
		List<Object> values = (List<Object>) fe.getFilterData();
		assertEquals("(COL_F1 > ? AND COL_F1 <= ? AND (COL_F2 <> ? OR COL_F2 IS NULL))", fe.buildWhere(form, values, new ArrayList<Object>()));
	}
}
