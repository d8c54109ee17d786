package com.ixsatec.platform.runtime.deprecated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.junit.Test;

/**
 * 旧的下载服务：把上传目录中的表单模板文件（以表单ID命名）作为“标识.mft”下载；ID不能是路径。
 */
public class DownloadServletTest {

	@Test
	public void downloadsAnUploadedTemplateUnderTheFormsLabel() throws Exception {
		Session admin = RunningPlatform.admin();
		String id = UUID.randomUUID().toString();
		File file = new File(System.getProperty("magicflu.home"), "upload/" + id);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("<feed>mft</feed>".getBytes("UTF-8"));
		fos.close();
		assertEquals("<feed>mft</feed>", admin.get("/magicflu/download?formId=" + id + "&formLabel=orders"));
		assertEquals(200, admin.status);
		assertEquals("application/force-download", admin.contentType);

		admin.get("/magicflu/download?formId=..%2Fwebapp%2FWEB-INF%2Fweb.xml&formLabel=x");
		assertEquals(400, admin.status);
		assertTrue(file.delete());
	}
}
