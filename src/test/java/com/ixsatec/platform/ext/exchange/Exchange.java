package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 测试用：上传文件、等待后台任务、读取zip，以及取运行中的程序里（它有自己的类加载器）的类
 */
public class Exchange {

	/**
	 * 以multipart/form-data上传一个文件，返回应答
	 */
	public static String upload(Session s, String path, String fileName, byte[] content) throws Exception {
		String boundary = "----v5" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return s.call("POST", path, body.toByteArray(), "multipart/form-data; boundary=" + boundary);
	}

	/**
	 * 反复读取进度（GET path），直到完成或出错；返回最后的进度，其中<log>为全部日志（每次读取只给出新的日志）
	 */
	public static String waitFor(Session s, String path) throws Exception {
		StringBuilder log = new StringBuilder();
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			String progress = s.get(path);
			String part = value(progress, "(?s)<log>(.*)</log>");
			log.append(part == null ? "" : part);
			if (progress.contains("<finished>true</finished>") || progress.contains("<corrupted>true</corrupted>"))
				return progress.replaceFirst("(?s)<log>.*</log>", Matcher.quoteReplacement("<log>" + log + "</log>"));
			Thread.sleep(200);
		}
		throw new AssertionError("task did not finish: " + path);
	}

	/**
	 * 从表单页上传后存储区记下的导入任务（由后台的导入任务写入，上传的应答可能先到）
	 */
	public static String taskOf(Session admin, String space, String desc) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		String task;
		while ((task = value(admin.get("/magicflu/service/s/" + space + "/storage/feed?start=0&limit=100"),
				"<desc>" + desc + "</desc>(?:(?!</entry>).)*<lastLog>([^<]+)</lastLog>")) == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		return task;
	}

	public static String value(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * zip中的各条目（名称 - 内容），跳过文件头的offset个字节
	 */
	public static Map<String, byte[]> entries(byte[] zip, int offset) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip, offset, zip.length - offset));
		ZipEntry ze;
		while ((ze = zis.getNextEntry()) != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = zis.read(buf)) > 0)
				bos.write(buf, 0, n);
			entries.put(ze.getName(), bos.toByteArray());
		}
		zis.close();
		return entries;
	}

	/**
	 * 运行中的程序里的一个类（程序由自己的类加载器载入，与测试直接调用的类不是同一个）
	 */
	public static Class<?> programClass(String name) throws Exception {
		RunningPlatform.port();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			ClassLoader loader = t.getContextClassLoader();
			if (loader == null)
				continue;
			try {
				Class<?> c = Class.forName(name, false, loader);
				if (c.getClassLoader() != Exchange.class.getClassLoader())
					return c;
			} catch (ClassNotFoundException ex) {
			}
		}
		throw new IllegalStateException("not in the running program: " + name);
	}
}
