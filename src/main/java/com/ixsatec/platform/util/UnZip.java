package com.ixsatec.platform.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 把zip文件解压到目录（目录不存在时创建）
 */
public class UnZip {

	public void unZip(String zipFile, String destDir) throws IOException {
		File dest = new File(destDir).getCanonicalFile();
		dest.mkdirs();
		ZipFile zf = open(new File(zipFile));
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			byte[] buf = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				String name = ze.getName().replace('\\', '/');
				File f = new File(dest, name).getCanonicalFile();
				// 不允许解压到目标目录之外
				if (!f.getPath().startsWith(dest.getPath() + File.separator)) {
					if (f.equals(dest)) {
						continue;
					}
					throw new IOException("压缩包中的路径不合法: " + name);
				}
				if (ze.isDirectory() || name.endsWith("/")) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				InputStream is = zf.getInputStream(ze);
				OutputStream os = null;
				try {
					os = new FileOutputStream(f);
					int len;
					while ((len = is.read(buf)) > -1) {
						os.write(buf, 0, len);
					}
					os.close();
				} finally {
					CloseHelper.closeInputStream(is);
					CloseHelper.closeOutputStream(os);
				}
			}
		} finally {
			zf.close();
		}
	}

	// 文件名不是UTF-8的（旧版Windows下压缩的）按GBK读
	private ZipFile open(File file) throws IOException {
		ZipFile zf = new ZipFile(file, StandardCharsets.UTF_8);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				entries.nextElement().getName();
			}
			return zf;
		} catch (IllegalArgumentException ex) {
			zf.close();
			return new ZipFile(file, Charset.forName("GBK"));
		}
	}
}
