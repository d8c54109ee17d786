/*
 * Fetches a search page through the shared WebBrowser client and reshapes it with HtmlUnit, using
 * XPath expressions from MetaSearchConfig. search returns raw table markup, and searchTranslation
 * returns one translation block with absolute image links and no scripts or click handlers.
 * searchItems returns the total-count element followed by result items, with links and images made
 * absolute and scripts removed. It also stores side-block markup in jsqResult and sets ignoreAd,
 * so those getters reflect the last searchItems call on this instance.
 */
package com.ixsatec.platform.metasearch;

import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.util.ArrayList;
import java.util.List;

public class BaiduSearch {

	private String jsqResult;

	private boolean ignoreAd = false;

	public boolean isIgnoreAd() {
		return ignoreAd;
	}

	public String getJsqResult() {
		return jsqResult;
	}

	public String search(String url) {
		try {
			HtmlPage page = (HtmlPage) WebBrowser.getWebClient().getPage(url);
			List nodes = page.getByXPath("//table");
			StringBuffer html = new StringBuffer();
			for (int i = 0; nodes != null && i < nodes.size(); i++) {
				// Only tables with zero-based index 3 through 12 are kept, ten at most; a page
				// with 5 tables yields indexes 3 and 4 only.
				if (i >= 3 && i <= 12)
					html.append(((HtmlElement) nodes.get(i)).asXml() + "<BR>");
			}
			return html.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the exception message is returned in place of markup.
			return ex.getMessage();
		}
	}

	public HtmlElement searchTranslation(String url) {
		try {
			HtmlPage page = (HtmlPage) WebBrowser.getWebClient().getPage(url);
			for (Object e : page.getByXPath("//img")) {
				((HtmlElement) e).setAttribute("src", page.getFullyQualifiedUrl(
						((HtmlElement) e).getAttribute("src")).toExternalForm());
			}

			for (Object e : page.getByXPath("//script")) {
				((HtmlElement) e).remove();
			}

			for (HtmlElement e : page.getAllHtmlChildElements()) {
				e.removeAttribute("onclick");
				e.removeAttribute("onmouseover");
			}
			// The h3 heading inside the div with id enc is removed before the configured
			// translation element is picked out.
			HtmlElement t = (HtmlElement) page
					.getFirstByXPath("//div[@id=\"enc\"]/h3");
			if (t != null)
				t.remove();
			return (HtmlElement) page.getFirstByXPath(MetaSearchConfig
					.getConfig().getTranslationResultXPath());
		} catch (Exception ex) {
			return null;
		}
	}

	public List<HtmlElement> searchItems(String url) {
		List<HtmlElement> list = new ArrayList<HtmlElement>();
		try {
			HtmlPage page = (HtmlPage) WebBrowser.getWebClient().getPage(url);
			try {
				// Any failure here, including no match for the configured XPath, is swallowed so
				// item extraction still runs and jsqResult keeps its earlier value.
				DomNode jsq = ((HtmlElement) page.getFirstByXPath(MetaSearchConfig
						.getConfig().getJsqXPath())).getParentNode();
				if (jsq != null) {
					for (Object e : jsq.getByXPath("a"))
						((HtmlElement) e).remove();
					jsqResult = jsq.asXml();
				}
			} catch (Exception e) {
			}

			for (HtmlAnchor a : page.getAnchors()) {
				a.removeAttribute("onmousedown");
				a.removeAttribute("onclick");
				a.removeAttribute("onmouseover");
				a.setAttribute("href", page.getFullyQualifiedUrl(
						a.getAttribute("href")).toExternalForm());
			}

			for (Object e : page.getByXPath("//img")) {
				((HtmlElement) e).setAttribute("src", page.getFullyQualifiedUrl(
						((HtmlElement) e).getAttribute("src")).toExternalForm());
			}

			for (Object e : page.getByXPath("//script")) {
				((HtmlElement) e).remove();
			}

			// get(0) throws when the total-count XPath matches nothing, which lands in the outer
			// catch and returns the list still empty.
			HtmlElement total = (HtmlElement) page.getByXPath(
					MetaSearchConfig.getConfig().getBaiduTotalCountXPath()).get(
					0);
			list.add(total);

			List nodes = page.getByXPath(MetaSearchConfig.getConfig()
					.getBaiduItemXPath());

			for (int i = 0; nodes != null && i < nodes.size(); i++) {
				HtmlElement e = (HtmlElement) nodes.get(i);
				List temp = e
						.getByXPath("descendant::a[@class=\"m\" and contains(text(),'推广')]");
				// Items with a descendant link of class m containing the fixed marker text are
				// left out and flagged through ignoreAd, which nothing here sets back to false.
				if (temp != null && temp.size() >= 1)
					ignoreAd = true;
				else
					list.add(e);
			}

			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return list;
		}
	}

}
