/*
 * Holds URL templates, XPath selectors, count patterns and wrapper markup for the metasearch, read
 * from a metasearch.xml classpath resource. On the first getConfig call, the private constructor
 * tries to overwrite that resource file with a copy downloaded from the configured domain server.
 * It then parses the resource and evaluates one XPath per setting into string fields. The URL
 * builders replace <MFQS> with the query and <MFPN> with the page number. A failed download is
 * printed and the existing local file is used instead.
 */
package com.ixsatec.platform.metasearch;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MetaSearchConfig {
	
	/**
	 * Created once under the class lock by getConfig and never reloaded, so settings are read only
	 * when the first caller arrives.
	 */
	private static MetaSearchConfig config;
	
	private Document document;
	private String googleAccessUrl;
	private String baiduAccessUrl;
	private String googleAccessUrlWithPN;
	private String baiduAccessUrlWithPN;
	private String baiduTotalCountPattern;
	private String googleTotalCountPattern;
	private String translationUrl;
	
	private String googleStockXPath;
	private String googleTotalCountXPath;
	private String baiduTotalCountXPath;
	private String googleItemXPath;
	private String baiduItemXPath;
	private String googleItemUrlXPath;
	private String baiduItemUrlXPath;
	
	private String googleItemBefore;
	private String googleItemAfter;	
	private String baiduItemBefore;
	private String baiduItemAfter;	
	private String jsqXPath;	
	
	private String translationResultXPath;
	private String translationNotfound;
	
	public String getGoogleUrl(String q, int pageNo){
		// Page 0 uses accessUrl, and any positive page switches to the accessUrlWithPN template.
		// quoteReplacement keeps a $ or \ in the raw query from being read as a group reference.
		// Example: q "a b" with pageNo 2 fills <MFQS> with "a b" and <MFPN> with "2".
		String gq = new String(googleAccessUrl);
		gq = gq.replaceAll("<MFQS>", Matcher.quoteReplacement(q));
		if (pageNo > 0){
			gq = new String(googleAccessUrlWithPN);
			gq = gq.replaceAll("<MFQS>", Matcher.quoteReplacement(q));
			gq = gq.replaceAll("<MFPN>", pageNo + "");
		}
		return gq;
	}
	
	public String getBaiduUrl(String q, int pageNo){
		try{
			String bq = new String(baiduAccessUrl);
			// The query is URL-encoded as GBK, so a space becomes "+" and non-ASCII characters
			// become %XX escapes of their GBK bytes. The encoded text has no $ or \, so replaceAll
			// needs no quoting here. Any exception makes the method return null.
			bq = bq.replaceAll("<MFQS>", URLEncoder.encode(q, "GBK"));
			if (pageNo > 0){
				bq = new String(baiduAccessUrlWithPN);
				bq = bq.replaceAll("<MFQS>", URLEncoder.encode(q, "GBK"));
				bq = bq.replaceAll("<MFPN>", pageNo + "");
			}
			return bq;
		}catch(Exception ex){
			return null;
		}
	}
	
	public String getTranslationUrl(String q){
		try{
			// Uses the same GBK encoding as the Baidu URL but has no page variant; it returns null
			// on failure.
			String bq = new String(translationUrl);
			bq = bq.replaceAll("<MFQS>", URLEncoder.encode(q, "GBK"));
			return bq;
		}catch(Exception ex){
			return null;
		}
	}
	
	public String getGoogleTotalCountPattern() {
		return googleTotalCountPattern;
	}

	public String getGoogleStockXPath() {
		return googleStockXPath;
	}


	public String getGoogleTotalCountXPath() {
		return googleTotalCountXPath;
	}


	public String getBaiduTotalCountXPath() {
		return baiduTotalCountXPath;
	}
	
	public String getBaiduTotalCountPattern() {
		return baiduTotalCountPattern;
	}

	public String getGoogleItemXPath() {
		return googleItemXPath;
	}


	public String getBaiduItemXPath() {
		return baiduItemXPath;
	}


	public String getGoogleItemUrlXPath() {
		return googleItemUrlXPath;
	}

	public String getBaiduItemUrlXPath() {
		return baiduItemUrlXPath;
	}

	public String getGoogleItemBefore() {
		return googleItemBefore;
	}


	public String getBaiduItemBefore() {
		return baiduItemBefore;
	}


	public String getGoogleItemAfter() {
		return googleItemAfter;
	}


	public String getBaiduItemAfter() {
		return baiduItemAfter;
	}
	
	

	public String getJsqXPath() {
		return jsqXPath;
	}
	
	public String getTranslationResultXPath(){
		return translationResultXPath;
	}
	
	public String getTranslationNotfound(){
		return translationNotfound;
	}

	/**
	 * Synchronized so that concurrent first callers cannot build two instances.
	 */
	public static synchronized MetaSearchConfig getConfig(){
		if (config==null)
			config = new MetaSearchConfig();
		return config;
	}
	
	private MetaSearchConfig(){
		try{
			try{
				// The resource URL is decoded as UTF-8 so that escapes such as %20 become real
				// path characters. This only works when the resource is a plain file; a missing
				// resource throws here and skips the download.
				String downloadSite = "http://" + SystemConfig.getInstance().getProperty("domainServer") + "/mfservice/config/metasearch.xml";
				String filePath = URLDecoder.decode(this.getClass().getClassLoader().getResource("metasearch.xml").getFile(), "UTF-8");
				// The download runs before parsing so that the freshly written copy is the one
				// read below.
				writeFile(new URL(downloadSite).openStream(), filePath);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setIgnoringElementContentWhitespace(true);
			// the file may come from the network, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Reading through a UTF-8 Reader means the parser uses these characters and ignores
			// any encoding named in the XML declaration.
			document = builder.parse(new InputSource(new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("metasearch.xml"), "UTF-8")));
			// The str() of a missing element is an empty string, because XPath converts an empty
			// node-set to "".
			googleAccessUrl = evaluateXpath("/metasearch/google/accessUrl").str();
			googleAccessUrlWithPN = evaluateXpath("/metasearch/google/accessUrlWithPN").str();
			baiduAccessUrl = evaluateXpath("/metasearch/baidu/accessUrl").str();
			baiduAccessUrlWithPN = evaluateXpath("/metasearch/baidu/accessUrlWithPN").str();
			googleStockXPath = evaluateXpath("/metasearch/google/stockXPath").str();
			googleTotalCountXPath = evaluateXpath("/metasearch/google/totalCountXPath").str();
			baiduTotalCountXPath = evaluateXpath("/metasearch/baidu/totalCountXPath").str();
			baiduTotalCountPattern = evaluateXpath("/metasearch/baidu/totalCountPattern").str();
			googleTotalCountPattern = evaluateXpath("/metasearch/google/totalCountPattern").str();
			googleItemXPath = evaluateXpath("/metasearch/google/itemXPath").str();
			baiduItemXPath = evaluateXpath("/metasearch/baidu/itemXPath").str();
			googleItemUrlXPath = evaluateXpath("/metasearch/google/itemUrlXPath").str();
			baiduItemUrlXPath = evaluateXpath("/metasearch/baidu/itemUrlXPath").str();
			googleItemBefore = evaluateXpath("/metasearch/google/itemBefore").str();
			baiduItemBefore = evaluateXpath("/metasearch/baidu/itemBefore").str();
			googleItemAfter = evaluateXpath("/metasearch/google/itemAfter").str();
			baiduItemAfter = evaluateXpath("/metasearch/baidu/itemAfter").str();	
			jsqXPath = evaluateXpath("/metasearch/baidu/jsqXPath").str();
			translationResultXPath = evaluateXpath("/metasearch/baidu/translationResultXPath").str();
			translationNotfound = evaluateXpath("/metasearch/baidu/translationNotfound").str();
			translationUrl = evaluateXpath("/metasearch/baidu/translationUrl").str();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	

	/**
	 * Returns null when evaluation throws. The str() call that follows then fails and ends the
	 * constructor, leaving later fields null.
	 */
	protected XObject evaluateXpath(String xpath){
		try{
			return XPathAPI.eval(document, xpath);
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Copies the stream in 8 KB chunks until read returns -1. Both streams are closed in finally,
	 * including when opening or writing fails.
	 */
	protected void writeFile(InputStream is, String path){
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(path);
			byte[] data = new byte[8192];
			int len = -1;
			while ((len = is.read(data, 0, data.length)) > -1){
				fos.write(data, 0, len);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			CloseHelper.closeInputStream(is);
			CloseHelper.closeOutputStream(fos);
		}
	}
}
