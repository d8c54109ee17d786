package com.ixsatec.platform.service;

import com.ixsatec.platform.util.CloseHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 调用REST服务（如应用商店的查询），返回响应内容
 */
public class RESTCaller {

	public static String get(String uri) {
		InputStream is = null;
		try {
			is = new URL(uri).openStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toString("UTF-8");
		} catch (Exception ex) {
			throw new RuntimeException("调用" + uri + "出错", ex);
		} finally {
			CloseHelper.closeInputStream(is);
		}
	}
}
