package com.ixsatec.platform.ext.form.trigger;

import static com.ixsatec.platform.ext.form.trigger.FormTemplate.enc;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.form;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.text;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 回写公式的配置检查：设计器把正在编辑的表单定义发给各个检查，得到公式的语法和名字错误；字段和公式组的引用；循环调用
 */
public class TriggerCheckTest {

	static final String S = RunningPlatform.DEFAULT_SPACE;

	static final String CHECK = "/magicflu/service/s/" + S + "/trigger/source/check/";

	static String stock, order, orderXml;

	@BeforeClass
	public static void importForms() throws Exception {
		Session admin = RunningPlatform.admin();
		Map<String, String> ids = TriggerRunTest.importStockAndOrders(admin, S);
		stock = ids.get("stock");
		order = ids.get("order");
		orderXml = admin.get("/magicflu/service/s/" + S + "/forms/" + order);
	}

	private static String check(Session s, String xml, String path) throws Exception {
		String answer = s.post(CHECK + path, xml, "text/xml; charset=UTF-8");
		assertEquals(answer, 200, s.status);
		return answer;
	}

	@Test
	public void checksAGoodAndABrokenAssignmentConditionAndFilter() throws Exception {
		Session admin = RunningPlatform.admin();
		String add = enc("c0,加库存");
		String good = "<info flag=\"success\">";
		assertTrue(check(admin, orderXml, add + "/assignment/quantity").contains(good));
		String answer = check(admin, orderXml.replace("目标.库存+数量<", "目标.库存+*<"), add + "/assignment/quantity");
		assertTrue(answer, answer.contains("flag=\"fail\"") && answer.contains("语法错误"));
		answer = check(admin, orderXml.replace("目标.库存+数量<", "目标.价格+数量<"), add + "/assignment/quantity");
		assertTrue(answer, answer.contains("“目标.价格”不存在"));

		String inspect = enc("c0,检查");
		assertTrue(check(admin, orderXml, inspect + "/condition").contains(good));
		answer = check(admin, orderXml.replace("数量&gt;0", "数量&gt;"), inspect + "/condition");
		assertTrue(answer, answer.contains("flag=\"fail\"") && answer.contains("不完整"));
		assertTrue(check(admin, orderXml, inspect + "/condition/message").contains(good));

		assertTrue(check(admin, orderXml, add + "/target/1").contains(good));
		answer = check(admin, orderXml.replace("type=\"EQ\">产品<", "type=\"EQ\">品名<"), add + "/target/1");
		assertTrue(answer, answer.contains("“品名”不存在"));

		assertTrue(check(admin, orderXml, add + "/message/content").contains(good));
		answer = check(admin, orderXml.replace("\"入库\"&amp;数量", "\"入库\"&amp;金额"), add + "/message/content");
		assertTrue(answer, answer.contains("“金额”不存在"));
	}

	@Test
	public void listsConditionFieldsAndTheFormulasThatReferenceAField() throws Exception {
		Session admin = RunningPlatform.admin();
		String fields = admin.get("/magicflu/service/s/" + S + "/trigger/filter/itemlist/" + order);
		assertTrue(fields, fields.contains("<field name=\"qty\" label=\"数量\" type=\"number\""));
		String refs = admin.get("/magicflu/service/s/" + S + "/trigger/reference/" + stock + "/quantity");
		assertTrue(refs, refs.contains("回写公式“加库存”引用了该字段") && refs.contains("回写公式“补货”引用了该字段"));
		refs = admin.get("/magicflu/service/s/" + S + "/trigger/reference/" + stock);
		assertTrue(refs, refs.contains("回写公式“减库存”引用了该表单的字段") && !refs.contains("补货"));
		refs = admin.get("/magicflu/service/s/" + S + "/trigger/reference/" + order + "/note");
		assertTrue(refs, refs.contains("回写公式“填备注”引用了该字段") && !refs.contains("加库存"));
	}

	@Test
	public void reportsTheGroupReferencesAndAnInvocationCycle() throws Exception {
		Session admin = RunningPlatform.admin();
		String u = unique();
		String loop = form("tpl-loop", "循环" + u, "enableTrigger=\"true\"", text("product", "产品"),
				"<triggers><groups><hand><group id=\"h1\" label=\"甲组\"/><group id=\"h2\" label=\"乙组\"/></hand></groups>"
						+ "<trigger label=\"甲\" on=\"hand\" groupId=\"h1\" enable=\"true\"><steps><step name=\"enter\">"
						+ "<invoke groupId=\"h2\"/></step></steps></trigger>"
						+ "<trigger label=\"乙\" on=\"hand\" groupId=\"h2\" enable=\"true\"/></triggers>");
		String f = FormTemplate.importForms(admin, S, loop).get("循环" + u);
		String base = "/magicflu/service/s/" + S + "/trigger/";
		assertEquals("表单“循环" + u + "”的回写公式“甲”调用了该组公式", admin.get(base + "groupref/" + f + "/h2").trim());
		assertEquals("", admin.get(base + "groupref/" + f + "/h1").trim());
		String answer = admin.get(base + "invokecircular/" + f + "/h2/" + f + "/h1");
		assertTrue(answer, answer.startsWith("出现循环调用") && answer.contains("组手动回写公式调用了当前这组公式"));
		assertEquals("ok", admin.get(base + "invokecircular/" + f + "/h1/" + f + "/h2"));
	}
}
