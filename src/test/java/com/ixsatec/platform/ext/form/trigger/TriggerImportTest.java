package com.ixsatec.platform.ext.form.trigger;

import static com.ixsatec.platform.ext.form.trigger.FormTemplate.create;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.unique;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.exchange.Exchange;

import java.util.Map;

import org.junit.Test;

/**
 * 导入数据时的回写公式：导入的每条记录先做保存前的处理（有拒绝保存的执行条件的回写公式不执行，只写入文件中有的列），
 * 导入之后成批执行新建回写公式。
 * 标准版没有许可证时每次导入只存下第一行，随后拒绝。
 */
public class TriggerImportTest {

	static final String S = RunningPlatform.DEFAULT_SPACE;

	@Test
	public void importedAndUpdatedOrdersRunTheirTriggersInBulk() throws Exception {
		Session admin = RunningPlatform.admin();
		Map<String, String> ids = TriggerRunTest.importStockAndOrders(admin, S);
		String stock = ids.get("stock"), order = ids.get("order");
		String s = create(admin, S, stock, "<product>笔</product><quantity>10</quantity>");

		String done = importFile(admin, order, "单号,产品,数量,备注\nA1,笔,2,\nA2,笔,3,\n", "", "insertNotExist=false");
		assertTrue(done, done.contains("该表单最多能创建0个记录"));
		waitFor(admin, stock, s, "12");
		done = importFile(admin, order, "单号,产品,数量,备注\nA3,笔,0,\n", "", "insertNotExist=false");
		assertTrue(done, done.contains("该表单最多能创建0个记录"));
		String orders = admin.get("/magicflu/service/s/" + S + "/forms/" + order + "/records/feed?start=0&limit=-1");
		assertTrue(orders, orders.contains("<totalCount>2</totalCount>") && orders.contains("<qty value=\"0.0000000000\">0</qty><note value=\"自动:笔\">"));

		done = importFile(admin, order, "单号,产品,数量\nA1,笔,5\n", "&updateCsv=true", "insertNotExist=false&updateType=0&updateField=" + FormTemplate.enc("单号"));
		assertTrue(done, done.contains("<successCounter>1</successCounter>"));
		waitFor(admin, stock, s, "15");
	}

	private static void waitFor(Session admin, String stock, String s, String quantity) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!quantity.equals(value(admin, S, stock, s, "quantity")) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertEquals(quantity, value(admin, S, stock, s, "quantity"));
	}

	/**
	 * 从表单页上传CSV文件导入，确认字段对应后继续，返回结束时的进度
	 */
	private static String importFile(Session admin, String form, String csv, String query, String goOn) throws Exception {
		String desc = "导入" + unique();
		Exchange.upload(admin, "/magicflu/service/s/" + S + "/import/data/" + form + "?formId=" + form + "&fileType=1&startLine=1"
				+ "&formUpload=true&areaDesc=" + FormTemplate.enc(desc) + query, "orders.csv", csv.getBytes("UTF-8"));
		assertEquals(303, admin.status);
		String progress = "/magicflu/service/s/" + S + "/progress/" + Exchange.taskOf(admin, S, desc);
		long end = System.currentTimeMillis() + 90000;
		while (!admin.get(progress).contains("<pause>1</pause>") && System.currentTimeMillis() < end)
			Thread.sleep(100);
		admin.call("PUT", progress + "?continue", goOn.getBytes("UTF-8"), "application/x-www-form-urlencoded");
		return Exchange.waitFor(admin, progress);
	}
}
