package com.ixsatec.platform.ext.form.crawl;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * 抓取网页快照时下载网页及其资源（图片、样式、脚本、Flash等）
 * 请求带上所在网页的地址（Referer），自动跟随重定向（301/302/303/307），解开gzip压缩；
 * 根据URL或Content-Type确定扩展名，根据Content-Type确定字符集。
 */
public class ResourceGetter {

	private static final int CONNECTION_TIMEOUT = 10000;

	private static final int SOCKET_TIMEOUT = 30000;

	private String url;

	private String resourceUrl;

	private String pageUrl;

	private DefaultHttpClient client;

	private HttpGet request;

	private InputStream contentStream;

	private String contentType;

	private String encoding;

	private String contentEncoding;

	private long length = -1;

	private int statusCode = -1;

	private String lastError;

	public ResourceGetter(String url) {
		this.url = url;
	}

	/**
	 * 下载资源保存到savePath；失败（无法连接或服务器返回错误）时不生成文件
	 */
	public void download(String pageUrl, String resourceUrl, String savePath) {
		FileOutputStream fos = null;
		try {
			open(pageUrl, resourceUrl);
			if (contentStream == null) {
				return;
			}
			File file = new File(savePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(contentStream);
			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = bis.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
		} catch (Exception ex) {
			lastError = ex.getMessage();
			CloseHelper.closeOutputStream(fos);
			fos = null;
			new File(savePath).delete();
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		} finally {
			CloseHelper.closeOutputStream(fos);
			releaseConnection();
		}
	}

	/**
	 * 只读取响应头（类型、编码、长度），不保存内容
	 */
	public void check(String pageUrl, String resourceUrl) {
		try {
			open(pageUrl, resourceUrl);
		} finally {
			releaseConnection();
		}
	}

	/**
	 * 发出请求，内容由getContentStream()读取，读取后须调用releaseConnection()；
	 * 失败时getContentStream()返回null
	 */
	public void get(String pageUrl, String resourceUrl) {
		open(pageUrl, resourceUrl);
	}

	public InputStream getContentStream() {
		return contentStream;
	}

	public void releaseConnection() {
		CloseHelper.closeInputStream(contentStream);
		contentStream = null;
		try {
			if (request != null) {
				request.abort();
			}
		} catch (Exception ex) {
		}
		try {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		} catch (Exception ex) {
		}
		request = null;
		client = null;
	}

	protected void open(String pageUrl, String resourceUrl) {
		releaseConnection();
		this.pageUrl = pageUrl;
		this.resourceUrl = resourceUrl == null ? url : resourceUrl;
		contentType = null;
		encoding = null;
		contentEncoding = null;
		length = -1;
		statusCode = -1;
		lastError = null;
		try {
			client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
			params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
			params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);
			params.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
			params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
			params.setIntParameter(ClientPNames.MAX_REDIRECTS, 10);
			params.setParameter(CoreProtocolPNames.USER_AGENT,
					"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)");

			request = new HttpGet(this.resourceUrl);
			if (pageUrl != null && pageUrl.startsWith("http") && !pageUrl.equals(this.resourceUrl)) {
				request.addHeader("Referer", pageUrl);
			}
			request.addHeader("Accept-Encoding", "gzip");
			HttpResponse response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			processHeader(response);
			HttpEntity entity = response.getEntity();
			if (statusCode < 200 || statusCode >= 300) {
				lastError = "HTTP " + statusCode + " " + response.getStatusLine().getReasonPhrase();
				if (entity != null) {
					entity.consumeContent();
				}
				return;
			}
			if (entity == null) {
				return;
			}
			InputStream is = entity.getContent();
			if ("gzip".equalsIgnoreCase(contentEncoding)) {
				is = new GZIPInputStream(is);
			}
			contentStream = is;
		} catch (Exception ex) {
			lastError = ex.getMessage() == null ? ex.toString() : ex.getMessage();
			contentStream = null;
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
	}

	protected void processHeader(HttpResponse response) {
		Header ctHeader = response.getFirstHeader("Content-Type");
		if (ctHeader != null) {
			contentType = ctHeader.getValue().trim();
			int index = contentType.toLowerCase().indexOf("charset");
			if (index > -1) {
				String[] parts = contentType.substring(index).split("=");
				String charset = parts[parts.length - 1].trim();
				int end = charset.indexOf(';');
				if (end > -1) {
					charset = charset.substring(0, end).trim();
				}
				charset = charset.replace("\"", "").replace("'", "");
				encoding = charset.length() == 0 ? null : charset;
			}
		}
		Header encHeader = response.getFirstHeader("Content-Encoding");
		if (encHeader != null) {
			contentEncoding = encHeader.getValue().trim();
		}
		Header lenHeader = response.getFirstHeader("Content-Length");
		if (lenHeader != null) {
			try {
				length = Long.parseLong(lenHeader.getValue().trim());
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 资源的扩展名：URL中的扩展名已知时用它，否则按Content-Type确定；都不能确定时返回null
	 */
	public String getExt() {
		String target = resourceUrl == null ? url : resourceUrl;
		if (target != null) {
			String fileName = CommonUtil.getFileName(target);
			if (fileName != null && fileName.indexOf(".") > -1) {
				String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
				if (MIMEMapping.isValid(ext)) {
					return ext.toLowerCase();
				}
			}
		}
		if (contentType != null) {
			String[] parts = contentType.split(";");
			for (String part : parts) {
				if (part.indexOf("/") > -1) {
					String ext = MIMEMapping.getExt(part.trim());
					if (ext != null) {
						return ext;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Content-Type中给出的字符集，没有时返回null
	 */
	public String getEncoding() {
		return encoding;
	}

	public String getContentType() {
		return contentType;
	}

	public long getLength() {
		return length;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * 最近一次请求的错误，成功时为null
	 */
	public String getLastError() {
		return lastError;
	}

	public String getPageUrl() {
		return pageUrl;
	}
}
