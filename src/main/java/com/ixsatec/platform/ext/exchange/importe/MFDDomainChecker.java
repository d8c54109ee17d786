package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.mfdsig.MFDUtil;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 检查MFD文件是否来自本域（本服务器）
 * 读取MFD第一个条目中的&lt;mfd&gt;&lt;version/&gt;&lt;domainName/&gt;&lt;domainServer/&gt;…&lt;/mfd&gt;，
 * 与本系统的domainName、domainServer比较；读不出域信息（CSV、旧版文件）的视为本域。
 */
public class MFDDomainChecker {

	private String version;

	private String domainName;

	private String domainServer;

	private boolean multiple = false;

	private boolean protect = false;

	private Element meta;

	public boolean isSameDomain(String mfdPath) {
		version = null;
		meta = null;
		protect = false;
		multiple = false;
		domainName = null;
		domainServer = null;
		try {
			meta = readMeta(mfdPath);
			if (meta == null) {
				return true;
			}
			version = text(meta, "version");
			domainName = text(meta, "domainName");
			domainServer = text(meta, "domainServer");
			multiple = "multiple".equals(text(meta, "type"));
			if (isBlank(domainName)) {
				// 未登记域名的系统导出的MFD，无法区分来源
				return true;
			}
			String localDomain = SystemConfig.getInstance().getProperty("domainName");
			String localServer = SystemConfig.getInstance().getProperty("domainServer");
			if (!domainName.equals(localDomain)) {
				return false;
			}
			return isBlank(domainServer) || isBlank(localServer) || domainServer.equals(localServer);
		} catch (Exception ex) {
			ex.printStackTrace();
			return true;
		}
	}

	/**
	 * MFD的版本（isSameDomain之后有效），读不出时按最早的1.3.2版处理
	 */
	public String getVersion() {
		return version == null || version.trim().length() == 0 ? "1.3.2" : version.trim();
	}

	public String getDomainName() {
		return domainName;
	}

	public String getDomainServer() {
		return domainServer;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public boolean isProtect() {
		return protect;
	}

	/**
	 * 第一个条目中的&lt;mfd&gt;元素（isSameDomain之后有效），不是MFD时为null
	 */
	public Element getMeta() {
		return meta;
	}

	/**
	 * 第一个条目的&lt;mfd&gt;元素；受保护的多表单MFD先解密；不是MFD时返回null
	 */
	protected Element readMeta(String mfdPath) throws Exception {
		byte[] data = firstEntry(mfdPath);
		if (data == null) {
			return null;
		}
		Element meta = parse(data);
		if (meta == null) {
			try {
				InputStream cis = new CipherInputStream(new ByteArrayInputStream(data), MFDUtil.getDecryptionCipher());
				meta = parse(readAll(cis));
				protect = meta != null;
			} catch (Exception ex) {
				meta = null;
			}
		}
		return meta;
	}

	private byte[] firstEntry(String mfdPath) throws Exception {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(mfdPath));
			ZipEntry ze = zis.getNextEntry();
			if (ze == null) {
				return null;
			}
			return readAll(zis);
		} catch (Exception ex) {
			return null;
		} finally {
			CloseHelper.closeInputStream(zis);
		}
	}

	static Element parse(byte[] data) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(data)));
			Element root = doc.getDocumentElement();
			return "mfd".equals(root.getNodeName()) ? root : null;
		} catch (Exception ex) {
			return null;
		}
	}

	static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len = -1;
		while ((len = is.read(buf)) > -1) {
			baos.write(buf, 0, len);
		}
		return baos.toByteArray();
	}

	static String text(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				return n.getTextContent().trim();
		}
		return null;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0 || "null".equals(s.trim());
	}
}
