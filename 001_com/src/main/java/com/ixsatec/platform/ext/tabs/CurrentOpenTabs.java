/*
 * Keeps, for each workspace id, an ordered list of form ids shown as tabs, a label for each of
 * those ids, and the index of the open tab held as a string. initTabs and addTab load each Form
 * and keep it only when checkAccess passes. configToXml writes the state as an entry/content/tabs
 * document, and xmlToConfig rebuilds it from one. initTabs, addTab, configToXml and xmlToConfig
 * call init first, so the list and label map for that space exist before they are used.
 */
package com.ixsatec.platform.ext.tabs;

import com.ixsatec.platform.ext.form.Form;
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
	 * Values are list positions held as text, for example "0" for the first tab or "-1" when no
	 * tab is open.
	 */
	private Map<String, String> currentOpenIndexes = new HashMap<String, String>();

	public String getCurrentOpenIndex(String spaceId) {
		return currentOpenIndexes.get(spaceId);
	}

	public void setCurrentOpenIndex(String spaceId, String currentOpenIndex) {
		this.currentOpenIndexes.put(spaceId, currentOpenIndex);
	}

	/**
	 * The id list and the label map for a space are created together by init, and the methods
	 * below add and remove entries in both.
	 */
	private Map<String, List<String>> spaceFormIds = new HashMap<String, List<String>>();
	private Map<String, Map<String, String>> spaceFormLabels = new HashMap<String, Map<String, String>>();

	public List<String> getFormIds(String spaceId) {
		return spaceFormIds.get(spaceId);
	}

	public void setFormIds(List<String> formIds, String spaceId) {
		this.spaceFormIds.put(spaceId, formIds);
	}

	public Map<String, String> getFormLabels(String spaceId) {
		return spaceFormLabels.get(spaceId);
	}

	public void setFormLabels(Map<String, String> formLabels, String spaceId) {
		this.spaceFormLabels.put(spaceId, formLabels);
	}

	/**
	 * A form that fails to load or fails checkAccess is skipped silently. The open index comes
	 * from the SystemConfig property named by spaceId, which holds a form id: for ids [a,b,c] with
	 * b denied and the property "c", the list becomes [a,c] and the index "1". A missing property
	 * gives indexOf(null), which is "-1".
	 */
	public void initTabs(List<String> formIds, String spaceId,
			SecurityContext sc) {
		init(spaceId);
		for (String formId : formIds) {
			try {
				Form form = new Form();
				form.setId(formId);
				form = (Form) form.getContext().load(form);

				if (checkAccess(form, spaceId, sc)) {
					spaceFormLabels.get(spaceId).put(formId, form.getLabel());
					spaceFormIds.get(spaceId).add(formId);
				}
			} catch (Exception ex) {
			} finally {
				// The context is closed after every form, whether its load succeeded or not.
				new Form().getContext().close();
			}
		}

		String value = Integer.toString(spaceFormIds.get(spaceId).indexOf(
				SystemConfig.getInstance().getProperty(spaceId)));
		currentOpenIndexes.put(spaceId, value);
	}

	/**
	 * A form that is already a tab returns its stored label without being reloaded. A new form
	 * goes to the front of the list. Any failure, including a denied access, is rethrown as a
	 * RuntimeException that keeps only the message.
	 */
	public String addTab(String formId, String spaceId, SecurityContext sc) {
		try {
			init(spaceId);
			if (spaceFormIds.get(spaceId).indexOf(formId) > -1)
				return spaceFormLabels.get(spaceId).get(formId);

			Form form = new Form();
			form.setId(formId);
			form = (Form) form.getContext().load(form);

			if (!checkAccess(form, spaceId, sc)) {
				throw new RuntimeException("您无权查询该表单的记录");
			}

			spaceFormLabels.get(spaceId).put(formId, form.getLabel());
			spaceFormIds.get(spaceId).add(0, formId);

			return form.getLabel();
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		} finally {
			new Form().getContext().close();
		}
	}

	public void removeTab(String formId, String spaceId) {
		spaceFormIds.get(spaceId).remove(formId);
		spaceFormLabels.get(spaceId).remove(formId);
	}

	/**
	 * The checks run in order and stop at the first failure: request origin, then public flag or
	 * ownership, then a PriviledgeChecker check on the workspace itself, and last one on the form
	 * id. The result is true only when all of them pass.
	 */
	private boolean checkAccess(Form form, String spaceId, SecurityContext sc) {
		//用户如果不是来自本机, 无法查看本机专用的表单的记录
		if (!sc.isRequestFromLocal() && form.getAclLevel() == 3)
			return false;

		//用户如果不是来自局域网, 无法查看局域网专用的表单的记录
		if (!sc.isRequestFromLocalNetwork() && form.getAclLevel() == 2)
			return false;

		//如果表单非全局公开, 而登录用户既不具备工作空间管理员权限, 也不是表单创建者, 则不能访问
		if (!sc.isAdmin(spaceId) && form.getPublick() != 0
				&& !(form.getCreatornum().equals(sc.getAuthorityId())))
			return false;

		//如果登录用户没有该工作空间下的相应权限, 则不能访问
		if (!PriviledgeChecker.check(spaceId, null, spaceId, 2, 17, sc))
			return false;

		//如果登录用户没有该表单的相应权限, 则不能访问
		if (!PriviledgeChecker.check(spaceId, null, form.getId(), 3, 29, sc))
			return false;

		return true;
	}

	/**
	 * Only a form that is already a tab gets its label reloaded, and a form that no longer loads
	 * is dropped from both collections. For ids [a] with label x<y and index "0", the output is
	 * <entry><content><tabs currentOpenIndex="0"><tab
	 * id="a">x&lt;y</tab></tabs></content></entry>.
	 */
	public String configToXml(String spaceId, String lastModifiedFormId) {
		init(spaceId);
		//实时更新最近修改表单id对应的表单Tab页的标签
		if (lastModifiedFormId != null
				&& spaceFormLabels.get(spaceId).containsKey(lastModifiedFormId)) {
			Form form = new Form();
			try {
				form.setId(lastModifiedFormId);
				form = (Form) form.getContext().load(form);
				spaceFormLabels.get(spaceId).put(lastModifiedFormId,
						form.getLabel());
			} catch (Exception ex) {
				spaceFormLabels.get(spaceId).remove(lastModifiedFormId);
				spaceFormIds.get(spaceId).remove(lastModifiedFormId);
			} finally {
				form.getContext().close();
			}
		}

		StringBuffer sb = new StringBuffer("<entry><content>" + "<tabs "
				+ "currentOpenIndex=\"" + currentOpenIndexes.get(spaceId)
				+ "\">");
		for (String formId : spaceFormIds.get(spaceId)) {
			sb.append("<tab id=\"" + escapeXml(formId) + "\">");
			sb.append(escapeXml(spaceFormLabels.get(spaceId).get(formId)));
			sb.append("</tab>");
		}
		sb.append("</tabs></content></entry>");
		return sb.toString();
	}

	/**
	 * If parsing fails, the previous state is kept, because the collections are cleared only after
	 * the XPath select. A tab without an id attribute throws part way through the loop, which
	 * leaves the earlier tabs loaded. Every exception is printed and not rethrown.
	 */
	public void xmlToConfig(String xml, String spaceId) {
		try {
			init(spaceId);

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setNamespaceAware(false);
			// 不允许DOCTYPE, 防止外部实体注入
			factory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
			factory.setExpandEntityReferences(false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(
					xml)));

			NodeList nodes = XPathAPI
					.selectNodeList(document, "/entry/content/tabs/tab");

			spaceFormIds.get(spaceId).clear();
			spaceFormLabels.get(spaceId).clear();
			for (int i = 0; i < nodes.getLength(); i++) {
				String formId = nodes.item(i).getAttributes().getNamedItem("id")
						.getNodeValue();
				spaceFormIds.get(spaceId).add(formId);
				spaceFormLabels.get(spaceId).put(formId,
						nodes.item(i).getTextContent());
			}

			try {
				String currentOpenIndex = XPathAPI.selectSingleNode(document,
						"/entry/content/tabs/@currentOpenIndex").getNodeValue();
				currentOpenIndexes.put(spaceId, currentOpenIndex);
			} catch (Exception ex) {
				// A missing currentOpenIndex attribute makes selectSingleNode return null, so the
				// NullPointerException lands here and sets "-1".
				currentOpenIndexes.put(spaceId, "-1");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The & is replaced first, so the entities that the later replacements add are not escaped
	 * again: "a&<" becomes "a&amp;&lt;". A null passes through unchanged.
	 */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Only the list is tested, because the label map is always created together with it.
	 */
	private void init(String spaceId) {
		if (spaceFormIds.get(spaceId) == null) {
			spaceFormIds.put(spaceId, new ArrayList<String>());
			spaceFormLabels.put(spaceId, new HashMap<String, String>());
		}
	}
}
