package com.ixsatec.platform.ext.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import vendor.VendorService;

/**
 * 关联表单的模板（工具、MFT）导出导入，多表单数据包（MFD）与应用商店的安装、升级，产品签名，其他域的MFD
 */
public class PackageTest {

	private static final String FORM = "application/x-www-form-urlencoded";

	/**
	 * 部门表和引用部门名称的员工表
	 */
	private static String[] deptAndEmp(Session admin, String space) throws Exception {
		String dept = Forms.createForm(admin, space, "部门", "dname");
		String emp = Forms.createForm(admin, space, "员工", "ename",
				"<field name=\"dept\" label=\"dept\" type=\"reference\" inlist=\"true\" sourceFormId=\"" + dept + "\" sourceFieldName=\"dname\"/>");
		return new String[] { dept, emp };
	}

	@Test
	public void exportsRelatedFormsAsATemplateAndImportsThemIntoAnotherSpace() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("人事"));
		String[] forms = deptAndEmp(admin, space);
		String base = "/magicflu/service/s/" + space + "/export/forms/multiple/" + forms[1];
		String related = admin.post(base, "formIds=" + forms[1], FORM);
		assertTrue(related, related.contains("<totalCount>2</totalCount>"));
		assertTrue(related, related.indexOf("<id>" + forms[0] + "</id>") < related.indexOf("<id>" + forms[1] + "</id>"));

		String label = Forms.unique("人事模板");
		assertEquals("导出成功", admin.post(base + "/output?formlabel=" + URLEncoder.encode(label, "UTF-8") + "&formdesc=d",
				"formIds=" + forms[1], FORM));
		assertEquals(201, admin.status);
		String tools = admin.get("/magicflu/service/s/" + space + "/tools/feed?start=0&limit=100");
		String tool = Exchange.value(tools, "<id>([^<]+)</id><label>" + label + "</label>");
		assertTrue(tools, tool != null);

		String other = Forms.createSpace(admin, Forms.unique("分公司"));
		String taskId = admin.post("/magicflu/service/s/" + other + "/import/forms/tool/" + tool, "", FORM).trim();
		String done = Exchange.waitFor(admin, "/magicflu/service/s/" + other + "/import/forms/progress/" + taskId + "?x");
		assertTrue(done, done.contains("<status>导入完成 共导入表单：2 个</status>"));
		String feed = admin.get("/magicflu/service/s/" + other + "/forms/feed?start=0&limit=10");
		String dept = Exchange.value(feed, "<id>([^<]+)</id><title>部门</title>");
		assertTrue(feed, dept != null && !dept.equals(forms[0]) && feed.contains("<label>员工</label>"));
		assertTrue(feed, feed.contains("sourceFormId=\"" + dept + "\""));

		// 导出为MFT文件：32字节MD5，然后是版本号和表单列表，逐字节与10011010异或
		admin.post(base + "/output?formlabel=hr&exportType=mft", "formIds=" + forms[1], FORM);
		assertEquals(200, admin.status);
		byte[] mft = admin.bytes;
		for (int i = 32; i < mft.length; i++)
			mft[i] ^= (byte) 0x9A;
		String xml = new String(mft, 32, mft.length - 32, "UTF-8");
		assertTrue(xml, xml.startsWith("5.7.4.0002VER<feed><totalCount>2</totalCount><title>hr</title>"));
		assertTrue(xml, xml.contains("<label>部门</label>") && xml.contains("<label>员工</label>"));
	}

	/**
	 * 把表单（及关联表单）导出为多表单MFD，返回存储区中的文件
	 */
	private static byte[] exportPackage(Session admin, String space, String formIds, String more) throws Exception {
		String title = Forms.unique("pkg");
		admin.post("/magicflu/service/s/" + space + "/export/mfd/multiple", "formIds=" + formIds + "&formlabel=" + title
				+ "&formdesc=d&exportPriviledge=1" + more, FORM);
		assertEquals(303, admin.status);
		String done = Exchange.waitFor(admin, "/magicflu/service/s/" + space + "/eprogress/" + Exchange.value(admin.location, "taskId=([^&]+)"));
		assertTrue(done, done.contains("<status>数据导出完毕</status>"));
		String areas = admin.get("/magicflu/service/s/" + space + "/storage/feed?start=0&limit=100");
		admin.get("/magicflu/service/s/" + space + "/storage/" + Exchange.value(areas, "<id>([^<]+)</id>(?:(?!</entry>).)*<desc>" + title + "_"));
		assertEquals(200, admin.status);
		return admin.bytes;
	}

	/**
	 * 在应用商店（厂商服务替身，在测试的JVM中运行）登记一个已付费的产品及其MFD文件
	 */
	private static void sell(String productId, String version, byte[] mfd) throws Exception {
		VendorService.paid(productId, "人事应用", version, "2", "hr", mfd);
	}

	@Test
	public void installsAndUpgradesAPaidPackageFromTheAppStore() throws Exception {
		Session admin = RunningPlatform.admin();
		// 没有付费的产品：商店没有它，什么也不安装
		String spaces = admin.get("/magicflu/service/spaces/feed?start=0&limit=1000");
		assertEquals("", admin.post("/magicflu/service/install/mfd/" + UUID.randomUUID() + "?productLabel=", "", FORM));
		assertEquals(200, admin.status);
		assertEquals(Exchange.value(spaces, "<totalCount>(\\d+)"),
				Exchange.value(admin.get("/magicflu/service/spaces/feed?start=0&limit=1000"), "<totalCount>(\\d+)"));

		String space = Forms.createSpace(admin, Forms.unique("人事"));
		String[] forms = deptAndEmp(admin, space);
		Forms.addRecord(admin, space, forms[0], "dname", "销售部");
		Forms.addRecord(admin, space, forms[0], "dname", "技术部");
		String product = UUID.randomUUID().toString();
		byte[] mfd = exportPackage(admin, space, forms[1], "&productId=" + product + "&validDays=30");
		Map<String, byte[]> entries = Exchange.entries(mfd, 32);
		assertEquals("[meta.xml, 0, 1, users.xml, priviledge, customfilter, defaultcustomfilter]", entries.keySet().toString());
		String data = new String(Exchange.entries(entries.get("0"), 0).get("data.csv"), "UTF-8");
		assertTrue(data, data.contains("\"序号\",\"创建时间\",\"修改时间\",\"创建人\",\"创建人ID\",\"修改人\",\"修改人ID\",\"dname\""));

		sell(product, "1.0", mfd);
		String installed = admin.post("/magicflu/service/install/mfd/" + product + "?productLabel=", "", FORM).trim();
		assertEquals(200, admin.status);
		// 没有同名空间时，空间名就是产品名
		assertEquals("人事应用", Exchange.value(admin.get("/magicflu/service/spaces/" + installed), "<label>([^<]*)</label>"));
		String feed = admin.get("/magicflu/service/s/" + installed + "/forms/feed?start=0&limit=10");
		String dept = Exchange.value(feed, "<id>([^<]+)</id><title>部门</title>");
		assertTrue(feed, dept != null && feed.contains("<title>员工</title>"));
		String rows = admin.get("/magicflu/service/s/" + installed + "/forms/" + dept + "/records/feed?start=0&limit=10");
		assertTrue(rows, rows.contains("<totalCount>1</totalCount>") && rows.contains(">销售部<") && rows.contains("<creatornum>admin</creatornum>"));
		String sigs = admin.get("/magicflu/service/s/" + installed + "/mfdsig/feed?start=0&limit=10");
		assertTrue(sigs, sigs.contains("<productId>" + product + "</productId>") && sigs.contains("<productVersion>1.0</productVersion>"));
		String validDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		assertTrue(sigs, sigs.contains("<validDate>" + validDate));

		assertTrue(admin.post("/magicflu/service/install/mfd/" + product + "?productLabel=", "", FORM).contains("您已经安装了此应用"));
		String upgrade = "/magicflu/service/" + installed + "/upgrade/mfd/" + product;
		assertTrue(admin.post(upgrade, "", FORM).contains("已是最新版本"));
		sell(product, "2.0", mfd);
		String answer = admin.post(upgrade, "", FORM);
		assertEquals(200, admin.status);
		assertTrue(answer, answer.contains("\"productVersion\":\"2.0\""));
		assertTrue(admin.get("/magicflu/service/s/" + installed + "/mfdsig/feed?start=0&limit=10").contains("<productVersion>2.0</productVersion>"));

		// 产品签名：可改显示名称，授权码无法验证
		admin.put("/magicflu/service/s/" + installed + "/mfdsig",
				"<entry><content type=\"xml\"><mfdsig><productLabel>人事系统</productLabel></mfdsig></content></entry>");
		assertEquals(200, admin.status);
		sigs = admin.get("/magicflu/service/s/" + installed + "/mfdsig/feed");
		assertTrue(sigs, sigs.contains("<productLabel>人事系统</productLabel>"));
		String sig = Exchange.value(sigs, "<id>([^<]+)</id>");
		assertTrue(admin.post("/magicflu/service/s/" + installed + "/mfdsig/" + sig, "license=abc", FORM)
				.contains("无法验证“人事系统”的授权码，授权未更新"));
	}

	@Test
	public void importsAFormFromAnotherDomainsMfdButNotFromThisDomain() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = Forms.createSpace(admin, Forms.unique("外来"));
		String form = Forms.createForm(admin, space, "客户", "name");
		Forms.addRecord(admin, space, form, "name", "甲");
		Forms.addRecord(admin, space, form, "name", "乙");
		// 多表单包中每个表单是一个单表单MFD：meta.xml、data.csv、attachments、form.xml
		byte[] single = Exchange.entries(exportPackage(admin, space, form, ""), 32).get("0");
		Map<String, byte[]> parts = Exchange.entries(single, 0);
		String meta = new String(parts.get("meta.xml"), "UTF-8");
		assertTrue(meta, meta.contains("<domainName>acme</domainName>"));
		parts.put("meta.xml", meta.replace("<domainName>acme</domainName>", "<domainName>elsewhere</domainName>").getBytes("UTF-8"));

		String same = upload(admin, space, single);
		admin.post("/magicflu/service/s/" + space + "/import/data/area", "areaId=" + same + "&formLabel=x", FORM);
		assertTrue(admin.location, URLDecoder.decode(admin.location, "UTF-8").contains("error=此版本不能直接导入MFD"));

		String foreign = upload(admin, space, zip(parts));
		admin.post("/magicflu/service/s/" + space + "/import/data/area", "areaId=" + foreign + "&formLabel=x", FORM);
		assertEquals(303, admin.status);
		assertTrue(admin.location, admin.location.endsWith("/magicflu/html/import/checkmfddomain.jsp?spaceId=" + space));
		admin.post("/magicflu/service/s/" + space + "/import/data/otherdomain/" + foreign + "/single", "formLabel="
				+ URLEncoder.encode("外来客户", "UTF-8") + "&admin=-1", FORM);
		assertEquals(303, admin.status);
		String done = Exchange.waitFor(admin, "/magicflu/service/s/" + space + "/progress/" + Exchange.value(admin.location, "taskId=([^&]+)"));
		assertTrue(done, done.contains(ImportTest.REFUSED));
		String created = Exchange.value(done, "<formId>([^<]+)</formId>");
		String rows = admin.get("/magicflu/service/s/" + space + "/forms/" + created + "/records/feed?start=0&limit=10");
		assertTrue(rows, rows.contains("<totalCount>1</totalCount>") && rows.contains(">甲<"));
		assertTrue(admin.get("/magicflu/service/s/" + space + "/forms/" + created).contains("<label>外来客户</label>"));
	}

	/**
	 * 上传MFD文件（此版本不能直接导入，但文件已存入存储区），返回存储区ID
	 */
	private static String upload(Session admin, String space, byte[] mfd) throws Exception {
		String desc = Forms.unique("mfd");
		Exchange.upload(admin, "/magicflu/service/s/" + space + "/import/data?fileType=0&areaDesc=" + desc, "a.mfd", mfd);
		assertEquals(500, admin.status);
		String areas = admin.get("/magicflu/service/s/" + space + "/storage/feed?start=0&limit=100");
		String area = Exchange.value(areas, "<id>([^<]+)</id>(?:(?!</entry>).)*<desc>" + desc + "</desc>");
		assertTrue(areas, area != null);
		return area;
	}

	private static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			zos.putNextEntry(new ZipEntry(e.getKey()));
			zos.write(e.getValue());
		}
		zos.close();
		return bos.toByteArray();
	}
}
