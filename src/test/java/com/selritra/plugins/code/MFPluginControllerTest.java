package com.selritra.plugins.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;
import com.ixsatec.platform.user.Accounts;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * 二维码和条形码插件（job 75），由启动程序部署在/mfplugins：新版在/mfplugins/api（QRCodeFunc调用处），旧版在/mfplugins/mvc。
 * 取回的图片用ZXing解码回原文。
 */
public class MFPluginControllerTest {

	static final String FORM = "application/x-www-form-urlencoded";

	static String post(Session s, String path, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		return s.post(path, body.toString(), FORM);
	}

	/**
	 * 取回图片并解码：{格式, 文本}
	 */
	static String[] decode(Session s, String path) throws Exception {
		s.get(path);
		assertEquals(path, 200, s.status);
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
				ImageIO.read(new ByteArrayInputStream(s.bytes))))), hints);
		return new String[] { r.getBarcodeFormat().toString(), r.getText() };
	}

	@Test
	public void makesAQrCodeAndGivesItsImageBack() throws Exception {
		Session s = new Session();
		String id = post(s, "/mfplugins/api/qrcode", "str", "订单 MF-001 你好", "ecl", "M", "w", "200", "h", "200");
		assertEquals(201, s.status);
		String[] code = decode(s, "/mfplugins/api/codes/" + id + "/true");
		assertEquals("image/jpeg", s.contentType);
		assertEquals("QR_CODE", code[0]);
		assertEquals("订单 MF-001 你好", code[1]);
		// 取回时要求删除：图片不再保存
		s.get("/mfplugins/api/codes/" + id + "/false");
		assertTrue(String.valueOf(s.status), s.status >= 400);
	}

	@Test
	public void makesBarcodesAndRefusesABadEan13CheckDigit() throws Exception {
		Session s = new Session();
		String id = post(s, "/mfplugins/api/barcode", "str", "MF-12345", "type", "code128", "mw", "0.33", "h", "15");
		assertEquals(201, s.status);
		String[] code = decode(s, "/mfplugins/api/codes/" + id + "/false");
		assertEquals("CODE_128", code[0]);
		assertEquals("MF-12345", code[1]);
		id = post(s, "/mfplugins/api/barcode", "str", "4006381333931", "type", "ean-13", "mw", "0.33", "h", "15");
		code = decode(s, "/mfplugins/api/codes/" + id + "/false");
		assertEquals("EAN_13", code[0]);
		assertEquals("4006381333931", code[1]);
		String answer = post(s, "/mfplugins/api/barcode", "str", "4006381333932", "type", "ean-13", "mw", "0.33", "h", "15");
		assertEquals(400, s.status);
		assertTrue(answer, answer.contains("4006381333932") && answer.contains("checksum"));
		answer = post(s, "/mfplugins/api/barcode", "str", "x", "type", "pdf417", "mw", "0.33", "h", "15");
		assertEquals(400, s.status);
		assertTrue(answer, answer.contains("不支持的条形码类型"));
	}

	@Test
	public void theEarlierVersionMakesQrAndEan13Codes() throws Exception {
		Session s = new Session();
		String id = post(s, "/mfplugins/mvc/ean13code", "str", "4006381333931", "h", "15");
		assertEquals(201, s.status);
		String[] code = decode(s, "/mfplugins/mvc/codes/" + id + "/false");
		assertEquals("EAN_13 4006381333931", code[0] + " " + code[1]);
		post(s, "/mfplugins/mvc/ean13code", "str", "4006381333932", "h", "15");
		assertEquals(400, s.status);
		id = post(s, "/mfplugins/mvc/qrcode", "str", "旧版二维码", "ecl", "H", "w", "150", "h", "150");
		code = decode(s, "/mfplugins/mvc/codes/" + id + "/false");
		assertEquals("QR_CODE 旧版二维码", code[0] + " " + code[1]);
	}

	@Test
	public void theQrAndBarcodeFormulasOfARecordGiveImageLinks() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Accounts.newSpace(Forms.unique("码"));
		try {
			String formId = Forms.createForm(admin, space, Forms.unique("码"), "ean",
					Forms.field("qr", "text", "maxlen", "500", "enableFormula", "true", "formula", "MFQRCODE(ean)"),
					Forms.field("bar", "text", "maxlen", "500", "enableFormula", "true", "formula", "MFBARCODE(ean)"));
			String records = "/magicflu/service/s/" + space + "/forms/" + formId + "/records";
			String good = Forms.addRecord(admin, space, formId, "ean", "4006381333931");
			String bad = Forms.addRecord(admin, space, formId, "ean", "4006381333932");
			String record = admin.get(records + "/feed");
			String qr = value(record, good, "<qr value=\"", "\"");
			String bar = value(record, good, "<bar value=\"", "\"");
			assertTrue(record, qr.startsWith("/mfplugins/api/codes/") && bar.startsWith("/mfplugins/mvc/codes/"));
			// 链接加上是否取后删除，取回图片
			assertEquals("QR_CODE 4006381333931", join(decode(admin, qr + "/false")));
			assertEquals("EAN_13 4006381333931", join(decode(admin, bar + "/false")));
			// 校验位不对：条形码公式没有结果，二维码照常
			assertEquals("", value(record, bad, "<bar value=\"", "\""));
			assertTrue(value(record, bad, "<qr value=\"", "\"").startsWith("/mfplugins/api/codes/"));
		} finally {
			admin.delete("/magicflu/service/spaces/" + space); //其中的表单是公开的：不留给别的测试的用户
		}
	}

	static String join(String[] code) {
		return code[0] + " " + code[1];
	}

	/**
	 * 记录feed中某条记录（按ID）的一段值
	 */
	static String value(String feed, String recordId, String before, String after) {
		String entry = feed.substring(feed.indexOf("<entry><id>" + recordId + "</id>"));
		int i = entry.indexOf(before) + before.length();
		return entry.substring(i, entry.indexOf(after, i));
	}
}
