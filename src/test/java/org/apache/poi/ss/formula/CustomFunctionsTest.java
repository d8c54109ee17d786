package org.apache.poi.ss.formula;

import static org.junit.Assert.assertEquals;

import com.ixsatec.platform.runtime.formula.FormulaEval;

import org.junit.Test;

/**
 * 不依赖数据的自定义函数：人民币大写、空值测试、包含、数字转文字、第几周、日期值。
 */
public class CustomFunctionsTest {

	private final FormulaEval fe = new FormulaEval();

	private Object eval(String formula) {
		Object val = fe.getValue(formula);
		return val instanceof Double ? Double.valueOf(((Double) val).doubleValue()) : val;
	}

	@Test
	public void writesAmountsInChineseCapitals() {
		assertEquals("零元整", eval("MFCNUM(0)"));
		assertEquals("壹佰元整", eval("MFCNUM(100)"));
		assertEquals("负壹拾贰元叁角肆分", eval("MFCNUM(-12.34)"));
		assertEquals("壹亿零壹元零伍分", eval("MFCNUM(100000001.05)"));
		assertEquals("壹仟贰佰叁拾肆元伍角", eval("MFCNUM(1234.5)"));
	}

	@Test
	public void testsAndConvertsValues() {
		assertEquals(Boolean.TRUE, eval("MFISNULL(\"\")"));
		assertEquals(Boolean.FALSE, eval("MFISNULL(\"a\")"));
		assertEquals(Boolean.TRUE, eval("MFCONTAINS(\"abc\",\"x\",\"b\")"));
		assertEquals(Boolean.FALSE, eval("MFCONTAINS(\"abc\",\"x\")"));
		assertEquals("1a", eval("MFCHAR(1)&\"a\""));
		assertEquals(Double.valueOf(2), eval("MFWEEKNUM(DATE(2024,1,10))"));
		assertEquals(eval("DATE(2024,3,5)"), eval("MFDATEVALUE(\"2024-03-05\")"));
	}
}
