package com.ixsatec.platform.ext.form.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import org.junit.Test;

/**
 * 编号字段：保存记录时按总流水号编号，修改流水号、文本流水号列表；流水号的增减规则
 */
public class SerialTest {

	@Test
	public void numbersRecordsAndResetsTheSerial() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String base = "/magicflu/service/s/" + space + "/forms/";
		String formId = Forms.createForm(admin, space, Forms.unique("serial"), Forms.field("title", "text", "required", "true"), "code:serial");
		String first = Forms.addRecord(admin, space, formId, "title", "a");
		Forms.addRecord(admin, space, formId, "title", "b");
		// 校验失败的记录不占用编号
		admin.post(base + formId + "/records", Forms.recordXml(formId, "title", ""), "text/xml");
		assertEquals(500, admin.status);
		String third = Forms.addRecord(admin, space, formId, "title", "c");
		assertTrue(admin.get(base + formId + "/records/" + first).contains("<code>000001</code>"));
		assertTrue(admin.get(base + formId + "/records/" + third).contains("<code>000003</code>"));
		String serial = admin.get(base + formId + "/serial");
		assertTrue(serial, serial.contains("<allSN>3</allSN>") && serial.contains("<allSNDigits>6</allSNDigits>"));

		admin.put(base + formId + "/serial", "<entry><content><serial><formId>" + formId
				+ "</formId><allSN>99</allSN><allSNDigits>4</allSNDigits></serial></content></entry>");
		assertEquals(200, admin.status);
		String next = Forms.addRecord(admin, space, formId, "title", "d");
		assertTrue(admin.get(base + formId + "/records/" + next).contains("<code>0100</code>"));
		// 编辑记录不改变编号
		admin.put(base + formId + "/records/" + next, "<entry><id>" + next + "</id><formId>" + formId
				+ "</formId><content type=\"xml\"><record><title>e</title></record></content></entry>");
		assertTrue(admin.get(base + formId + "/records/" + next).contains("<code>0100</code>"));
		String texts = admin.get(base + formId + "/textserial?start=0&limit=10");
		assertTrue(texts, texts.contains("<totalCount>0</totalCount>"));
	}

	@Test
	public void increasesPaddedNumbersAndStepsBackOnlyOnce() {
		SerialNo sn = new SerialNo();
		sn.setAllSN(9);
		sn.setDaySN(0);
		sn.setMonthSN(41);
		sn.setYearSN(99998);
		sn.setAllSNDigits(3);
		sn.setDaySNDigits(2);
		sn.setMonthSNDigits(4);
		sn.setYearSNDigits(5);
		assertArrayEquals(new String[] { "010", "01", "0042", "99999" }, sn.increase());
		sn.decrease(9);
		sn.decrease(9);
		assertEquals(Integer.valueOf(9), sn.getAllSN());
		assertEquals(Integer.valueOf(41), sn.getMonthSN());
		assertEquals("010", sn.increase()[0]);
	}
}
