package com.ixsatec.platform.ext.form.trigger;

import static com.ixsatec.platform.ext.form.trigger.FormTemplate.create;
import static com.ixsatec.platform.ext.form.trigger.FormTemplate.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import org.junit.Test;

/**
 * 查看记录时的回写公式（移动端的提取视图）：before 执行查看前的检查，after 执行查看后的回写
 */
public class PickupViewTest {

	static final String S = RunningPlatform.DEFAULT_SPACE;

	@Test
	public void viewingARecordRunsItsViewTriggers() throws Exception {
		Session admin = RunningPlatform.admin();
		String stock = TriggerRunTest.importStockAndOrders(admin, S).get("stock");
		String r = create(admin, S, stock, "<product>笔</product><quantity>5</quantity>");
		String view = "/magicflu/service/s/" + S + "/pickup/view/";
		assertEquals("S", admin.get(view + "after/" + stock + "/" + r));
		admin.get(view + "after/" + stock + "/" + r);
		assertEquals("2", value(admin, S, stock, r, "views"));
		assertEquals("S", admin.get(view + "before/" + stock + "/" + r));
		String negative = create(admin, S, stock, "<product>纸</product><quantity>-1</quantity>");
		String answer = admin.get(view + "before/" + stock + "/" + negative);
		assertTrue(answer, answer.contains("库存为负"));
		assertEquals("", value(admin, S, stock, negative, "views"));
	}
}
