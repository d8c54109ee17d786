package com.ixsatec.platform.ext.form.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixsatec.platform.RunningPlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * 全部下载时的打包：同名的附件改名后都放入压缩包，中文文件名保持不变。
 */
public class ZipAttachmentsTest {

	@Test
	public void zipsEveryAttachmentUnderADistinctName() throws Exception {
		RunningPlatform.port(); // 数据目录（临时文件夹）
		ZipAttachments za = new ZipAttachments();
		za.addEntry("说明.txt", new ByteArrayInputStream("a".getBytes("UTF-8")), 1);
		za.addEntry("说明.txt", new ByteArrayInputStream("bb".getBytes("UTF-8")), 2);
		za.addEntry("x.png", new ByteArrayInputStream("ccc".getBytes("UTF-8")), 3);
		File zip = new File(za.finishAddEntry());
		Map<String, String> entries = new LinkedHashMap<String, String>();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[64];
			for (int n = zis.read(buf); n > 0; n = zis.read(buf))
				bos.write(buf, 0, n);
			entries.put(e.getName(), bos.toString("UTF-8"));
		}
		zis.close();
		assertEquals("{说明.txt=a, 说明.txt1=bb, x.png=ccc}", entries.toString());
		assertFalse(zip.delete() == false);
	}
}
