package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 用Apache Ant的zip实现压缩、解压目录（支持中文文件名）
 * 读取时未标明UTF-8的文件名按GBK解码（Windows下生成的zip），写入时使用UTF-8并标明
 */
public class ApacheZipper {

	private static final String READ_ENCODING = "GBK";

	private static final String WRITE_ENCODING = "UTF-8";

	/**
	 * 解压zip文件到目录，目录不存在时创建
	 */
	public static void extractZip(String zipFile, String destDir) throws IOException {
		File dest = new File(destDir);
		dest.mkdirs();
		String base = dest.getCanonicalPath();
		ZipFile zf = new ZipFile(new File(zipFile), READ_ENCODING, true);
		try {
			Enumeration<?> entries = zf.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) entries.nextElement();
				String name = ze.getName().replace('\\', '/');
				File target = new File(dest, name);
				String path = target.getCanonicalPath();
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("Invalid entry name: " + ze.getName());
				}
				if (ze.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream is = null;
				OutputStream os = null;
				try {
					is = zf.getInputStream(ze);
					os = new FileOutputStream(target);
					copy(is, os);
				} finally {
					CloseHelper.closeInputStream(is);
					CloseHelper.closeOutputStream(os);
				}
			}
		} finally {
			zf.close();
		}
	}

	/**
	 * 压缩目录（或单个文件）
	 * @param contentsOnly true：只压缩目录中的内容；false：压缩包中保留该目录本身
	 */
	public static void zipFile(String srcDir, String zipFile, boolean contentsOnly) throws IOException {
		File src = new File(srcDir);
		if (!src.exists())
			throw new IOException("文件不存在：" + srcDir);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			zos.setEncoding(WRITE_ENCODING);
			zos.setUseLanguageEncodingFlag(true);
			if (src.isDirectory()) {
				if (contentsOnly) {
					File[] files = src.listFiles();
					if (files != null) {
						for (File f : files) {
							add(zos, f, f.getName());
						}
					}
				} else {
					add(zos, src, src.getName());
				}
			} else {
				add(zos, src, src.getName());
			}
		} finally {
			zos.close();
		}
	}

	private static void add(ZipOutputStream zos, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			ZipEntry dir = new ZipEntry(entryName + "/");
			dir.setTime(file.lastModified());
			zos.putNextEntry(dir);
			zos.closeEntry();
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					add(zos, f, entryName + "/" + f.getName());
				}
			}
		} else {
			ZipEntry ze = new ZipEntry(entryName);
			ze.setTime(file.lastModified());
			zos.putNextEntry(ze);
			InputStream is = new FileInputStream(file);
			try {
				copy(is, zos);
			} finally {
				CloseHelper.closeInputStream(is);
			}
			zos.closeEntry();
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int len = -1;
		while ((len = is.read(buf)) > -1) {
			os.write(buf, 0, len);
		}
	}
}
