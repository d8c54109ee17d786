/*
 * Fetches a Google result page through the shared WebBrowser client. search returns the markup of
 * the element with id res. searchItems makes anchors and images absolute, strips scripts and event
 * handlers, and returns the total-count element followed by every item matched by the configured
 * XPath. It also stores a stock element when present, read through getStockInfo after searchItems.
 */
package com.ixsatec.platform.metasearch;

import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlDivision;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.util.ArrayList;
import java.util.List;

public class GoogleSearch {

	private HtmlElement stockInfo;

	public HtmlElement getStockInfo() {
		return stockInfo;
	}

	public String search(String url) {
		try {			
			HtmlPage page = (HtmlPage) WebBrowser.getWebClient().getPage(url);						
			HtmlDivision div = (HtmlDivision) page.getHtmlElementById("res");
			String html = div.asXml();												
			return html;			
		} catch (Exception ex) {			
			ex.printStackTrace();
			// On failure, including a page with no res element, the exception message is returned
			// in place of markup.
			return ex.getMessage();
		}
	}

	public List<HtmlElement> searchItems(String url) {
		List<HtmlElement> list = new ArrayList<HtmlElement>();
		try {			
			HtmlPage page = (HtmlPage) WebBrowser.getWebClient().getPage(url);						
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
			
			try {  
				// A missing stock element is ignored, so stockInfo keeps its earlier value, null
				// on a fresh instance.
				this.stockInfo = (HtmlElement) page.getByXPath(MetaSearchConfig
						.getConfig().getGoogleStockXPath()).get(0);
			} catch (Exception e) {				
			}

			// With no total-count match, get(0) throws and the still empty list is returned.
			HtmlElement total = (HtmlElement) page.getByXPath(
					MetaSearchConfig.getConfig().getGoogleTotalCountXPath()).get(
					0);
			list.add(total);

			List nodes = page.getByXPath(MetaSearchConfig.getConfig()
					.getGoogleItemXPath());

			for (int i = 0; nodes != null && i < nodes.size(); i++) {
				HtmlElement e = (HtmlElement) nodes.get(i);
				list.add(e);
			}

			return list;
		} catch (Exception ex) {			
			ex.printStackTrace();
			return list;
		}
	}
}
