package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.ext.exchange.CharsetDetector;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.base.ItemEvent;
import com.ixsatec.platform.model.base.ItemListener;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.util.CloseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 保存记录中的网页字段（webpage2）。字段的内容是浏览器送来的网页源（见HTMLSourceDecoder：
 * &lt;![CDATA[强制标志、各网页的“url编号,类型=网址”及其内容]]&gt;），或只是一个网址（此时由服务器读取网页，
 * 读不到时拒绝保存记录）。记录提交后在后台保存：网页写入记录附件目录中该字段下的index.html，
 * 网页引用的图片、样式等存入资源库（CrawlDBOperations），引用改为crawl.baseUrl?rid=资源ID；
 * 全部完成后字段值改为网页的文件名（见CrawlOverListener）。
 */
public class WebpageSaver {

	public static final String PAGE_FILE = "index.html";

	private static final Pattern META_CHARSET = Pattern.compile(
			"<meta[^>]*charset\\s*=\\s*[\"']?\\s*([A-Za-z0-9_.:-]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * 在记录写入数据表之后、提交之前调用
	 */
	public static void save(final Record record) {
		final Form form = record.getForm();
		for (String fieldName : form.getWebpage2Fields()) {
			String column = form.tableFieldName(fieldName);
			String source = record.getAttachments() == null ? null : record.getAttachments().get(fieldName);
			Object value = record.getData().get(column);
			final List<HtmlObject> list;
			final boolean force;
			if (source != null && source.trim().startsWith("<![CDATA[") && source.trim().length() > 12) {
				HTMLSourceDecoder decoder = new HTMLSourceDecoder();
				list = decoder.decode(source.trim());
				force = decoder.isForce();
			} else if (value != null && isWebUrl(value.toString())) {
				list = new ArrayList<HtmlObject>();
				list.add(fetch(value.toString().trim()));
				force = true;
			} else {
				continue;
			}
			if (list.isEmpty())
				continue;
			final String fieldDir = record.getAbsoluteAttachmentPath() + fieldName;
			final String fieldColumn = column;
			TransactionContext.addItemEvent(new ItemEvent(record, ItemEvent.UPDATE, new ItemListener() {
				public void notify(ItemEvent e) {
					start(record, fieldColumn, fieldDir, list, force);
				}
			}));
		}
	}

	/**
	 * 后台保存网页及其框架页，每个网页处理完时通知listener
	 */
	static void start(Record record, String column, String fieldDir, final List<HtmlObject> list, boolean force) {
		new File(fieldDir).mkdirs();
		HtmlObject main = list.get(0);
		main.setSavePath(fieldDir + "/" + PAGE_FILE);
		CrawlOverListener listener = new CrawlOverListener();
		listener.setCounter(list.size());
		listener.setFormId(record.getForm().getId());
		listener.setRecordId(record.getId());
		listener.setFieldName(column);
		listener.setSavePath(PAGE_FILE);
		final HtmlSaver2 saver = new HtmlSaver2();
		saver.setRecord(record);
		saver.setForce(force);
		saver.setListener(listener);
		final HtmlObject first = main;
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				saver.save(list, first);
			}
		});
	}

	static boolean isWebUrl(String value) {
		String v = value.trim().toLowerCase();
		return (v.startsWith("http://") || v.startsWith("https://")) && v.indexOf(' ') < 0 && v.indexOf('\n') < 0;
	}

	/**
	 * 读取网址上的网页，读不到时抛出ValidationException
	 */
	static HtmlObject fetch(String url) {
		ResourceGetter rg = new ResourceGetter(url);
		InputStream is = null;
		try {
			rg.get(url, url);
			is = rg.getContentStream();
			if (is == null)
				throw new ValidationException("无法读取网页" + url + "：" + rg.getLastError());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1)
				bos.write(buf, 0, len);
			HtmlObject main = new HtmlObject();
			main.setId("0");
			main.setType("m");
			main.setUrl(url);
			main.setContent(decode(bos.toByteArray(), rg.getEncoding()));
			return main;
		} catch (ValidationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ValidationException("无法读取网页" + url + "：" + ex.getMessage());
		} finally {
			CloseHelper.closeInputStream(is);
			rg.releaseConnection();
		}
	}

	/**
	 * 网页内容转成文字：按响应头给出的字符集，其次网页中meta声明的，都没有时按内容检测
	 */
	static String decode(byte[] data, String headerCharset) throws Exception {
		String charset = supported(headerCharset);
		if (charset == null) {
			Matcher m = META_CHARSET.matcher(new String(data, 0, Math.min(data.length, 4096), "ISO-8859-1"));
			if (m.find())
				charset = supported(m.group(1));
		}
		if (charset == null)
			charset = supported(CharsetDetector.detect(new ByteArrayInputStream(data)));
		if (charset == null)
			charset = "UTF-8";
		if ("GB2312".equalsIgnoreCase(charset))
			charset = "GBK";
		String text = new String(data, charset);
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	private static String supported(String charset) {
		try {
			return charset != null && Charset.isSupported(charset.trim()) ? charset.trim() : null;
		} catch (Exception ex) {
			return null;
		}
	}
}
