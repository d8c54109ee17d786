package com.ixsatec.platform.ext.form.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.report.MFScheduler;
import com.ixsatec.platform.ext.form.report.QuartzTriggerUtil;
import com.ixsatec.platform.ext.form.trigger.context.Filter;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook.Formula;
import com.ixsatec.platform.ext.form.trigger.context.SelectObject;
import com.ixsatec.platform.ext.form.trigger.process.MessageSender;
import com.ixsatec.platform.ext.form.trigger.process.TimeTriggerScheduler;

import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.quartz.Trigger;
import org.xml.sax.InputSource;

/**
 * 回写公式所依据的规则：条件与赋值的计算，过滤条件的查询语句与取值，定时设置，消息接收人
 */
public class TriggerRulesTest {

	private static Object eval(FormulaBook book, Formula f) {
		book.refresh();
		EvalError[] err = new EvalError[1];
		Object val = book.evaluate(f, err);
		assertNull(f.getText(), err[0]);
		return val;
	}

	@Test
	public void conditionsAndAssignmentsComputeOnTheRecordValues() {
		FormulaBook book = new FormulaBook(FormulaBook.sheetName("1", "加库存"));
		for (String name : new String[] { "数量", "产品", "原.数量", "目标.库存" })
			assertTrue(name, book.defineName(name));
		assertFalse(book.defineName("数量"));
		Formula condition = book.compile("数量>0");
		Formula assignment = book.compile("目标.库存+数量-原.数量");
		Formula note = book.compile("\"自动:\"&产品");
		book.setValue("数量", 5.0);
		book.setValue("原.数量", 3.0);
		book.setValue("目标.库存", 10.0);
		book.setValue("产品", "笔");
		assertTrue(Filter.truth(eval(book, condition)));
		assertEquals(12.0, ((Number) eval(book, assignment)).doubleValue(), 0);
		assertEquals("自动:笔", eval(book, note));
		book.setValue("数量", 0.0);
		book.setValue("目标.库存", null);
		assertFalse(Filter.truth(eval(book, condition)));
		assertEquals(-3.0, ((Number) eval(book, assignment)).doubleValue(), 0);

		assertNotNull(book.compile("数量>").getParseError());
		EvalError[] err = new EvalError[1];
		book.evaluate(book.compile("数量/0"), err);
		assertNotNull(err[0]);
		assertTrue(book.compile(" ").isEmpty());
		assertFalse(Filter.truth("false") || Filter.truth("0") || Filter.truth("") || Filter.truth(null));
		assertTrue(Filter.truth("是") && Filter.truth(2.0));
	}

	@Test
	public void filtersBuildTheirQueryAndBindTheirValues() throws Exception {
		Form form = new Form();
		form.setId("f7");
		form.setTableId("7");
		form.setContent("<content><form><fields><field name=\"product\" label=\"产品\" type=\"text\" columnName=\"COL_PRODUCT\"/>"
				+ "<field name=\"qty\" label=\"数量\" type=\"number\" columnName=\"COL_QTY\"/></fields></form></content>");
		Filter filter = Filter.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<filter><item fieldName=\"product\" type=\"=\">产品</item>"
						+ "<item fieldName=\"qty\" type=\"&gt;\" concat=\"or\" leftBracket=\"(\"><value>1</value></item>"
						+ "<item fieldName=\"product\" type=\"NE\" rightBracket=\")\">\"纸\"</item>"
						+ "<item fieldName=\"qty\" type=\"IN\"><value>1</value><value>2</value></item>"
						+ "<item fieldName=\"qty\" type=\"DESC\"/></filter>"))).getDocumentElement(), form);
		assertEquals("TAB7.COL_PRODUCT = ? OR (TAB7.COL_QTY > ? AND (TAB7.COL_PRODUCT <> ? OR TAB7.COL_PRODUCT IS NULL))"
				+ " AND TAB7.COL_QTY IN (_TAB7.COL_QTY)", filter.getWhere());
		assertEquals("TAB7.COL_QTY DESC", filter.getOrderBy());
		assertEquals(5, filter.getValueCount());

		String sql = "SELECT TAB7.ID FROM TAB7 WHERE " + filter.getWhere();
		SelectObject so = filter.bind(sql, Arrays.<Object> asList("笔", 1.0, null, "$V(3,4)$", 5.0));
		assertEquals("SELECT TAB7.ID FROM TAB7 WHERE TAB7.COL_PRODUCT = ? OR (TAB7.COL_QTY > ? AND TAB7.COL_PRODUCT IS NOT NULL)"
				+ " AND (TAB7.COL_QTY IN (?,?,?))", so.getSql());
		assertEquals(Arrays.<Object> asList("笔", 1.0, "3", "4", 5.0), so.getParams());
		so = filter.bind(sql, Arrays.<Object> asList(null, 1.0, "纸", null, null));
		assertTrue(so.getSql(), so.getSql().endsWith("WHERE 1=2 OR (TAB7.COL_QTY > ? AND (TAB7.COL_PRODUCT <> ? OR TAB7.COL_PRODUCT IS NULL)) AND 1=2"));
	}

	@Test
	public void timedGroupsFollowTheDesignerScheduleBetweenTheirStartAndEnd() throws Exception {
		String stored = URLEncoder.encode(new String(Base64.encodeBase64("30\t8\t*\t*\t1".getBytes("UTF-8"))), "UTF-8");
		assertEquals("0\t30\t8\t?\t*\t1", TimeTriggerScheduler.cronExpression(stored));
		assertEquals("0\t*/5\t*\t*\t*\t?", TimeTriggerScheduler.cronExpression("*/5 * * * *"));
		assertEquals("0/2\t*\t*\t*\t*\t?", TimeTriggerScheduler.cronExpression("0/2 * * * * ?"));
		assertEquals("0\t0\t1\t?\t6\t2", MFScheduler.preprocess("0\t0\t1\t5\t6\t2"));

		Date now = new Date();
		Trigger t = QuartzTriggerUtil.build(null, null, "0/2 * * * * ?", "f#t1");
		assertEquals("f#t1", t.getJobName());
		assertTrue(t.getFireTimeAfter(now).getTime() - now.getTime() <= 2000);
		String start = new Timestamp(now.getTime() + 3600000L).toString().substring(0, 19);
		String end = new Timestamp(now.getTime() + 7200000L).toString().substring(0, 19);
		t = QuartzTriggerUtil.build(start, end, "0 * * * * ?", "f#t1");
		assertTrue(t.getFireTimeAfter(now).getTime() >= now.getTime() + 3600000L - 1000);
		assertNull(t.getFireTimeAfter(new Date(now.getTime() + 7300000L)));
	}

	@Test
	public void messageReceiversAreListsOrValueSets() {
		assertEquals(Arrays.asList("admin", "u1", "u2"), MessageSender.split(" admin, u1；u2 admin"));
		assertEquals(Arrays.asList("a", "b"), MessageSender.split("$V(a,b)$"));
		assertTrue(MessageSender.split(null).isEmpty());
	}
}
