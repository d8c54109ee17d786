/*
 * Keeps tab state for three kinds of item (forms, apps and websites), each keyed by space id: an
 * ordered id list, an id-to-label map kept in step with it, and the current open index stored as a
 * string. Most public methods except the getters, setters and removers first call init, which
 * creates the empty list and map for all three kinds of a space. The init*Tabs methods fill a
 * space by loading each id. The add*Tab methods put new ids at the front, and the remove*Tab
 * methods drop them. The *ToXml methods write the state as an entry/content/tabs XML string, and
 * the *XmlToConfig methods parse that same shape back into the maps.
 */
package com.ixsatec.platform.ext.tabs;

import com.ixsatec.platform.ext.app.App;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.website.Website;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CurrentOpenTabs {
	public static final String SESSION_ID = "CURRENT_OPEN_TABS";
	
	/**
	 * Per space, the position of the open form tab in its id list, held as decimal text; "-1"
	 * means no tab matched or the XML had no usable attribute.
	 */
	private Map<String, String> currentOpenIndexes = new HashMap<String, String>();
	public String getCurrentOpenIndex(String spaceId) {
		return currentOpenIndexes.get(spaceId);
	}
	public void setCurrentOpenIndex(String spaceId, String currentOpenIndex) {
		this.currentOpenIndexes.put(spaceId, currentOpenIndex);
	}
	
	private Map<String, String> currentAppOpenIndexes = new HashMap<String, String>();
	public String getCurrentAppOpenIndex(String spaceId) {
		return currentAppOpenIndexes.get(spaceId);
	}
	public void setCurrentAppOpenIndex(String spaceId, String currentOpenIndex) {
		this.currentAppOpenIndexes.put(spaceId, currentOpenIndex);
	}
	
	private Map<String, String> currentWebsiteOpenIndexes = new HashMap<String, String>();
	public String getCurrentWebsiteOpenIndex(String spaceId) {
		return currentWebsiteOpenIndexes.get(spaceId);
	}
	public void setCurrentWebsiteOpenIndex(String spaceId, String currentOpenIndex) {
		this.currentWebsiteOpenIndexes.put(spaceId, currentOpenIndex);
	}
	
	/**
	 * The list order is the tab order, and each add or remove touches both the list and the label
	 * map so that they hold the same ids.
	 */
	private Map<String, List<String>> spaceFormIds = new HashMap<String, List<String>>();
	private Map<String, Map<String, String>> spaceFormLabels = new HashMap<String, Map<String, String>>();
	
	public List<String> getFormIds(String spaceId) {
		return spaceFormIds.get(spaceId);
	}
	/**
	 * Stores the caller's list itself, not a copy, so later adds and removes in this class change
	 * that same list object.
	 */
	public void setFormIds(List<String> formIds, String spaceId) {
		this.spaceFormIds.put(spaceId, formIds);
	}
	
	public Map<String, String> getFormLabels(String spaceId) {
		return spaceFormLabels.get(spaceId);
	}
	public void setFormLabels(Map<String, String> formLabels, String spaceId) {
		this.spaceFormLabels.put(spaceId, formLabels);
	}
	
	private Map<String, List<String>> spaceAppIds = new HashMap<String, List<String>>();
	private Map<String, Map<String, String>> spaceAppLabels = new HashMap<String, Map<String, String>>();

	public List<String> getAppIds(String spaceId) {
		return spaceAppIds.get(spaceId);
	}
	public void setAppIds(List<String> appIds, String spaceId) {
		this.spaceAppIds.put(spaceId, appIds);
	}
	
	public Map<String, String> getAppLabels(String spaceId) {
		return spaceAppLabels.get(spaceId);
	}
	public void setAppLabels(Map<String, String> appLabels, String spaceId) {
		this.spaceAppLabels.put(spaceId, appLabels);
	}
	
	private Map<String, List<String>> spaceWebsiteIds = new HashMap<String, List<String>>();
	private Map<String, Map<String, String>> spaceWebsiteLabels = new HashMap<String, Map<String, String>>();

	public List<String> getWebsiteIds(String spaceId) {
		return spaceWebsiteIds.get(spaceId);
	}
	public void setWebsiteIds(List<String> appIds, String spaceId) {
		this.spaceWebsiteIds.put(spaceId, appIds);
	}
	
	public Map<String, String> getWebsiteLabels(String spaceId) {
		return spaceWebsiteLabels.get(spaceId);
	}
	public void setWebsiteLabels(Map<String, String> appLabels, String spaceId) {
		this.spaceWebsiteLabels.put(spaceId, appLabels);
	}

	/**
	 * Adds to whatever the space's list already holds: it neither clears the list first nor skips
	 * ids that are already present, so a second call for a space can repeat ids.
	 */
	public void initTabs(List<String> formIds, String spaceId, SecurityContext sc) {
		init(spaceId);
		
		for (String formId : formIds) {
			// A load failure, a failed access check or an exception inside checkAccess drops just
			// that id; the finally block closes a context after each id either way.
			try {
				Form form = Form.load(formId);
				if (checkAccess(form, spaceId, sc) == true) {
					spaceFormLabels.get(spaceId).put(formId, form.getLabel());
					spaceFormIds.get(spaceId).add(formId);
				}
			} catch (Exception ignore) {
			} finally {
				new Form().getContext().close();
			}
		}

		// indexOf gives -1 when the property named by the bare spaceId is missing or not among the
		// kept ids; with kept ids [a, b, c] and a property of "b", the stored index is "1".
		String value = Integer.toString(spaceFormIds.get(spaceId).indexOf(SystemConfig.getInstance().getProperty(spaceId)));
		currentOpenIndexes.put(spaceId, value);
	}
	
	public void initAppTabs(List<String> appIds, String spaceId, SecurityContext sc) {
		init(spaceId);
		
		// Unlike forms, apps get no access check; any app that loads is kept with its label.
		for (String appId : appIds) {
			try {
				App app = new App();
				app.setId(appId);
				app = (App) app.getContext().load(app);
				spaceAppLabels.get(spaceId).put(appId, app.getLabel());
				spaceAppIds.get(spaceId).add(appId);
			} catch (Exception ignore) {
			} finally {
				new App().getContext().close();
			}
		}

		// The property key for apps is the space id plus "_app"; the -1 rule is the same as for
		// forms.
		String value = Integer.toString(spaceAppIds.get(spaceId).indexOf(SystemConfig.getInstance().getProperty(spaceId+"_app")));
		currentAppOpenIndexes.put(spaceId, value);
	}
	
	public void initWebsiteTabs(List<String> websiteIds, String spaceId, SecurityContext sc) {
		init(spaceId);
		
		for (String websiteId : websiteIds) {
			try {
				Website website = new Website();
				website.setId(websiteId);
				website = (Website) website.getContext().load(website);
				spaceWebsiteLabels.get(spaceId).put(websiteId, website.getLabel());
				spaceWebsiteIds.get(spaceId).add(websiteId);
			} catch (Exception ignore) {
			} finally {
				new Website().getContext().close();
			}
		}

		// The property key for websites is the space id plus "_website".
		String value = Integer.toString(spaceWebsiteIds.get(spaceId).indexOf(SystemConfig.getInstance().getProperty(spaceId+"_website")));
		currentWebsiteOpenIndexes.put(spaceId, value);
	}

	
	/**
	 * An id that is already open returns its cached label with no reload and no access check. A
	 * new id is loaded, checked and inserted at index 0. The stored open index does not change, so
	 * with [a, b] and index "1" (b), adding x gives [x, a, b] and "1" now names a.
	 */
	public String addTab(String formId, String spaceId, SecurityContext sc) {
		try {
			init(spaceId);
			
			if (spaceFormIds.get(spaceId).indexOf(formId) > -1) {
				return spaceFormLabels.get(spaceId).get(formId);
			} else {
				Form form = new Form();
				form.setId(formId);
				form = (Form) form.getContext().load(form);
				// A denial is thrown here and then goes through the catch below like any load
				// error.
				if (checkAccess(form, spaceId, sc) == false) throw new RuntimeException("您无权查询该表单的记录");

				spaceFormLabels.get(spaceId).put(formId, form.getLabel());
				spaceFormIds.get(spaceId).add(0, formId);
				
				return form.getLabel();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			new Form().getContext().close();
		}
	}
	
	/**
	 * Works like addTab but with no access check; a new app is put at the front without changing
	 * the stored app index.
	 */
	public String addAppTab(String appId, String spaceId, SecurityContext sc) {
		try {
			init(spaceId);
			
			if (spaceAppIds.get(spaceId).indexOf(appId) > -1) {
				return spaceAppLabels.get(spaceId).get(appId);
			} else {
				App app = new App();
				app.setId(appId);
				app = (App) app.getContext().load(app);

				spaceAppLabels.get(spaceId).put(appId, app.getLabel());
				spaceAppIds.get(spaceId).add(0, appId);
				
				return app.getLabel();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			new App().getContext().close();
		}
	}
	
	public String addWebsiteTab(String websiteId, String spaceId, SecurityContext sc) {
		try {
			init(spaceId);
			
			if (spaceWebsiteIds.get(spaceId).indexOf(websiteId) > -1) {
				return spaceWebsiteLabels.get(spaceId).get(websiteId);
			} else {
				Website website = new Website();
				website.setId(websiteId);
				website = (Website) website.getContext().load(website);

				spaceWebsiteLabels.get(spaceId).put(websiteId, website.getLabel());
				spaceWebsiteIds.get(spaceId).add(0, websiteId);
				
				return website.getLabel();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally {
			new Website().getContext().close();
		}
	}
	
	/**
	 * Assumes the space is already set up; for an unseen spaceId the get returns null and this
	 * throws NullPointerException. List.remove(Object) drops only the first matching id, and the
	 * open index is not adjusted.
	 */
	public void removeTab(String formId, String spaceId) {
		this.spaceFormIds.get(spaceId).remove(formId);
		this.spaceFormLabels.get(spaceId).remove(formId);
	}
	
	public void removeAppTab(String appId, String spaceId) {
		this.spaceAppIds.get(spaceId).remove(appId);
		this.spaceAppLabels.get(spaceId).remove(appId);
	}
	
	public void removeWebsiteTab(String websiteId, String spaceId) {
		this.spaceWebsiteIds.get(spaceId).remove(websiteId);
		this.spaceWebsiteLabels.get(spaceId).remove(websiteId);
	}
	
	/**
	 * Gates are tried in order and the first one that fails returns false. Level 3 needs a local
	 * request and level 2 needs a local-network request. Non-admins are refused when publick is
	 * nonzero and they are not the creator. Then three PriviledgeChecker calls must all pass. A
	 * null aclLevel or publick throws here instead of returning false.
	 */
	private boolean checkAccess(Form form, String spaceId, SecurityContext sc) {
		if (sc.isRequestFromLocal() == false && form.getAclLevel().intValue() == 3) return false;
		if (sc.isRequestFromLocalNetwork() == false && form.getAclLevel().intValue() == 2) return false;
		if (sc.isAdmin(spaceId) == false) {
			if (form.getPublick().intValue() != 0 && form.getCreatornum().equals(sc.getAuthorityId()) == false) return false;
		}

		if (PriviledgeChecker.check(spaceId, null, spaceId, 2, 17, sc) == false) return false;
		if (PriviledgeChecker.check(spaceId, form.getId(), spaceId, 2, 23, sc) == false) return false;
		if (PriviledgeChecker.check(spaceId, null, form.getId(), 3, 29, sc) == false) return false;
		
		return true;
	}
		
	/**
	 * Only an id already in the label map is refreshed: its label is reloaded, and on any
	 * exception or a null label the id is removed from both the list and the map.
	 */
	public String configToXml(String spaceId, String lastModifiedFormId) {
		this.init(spaceId);
		
		// check if form still exists
		if (lastModifiedFormId != null && spaceFormLabels.get(spaceId).containsKey(lastModifiedFormId)) {
			Form form = new Form();
        	try {
				form.setId(lastModifiedFormId);
				form = (Form) form.getContext().load(form);
				if (form.getLabel() == null) throw new RuntimeException("FORM DELETED");
				spaceFormLabels.get(spaceId).put(lastModifiedFormId, form.getLabel());
			} catch (Exception e) {
				spaceFormLabels.get(spaceId).remove(lastModifiedFormId);
				spaceFormIds.get(spaceId).remove(lastModifiedFormId);
			} finally {
				form.getContext().close();
			}
		}
		
		// escapeXml passes null through, and string concatenation then writes the text null, so a
		// space with no stored index gets currentOpenIndex="null".
		StringBuffer sb = new StringBuffer("<entry><content><tabs currentOpenIndex=\"" +
				escapeXml(this.currentOpenIndexes.get(spaceId)) + "\">");
		for (String formId : spaceFormIds.get(spaceId)) {
			sb.append("<tab id=\"" + escapeXml(formId) + "\">");
			// Labels are escaped so that characters such as < and & in a label still give
			// well-formed XML; a missing label also comes out as the text null.
			sb.append(escapeXml(spaceFormLabels.get(spaceId).get(formId)));
			sb.append("</tab>");
		}
		sb.append("</tabs></content></entry>");
    	
    	return sb.toString();
	}

	public String appConfigToXml(String spaceId, String lastModifiedAppId) {
		this.init(spaceId);
		
		// check if app still exists
		if (lastModifiedAppId != null && spaceAppLabels.get(spaceId).containsKey(lastModifiedAppId)) {
			App app = new App();
        	try {
        		app.setId(lastModifiedAppId);
        		app = (App) app.getContext().load(app);

        		spaceAppLabels.get(spaceId).put(lastModifiedAppId, app.getLabel());
        		if (app.getLabel() == null) {
    				spaceAppLabels.get(spaceId).remove(lastModifiedAppId);
    				spaceAppIds.get(spaceId).remove(lastModifiedAppId);
        		}		
			} catch (Exception e) {
				spaceAppLabels.get(spaceId).remove(lastModifiedAppId);
				spaceAppIds.get(spaceId).remove(lastModifiedAppId);
			} finally {
				app.getContext().close();
			}
		}
		
		StringBuffer sb = new StringBuffer("<entry><content><tabs currentOpenIndex=\"" +
				escapeXml(this.currentAppOpenIndexes.get(spaceId)) + "\">");
		// The loop variable holds app ids despite its name.
		for (String formId : spaceAppIds.get(spaceId)) {
			sb.append("<tab id=\"" + escapeXml(formId) + "\">");
			sb.append(escapeXml(spaceAppLabels.get(spaceId).get(formId)));
			sb.append("</tab>");
		}
		sb.append("</tabs></content></entry>");
    	
    	return sb.toString();
	}
	
	public String websiteConfigToXml(String spaceId, String lastModifiedWebsiteId) {
		this.init(spaceId);
		
		// check if website still exists
		if (lastModifiedWebsiteId != null && spaceWebsiteLabels.get(spaceId).containsKey(lastModifiedWebsiteId)) {
			Website website = new Website();
        	try {
        		website.setId(lastModifiedWebsiteId);
        		website = (Website) website.getContext().load(website);

        		spaceWebsiteLabels.get(spaceId).put(lastModifiedWebsiteId, website.getLabel());
        		if (website.getLabel() == null) {
    				spaceWebsiteLabels.get(spaceId).remove(lastModifiedWebsiteId);
    				spaceWebsiteIds.get(spaceId).remove(lastModifiedWebsiteId);
        		}		
			} catch (Exception e) {
				spaceWebsiteLabels.get(spaceId).remove(lastModifiedWebsiteId);
				spaceWebsiteIds.get(spaceId).remove(lastModifiedWebsiteId);
			} finally {
				website.getContext().close();
			}
		}
		
		StringBuffer sb = new StringBuffer("<entry><content><tabs currentOpenIndex=\"" +
				escapeXml(this.currentWebsiteOpenIndexes.get(spaceId)) + "\">");
		for (String formId : spaceWebsiteIds.get(spaceId)) {
			sb.append("<tab id=\"" + escapeXml(formId) + "\">");
			sb.append(escapeXml(spaceWebsiteLabels.get(spaceId).get(formId)));
			sb.append("</tab>");
		}
		sb.append("</tabs></content></entry>");
    	
    	return sb.toString();
	}

	/**
	 * State is cleared only after parsing and selection succeed, so malformed XML leaves the old
	 * tabs as they were. A tab element with no id attribute throws partway through the loop and
	 * leaves a partly filled list. Every exception is printed and swallowed.
	 */
	public void xmlToConfig(String xml, String spaceId) {
		try {
			this.init(spaceId);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// Any input with a DOCTYPE declaration fails to parse; if the parser lacks this
			// feature, setFeature throws and the outer catch leaves the state unchanged.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
	    	Document document = builder.parse(new InputSource(new StringReader(xml)));
	    	
	    	NodeList nodes = XPathAPI.selectNodeList(document, "/entry/content/tabs/tab");
	    	spaceFormIds.get(spaceId).clear();
	    	spaceFormLabels.get(spaceId).clear();
	    	for (int i=0; i<nodes.getLength(); i++) {
	    		String formId = nodes.item(i).getAttributes().getNamedItem("id").getNodeValue();
	    		spaceFormIds.get(spaceId).add(formId);
	    		// getTextContent joins all text inside the tab, after the parser has turned
	    		// entities back into characters, so a label written by configToXml comes back
	    		// unchanged. A repeated id is added to the list twice, and the map keeps the later
	    		// label.
	    		spaceFormLabels.get(spaceId).put(formId, nodes.item(i).getTextContent());
	    	}
	    	
	    	try {
	    		// A missing attribute makes selectSingleNode return null, and the
	    		// NullPointerException that follows stores "-1"; the value is not checked to be a
	    		// number.
	    		String currentOpenIndex = XPathAPI.selectSingleNode(document, "/entry/content/tabs/@currentOpenIndex").getNodeValue();
	    		this.currentOpenIndexes.put(spaceId, currentOpenIndex);
	    	} catch (Exception e) {
	    		this.currentOpenIndexes.put(spaceId, "-1");
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same parse-then-replace rules as xmlToConfig, applied to the app list, labels and index.
	 */
	public void appXmlToConfig(String xml, String spaceId) {
		try {
			this.init(spaceId);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
	    	Document document = builder.parse(new InputSource(new StringReader(xml)));
	    	
	    	NodeList nodes = XPathAPI.selectNodeList(document, "/entry/content/tabs/tab");
	    	spaceAppIds.get(spaceId).clear();
	    	spaceAppLabels.get(spaceId).clear();
	    	for (int i=0; i<nodes.getLength(); i++) {
	    		String formId = nodes.item(i).getAttributes().getNamedItem("id").getNodeValue();
	    		spaceAppIds.get(spaceId).add(formId);
	    		spaceAppLabels.get(spaceId).put(formId, nodes.item(i).getTextContent());
	    	}
	    	
	    	try {
	    		String currentOpenIndex = XPathAPI.selectSingleNode(document, "/entry/content/tabs/@currentOpenIndex").getNodeValue();
	    		this.currentAppOpenIndexes.put(spaceId, currentOpenIndex);
	    	} catch (Exception e) {
	    		this.currentAppOpenIndexes.put(spaceId, "-1");
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same parse-then-replace rules as xmlToConfig, applied to the website list, labels and index.
	 */
	public void websiteXmlToConfig(String xml, String spaceId) {
		try {
			this.init(spaceId);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
	    	Document document = builder.parse(new InputSource(new StringReader(xml)));
	    	
	    	NodeList nodes = XPathAPI.selectNodeList(document, "/entry/content/tabs/tab");
	    	spaceWebsiteIds.get(spaceId).clear();
	    	spaceWebsiteLabels.get(spaceId).clear();
	    	for (int i=0; i<nodes.getLength(); i++) {
	    		String formId = nodes.item(i).getAttributes().getNamedItem("id").getNodeValue();
	    		spaceWebsiteIds.get(spaceId).add(formId);
	    		spaceWebsiteLabels.get(spaceId).put(formId, nodes.item(i).getTextContent());
	    	}
	    	
	    	try {
	    		String currentOpenIndex = XPathAPI.selectSingleNode(document, "/entry/content/tabs/@currentOpenIndex").getNodeValue();
	    		this.currentWebsiteOpenIndexes.put(spaceId, currentOpenIndex);
	    	} catch (Exception e) {
	    		this.currentWebsiteOpenIndexes.put(spaceId, "-1");
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the five predefined XML entity characters so the text is safe in both attribute
	 * values and element content; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml(String s) {
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Each kind checks only whether its id list exists and then creates the list and map together.
	 * If setFormIds alone was called for a space, the label map stays null and later adds throw
	 * NullPointerException.
	 */
	private void init(String spaceId) {
		if (this.spaceFormIds.get(spaceId) == null) {
			this.spaceFormIds.put(spaceId, new ArrayList<String>());
			this.spaceFormLabels.put(spaceId, new HashMap<String, String>());
		}
		if (this.spaceAppIds.get(spaceId) == null) {
			this.spaceAppIds.put(spaceId, new ArrayList<String>());
			this.spaceAppLabels.put(spaceId, new HashMap<String, String>());
		}
		if (this.spaceWebsiteIds.get(spaceId) == null) {
			this.spaceWebsiteIds.put(spaceId, new ArrayList<String>());
			this.spaceWebsiteLabels.put(spaceId, new HashMap<String, String>());
		}
	}

}
