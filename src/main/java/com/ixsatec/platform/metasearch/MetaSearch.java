/*
 * Builds one HTML fragment of merged search results for a query and a local page number. search
 * trims the query, fetches an optional translation, and prepends saved favorite pages that match
 * the keyword. It then fetches one remote page from each engine through GoogleSearch and
 * BaiduSearch and interleaves their items, skipping an item whose link was already emitted. The
 * translation, the jsq result and both total counts are stored in fields, so the getters report
 * the most recent search.
 */
package com.ixsatec.platform.metasearch;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.ixsatec.platform.util.OEMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaSearch {
	
	/**
	 * Parsed from the first element of each result list; set to zero when parsing throws, and left
	 * as it was when the pattern finds no match.
	 */
	private long gtotal;
	private long btotal;
	private String translationResult;
	private String jsqResult;
	
	public String getJsqResult() {
		return jsqResult==null?"":jsqResult;
	}

	public String getTranslationResult(){
		return  translationResult==null?"":translationResult;
	} 
	
	public long getGtotal() {
		return gtotal;
	}

	public long getBtotal() {
		return btotal;
	}
	
	/**
	 * Return the total items have been found
	 * @return
	 */
	public long getTotal(){
		long total = getGtotal() + getBtotal();
		return total;
	}
	
	/**
	 * Format return total items using accounting format
	 * @return
	 */
	public String getAccountingFormatTotal(){
		// Walks the digits from the right, adding a comma after every third digit unless it is the
		// leftmost, then reverses. For 1234567 the buffer grows to "765,432,1" and reverses to
		// "1,234,567"; totals of three digits or fewer come back unchanged.
		String total = Long.toString(getTotal());
		char[] digits = total.toCharArray();
		StringBuffer r = new StringBuffer();
		if (digits.length > 3){
			int counter = 1;
			for (int i = digits.length - 1; i > -1; i--){
				r.append(digits[i]);
				if (counter ++ % 3 == 0){
					if (i > 0)
						r.append(",");
				}
			}
			return r.reverse().toString();
		}else{
			return total;				
		}
	}
	
	/**
	 * Holds the hrefs of items emitted from the driving list; an item from the other list whose
	 * href is already here is dropped.
	 */
	private List<String> urls = new ArrayList<String>();
	
	public String search(String q, int pageNo){
		try{
			if (q == null || q.trim().length() < 1)
				return "<div>请输入查询条件</div>";
			GoogleSearch gs = new GoogleSearch();
			BaiduSearch bs = new BaiduSearch();
			q = q.trim();
			// Collapses whitespace runs so the same normalized text is used as the favorites
			// keyword and in every remote URL.
			q = q.replaceAll("\\s+", " ");	
			try{
				HtmlElement e = bs.searchTranslation(MetaSearchConfig.getConfig().getTranslationUrl(q));
				if (e != null) translationResult = e.asXml();
				// A translation that contains the configured not-found marker is blanked; any
				// failure leaves translationResult as it was.
				if (translationResult != null && translationResult.indexOf(MetaSearchConfig.getConfig().getTranslationNotfound()) > -1)
					translationResult = "";
			}catch(Exception ex){
				//ignore
			}
			StringBuffer top = new StringBuffer();
			top.append("<div class=\"favorites\">\n");
			// Each favorite gets a div carrying its id, with the Google wrappers when its source
			// is "g" and the Baidu wrappers for any other source.
			for(FavoritePage fp : FavoritePageOperations.getInst().getPagesByKeyword(q)){
				top.append("<div id=\"" + fp.getId() + "\">");
				if ("g".equals(fp.getSource())){
					top.append(MetaSearchConfig.getConfig().getGoogleItemBefore());
				}else{
					top.append(MetaSearchConfig.getConfig().getBaiduItemBefore());
				}
				top.append(fp.getContent());
				if ("g".equals(fp.getSource())){
					top.append(MetaSearchConfig.getConfig().getGoogleItemAfter());
				}else{
					top.append(MetaSearchConfig.getConfig().getBaiduItemAfter());
				}
				top.append("</div>");
			}
			top.append("</div>\n");
			
			StringBuffer html = new StringBuffer();
			html.append(top.toString());
			// every remote result page is shown as two local pages
			boolean firstPart = pageNo % 2<1;			
			// Example: local page 4 gives firstPart true and remote page 2, and local page 5 gives
			// firstPart false and remote page 2.
			pageNo /= 2;
			String gq = MetaSearchConfig.getConfig().getGoogleUrl(q, pageNo);
			String bq = MetaSearchConfig.getConfig().getBaiduUrl(q, pageNo);
			List<HtmlElement> glist = gs.searchItems(gq);
			List<HtmlElement> blist = bs.searchItems(bq);
			try{
				if (gs.getStockInfo() != null){
					html.append("<div>");
					html.append(gs.getStockInfo().asXml());
					html.append("</div>");
				}
				jsqResult = bs.getJsqResult();
			}catch(Exception ex){}
			int counter = 0;	
			
			try{
				// Commas are stripped before parsing, so a match of "1,230,000" becomes 1230000;
				// an empty list throws and the total falls to zero.
				String text = glist.get(0).getTextContent();
				Pattern p = Pattern.compile(MetaSearchConfig.getConfig().getBaiduTotalCountPattern());
				Matcher m = p.matcher(text); 
				if (m.find()) {
					gtotal = Long.parseLong(text.substring(m.start(), m.end()).replaceAll(",", ""));
				}
			}catch(Exception ex){
				gtotal = 0;
			}
			
			try{
				String text = blist.get(0).getTextContent();
				Pattern p = Pattern.compile(MetaSearchConfig.getConfig().getBaiduTotalCountPattern());
				Matcher m = p.matcher(text); 
				if (m.find()) {
					btotal = Long.parseLong(text.substring(m.start(), m.end()).replaceAll(",", ""));
				}
			}catch(Exception ex){
				btotal = 0;
			}
			
			// The longer list drives the loop so that each of its indexes can be paired with the
			// shorter list. bfirst records the swap, so each item keeps the CSS class, wrappers
			// and URL XPath of its real source.
			boolean bfirst = blist.size() > glist.size();
			if (bfirst){
				List<HtmlElement> temp = glist;
				glist = blist;
				blist = temp;
			}
			boolean hasCommon = false;
			for (HtmlElement e : glist ) {
				try{
				// the first element holds the total count; the rest is split between the two local pages
				if (counter < 1 || 
					(firstPart && counter > 5) ||
					(!firstPart && counter < 6)){
					counter ++;
					continue;
				}
				// Each kept index emits the driving item and records its href before the other
				// list's item at the same index is looked at.
				if (bfirst){
					html.append("<div class=\"bitem\">" + MetaSearchConfig.getConfig().getBaiduItemBefore() + e.asXml() + MetaSearchConfig.getConfig().getBaiduItemAfter() + "</div>\n");
					urls.add(((HtmlElement)e.getFirstByXPath(MetaSearchConfig.getConfig().getBaiduItemUrlXPath())).getAttribute("href"));
				}else{
					html.append("<div class=\"gitem\">" + MetaSearchConfig.getConfig().getGoogleItemBefore() + e.asXml() + MetaSearchConfig.getConfig().getGoogleItemAfter() + "</div>\n");
					urls.add(((HtmlElement)e.getFirstByXPath(MetaSearchConfig.getConfig().getGoogleItemUrlXPath())).getAttribute("href"));
				}	
				// The paired item is only shown when its href is new. Otherwise hasCommon is set
				// so that the closing notice appears.
				if(counter <blist.size()){
					e = blist.get(counter);
					if (bfirst){
						if (!urls.contains(((HtmlElement)e.getFirstByXPath(MetaSearchConfig.getConfig().getGoogleItemUrlXPath())).getAttribute("href")))
							html.append("<div class=\"gitem\">" + MetaSearchConfig.getConfig().getGoogleItemBefore() + e.asXml() + MetaSearchConfig.getConfig().getGoogleItemAfter() + "</div>\n");
						else 
							hasCommon = true;
					}else{
						if (!urls.contains(((HtmlElement)e.getFirstByXPath(MetaSearchConfig.getConfig().getBaiduItemUrlXPath())).getAttribute("href")))
							html.append("<div class=\"bitem\">" + MetaSearchConfig.getConfig().getBaiduItemBefore() + e.asXml() + MetaSearchConfig.getConfig().getBaiduItemAfter() + "</div>\n");
						else
							hasCommon = true;
					}
				}
				}catch(Exception ex){
					// A failure on one item, such as no node at the URL XPath, is printed and
					// skipped; counter still advances below.
					ex.printStackTrace();
				}
				counter++;
			}	
			
			// The notice is appended when duplicates were hidden or the Baidu search reports that
			// ads were ignored.
			if (hasCommon || bs.isIgnoreAd())
				html.append("<br><div><font color=red>" + OEMUtil.getSearchName() + "为您优化了查询结果，隐藏了重复内容和广告内容</font></div>");
			return html.toString();
		}catch(Exception ex){
			ex.printStackTrace();
			// Any other failure returns the exception message in place of the HTML.
			return ex.getMessage();
		}
	}
}
