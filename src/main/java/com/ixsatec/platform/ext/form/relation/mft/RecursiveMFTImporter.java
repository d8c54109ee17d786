package com.ixsatec.platform.ext.form.relation.mft;

import com.ixsatec.platform.ext.app.App;
import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.website.Website;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.util.XmlSerializer;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 导入一组相互关联的表单定义（表单模板MFT、应用、多表单MFD中的表单列表）：
 * 在空间中新建全部表单，按被依赖的先建的顺序创建，并把定义中相互引用的旧表单ID换成新表单ID。
 * 表单列表为 &lt;feed&gt;（或 &lt;app&gt; 中的 &lt;feed&gt;），每个表单一个 &lt;entry&gt;（含 &lt;content&gt;&lt;form&gt;），
 * 网站为内容是 &lt;website&gt; 的 &lt;entry&gt;。
 */
public class RecursiveMFTImporter {

	/**
	 * 导入表单模板
	 * 
	 * @param forms
	 *            不为null时放入新建的表单（按模板中的顺序）
	 */
	public static void importForms(Progress progress, Logger logger, String xml, String spaceId, String nickName, String digitalId,
			List<Form> forms) {
		try {
			List<Form> created = new ArrayList<Form>();
			doImport(progress, logger, xml, spaceId, nickName, digitalId, created, new ArrayList<Website>(), "0");
			// 建立引用约束
			for (Form form : created) {
				progress.setStatus("建立表单“" + form.getLabel() + "”的引用约束...");
				Form f = (Form) form.getContext().load(form);
				if (f == null) {
					f = form;
				}
				f.setKeepRefConstraint(true);
				f.setUpdatorname(nickName);
				f.setUpdatornum(digitalId);
				f.getContext().update(f);
				f.getContext().commit();
				LatestForm.remove(f.getId());
			}
			if (forms != null) {
				forms.addAll(created);
			}
			progress.setStatus("导入完成 共导入表单：" + created.size() + " 个");
			log(logger, "导入完成 共导入表单：" + created.size() + " 个", 0);
			progress.setFinished(true);
		} catch (RuntimeException ex) {
			fail(progress, logger, ex);
			throw ex;
		} finally {
			if (logger != null) {
				logger.finishLogging();
			}
		}
	}

	/**
	 * 导入多表单MFD中的表单（引用约束由调用者在导入数据后建立）
	 */
	public static void importFormsForMFD(Progress progress, Logger logger, String xml, String spaceId, String user, String userId, boolean update,
			List<Form> forms, List<Website> websites, String productId, String version) {
		if (update) {
			RecursiveMFTUpdater.updateFormsForMFD(progress, logger, xml, spaceId, user, userId, update, forms, websites, productId, version);
			return;
		}
		try {
			List<Form> created = new ArrayList<Form>();
			doImport(progress, logger, xml, spaceId, user, userId, created, websites == null ? new ArrayList<Website>() : websites, productId);
			if (forms != null) {
				forms.addAll(created);
			}
		} catch (RuntimeException ex) {
			fail(progress, logger, ex);
			throw ex;
		}
	}

	private static void doImport(Progress progress, Logger logger, String xml, String spaceId, String user, String userId, List<Form> created,
			List<Website> websites, String productId) {
		Document doc = parse(xml);
		List<Element> formEntries = formEntries(doc);
		if (formEntries.size() == 0) {
			throw new ItemException("没有可导入的表单");
		}
		// 旧表单ID -> 表单定义
		Map<String, Form> forms = new LinkedHashMap<String, Form>();
		int index = 0;
		for (Element entry : formEntries) {
			Form form = toForm(entry);
			String oldId = form.getOldFormId();
			if (oldId == null || oldId.length() == 0) {
				oldId = "#" + index;
				form.setOldFormId(oldId);
			}
			forms.put(oldId, form);
			index++;
		}
		// 按依赖关系排序
		List<String> order = new ArrayList<String>();
		Set<String> visiting = new HashSet<String>();
		for (String oldId : forms.keySet()) {
			sort(oldId, forms, order, visiting);
		}
		Map<String, String> mapping = new HashMap<String, String>();
		progress.setTotalRecords(forms.size());
		for (String oldId : order) {
			Form form = forms.get(oldId);
			String label = uniqueLabel(spaceId, form.getLabel());
			if (!label.equals(form.getLabel())) {
				log(logger, "表单“" + form.getLabel() + "”已存在，导入为“" + label + "”", 1);
			}
			progress.setStatus("创建表单“" + label + "”...");
			log(logger, "创建表单“" + label + "”", 0);
			form.setContent(replaceIds(form.getContent(), mapping));
			form.setLabel(label);
			form.setId(null);
			form.setTableId(null);
			form.setSpaceId(spaceId);
			form.setCreatorname(user);
			form.setCreatornum(userId);
			form.setUpdatorname(user);
			form.setUpdatornum(userId);
			form.setProductId(productId == null || productId.length() == 0 ? "0" : productId);
			form.setKeepRefConstraint(false);
			form.setLock(0);
			form.setContent(form.getCurrentContent());
			Form nform = (Form) form.getContext().create(form);
			if (nform == null) {
				nform = form;
			}
			form.getContext().commit();
			nform.setOldFormId(oldId);
			mapping.put(oldId, nform.getId());
			forms.put(oldId, nform);
			progress.increaseSuccess();
		}
		// 循环依赖的表单：把仍然留在定义中的旧ID换成新ID
		for (String oldId : order) {
			Form form = forms.get(oldId);
			String content = form.getContent();
			String replaced = replaceIds(content, mapping);
			if (content != null && !content.equals(replaced)) {
				form.setContent(replaced);
				form.getContext().partialUpdate(form, "content");
				form.getContext().commit();
				LatestForm.remove(form.getId());
			}
		}
		for (Form form : forms.values()) {
			created.add(form);
		}
		// 网站
		for (Element entry : websiteEntries(doc)) {
			Website w = createWebsite(entry, spaceId, user, userId);
			if (w != null) {
				progress.setStatus("创建网站“" + w.getLabel() + "”...");
				log(logger, "创建网站“" + w.getLabel() + "”", 0);
				websites.add(w);
			}
		}
		// 应用：导航树中的旧表单ID换成新表单ID
		for (Element entry : entries(doc, "app")) {
			App app = createApp(entry, spaceId, user, userId, mapping, productId);
			progress.setStatus("创建应用“" + app.getLabel() + "”...");
			log(logger, "创建应用“" + app.getLabel() + "”", 0);
		}
	}

	private static void sort(String oldId, Map<String, Form> forms, List<String> order, Set<String> visiting) {
		if (order.contains(oldId) || !visiting.add(oldId)) {
			return;
		}
		Form form = forms.get(oldId);
		for (String dep : dependencies(form)) {
			if (forms.containsKey(dep)) {
				sort(dep, forms, order, visiting);
			}
		}
		if (!order.contains(oldId)) {
			order.add(oldId);
		}
	}

	/**
	 * 定义中引用的其他表单（引用字段、嵌入字段、多对多）
	 */
	static List<String> dependencies(Form form) {
		List<String> ids = new ArrayList<String>();
		try {
			NodeList nl = form.getDocument().getElementsByTagName("field");
			for (int i = 0; i < nl.getLength(); i++) {
				String sformId = ((Element) nl.item(i)).getAttribute("sourceFormId");
				if (sformId != null && sformId.length() > 0 && !ids.contains(sformId)) {
					ids.add(sformId);
				}
			}
		} catch (Exception ex) {
		}
		return ids;
	}

	/**
	 * 把定义中的旧表单ID换成新表单ID（按属性值整体替换）
	 */
	static String replaceIds(String content, Map<String, String> mapping) {
		if (content == null) {
			return null;
		}
		String result = content;
		for (Map.Entry<String, String> e : mapping.entrySet()) {
			if (e.getKey() == null || e.getKey().startsWith("#") || e.getKey().equals(e.getValue())) {
				continue;
			}
			result = result.replace("\"" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
			result = result.replace("'" + e.getKey() + "'", "'" + e.getValue() + "'");
			result = result.replace(">" + e.getKey() + "<", ">" + e.getValue() + "<");
		}
		return result;
	}

	static Document parse(String xml) {
		try {
			String s = xml.trim();
			if (s.startsWith("\uFEFF")) {
				s = s.substring(1);
			}
			if (!s.startsWith("<")) {
				// "5.7.4.0002VER<feed>..." 形式
				int index = s.indexOf('<');
				if (index < 0) {
					throw new ItemException("表单列表格式错误");
				}
				s = s.substring(index);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(s)));
		} catch (ItemException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ItemException("表单列表格式错误", ex);
		}
	}

	/**
	 * 表单的entry（content下是form）
	 */
	static List<Element> formEntries(Document doc) {
		return entries(doc, "form");
	}

	static List<Element> websiteEntries(Document doc) {
		return entries(doc, "website");
	}

	private static List<Element> entries(Document doc, String contentElement) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = doc.getElementsByTagName("entry");
		for (int i = 0; i < nl.getLength(); i++) {
			Element entry = (Element) nl.item(i);
			// 只取最外层的entry
			boolean nested = false;
			for (Node p = entry.getParentNode(); p != null; p = p.getParentNode()) {
				if ("entry".equals(p.getNodeName())) {
					nested = true;
					break;
				}
			}
			if (nested) {
				continue;
			}
			Element content = child(entry, "content");
			if (content != null && child(content, contentElement) != null) {
				list.add(entry);
			}
		}
		return list;
	}

	static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	static String childText(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	static String toXml(Node node) {
		try {
			return XmlSerializer.serialize(node, true);
		} catch (Exception ex) {
			throw new ItemException("表单定义格式错误", ex);
		}
	}

	/**
	 * 由entry得到表单定义（旧ID记在oldFormId中）
	 */
	static Form toForm(Element entry) {
		String entryXml = toXml(entry);
		Form form = null;
		try {
			form = (Form) new Form().getContext().deserialize(entryXml);
		} catch (Exception ex) {
			form = null;
		}
		Element content = child(entry, "content");
		Element formElement = child(content, "form");
		if (form == null) {
			form = new Form();
		}
		if (form.getContent() == null || form.getContent().indexOf("<form") < 0) {
			form.setContent(toXml(content));
		}
		String oldId = childText(entry, "id");
		if (oldId == null || oldId.length() == 0) {
			oldId = form.getId();
		}
		form.setOldFormId(oldId);
		String label = form.getLabel();
		if (label == null || label.trim().length() == 0) {
			label = formElement.getAttribute("label");
		}
		if (label == null || label.trim().length() == 0) {
			label = childText(entry, "title");
		}
		if (label == null || label.trim().length() == 0) {
			label = childText(entry, "label");
		}
		form.setLabel(label == null ? "" : label.trim());
		if (form.getDesc() == null) {
			String desc = childText(entry, "desc");
			if (desc == null) {
				desc = childText(formElement, "desc");
			}
			form.setDesc(desc == null ? "" : desc);
		}
		if (form.getVersion() == null) {
			form.setVersion(1);
		}
		return form;
	}

	/**
	 * 空间中不重复的表单名称
	 */
	public static String uniqueLabel(String spaceId, String label) {
		String base = label == null || label.trim().length() == 0 ? "表单" : label.trim();
		String result = base;
		int counter = 1;
		while (labelExists(spaceId, result)) {
			result = base + counter++;
		}
		return result;
	}

	static boolean labelExists(String spaceId, String label) {
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(
					"SELECT COUNT(*) FROM form WHERE col_workspaceid=? AND col_label=?");
			ps.setString(1, spaceId);
			ps.setString(2, label);
			ResultSet rs = ps.executeQuery();
			int count = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			ps.close();
			return count > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	static Website createWebsite(Element entry, String spaceId, String user, String userId) {
		Website w = null;
		try {
			w = (Website) new Website().getContext().deserialize(toXml(entry));
		} catch (Exception ex) {
			w = null;
		}
		Element website = child(child(entry, "content"), "website");
		if (w == null) {
			w = new Website();
		}
		if (w.getLabel() == null || w.getLabel().length() == 0) {
			w.setLabel(childText(website, "label") == null ? childText(entry, "title") : childText(website, "label"));
		}
		if (w.getDesc() == null) {
			w.setDesc(childText(website, "desc"));
		}
		if (w.getHomePage() == null) {
			w.setHomePage(childText(website, "homePage"));
		}
		if (w.getEncoding() == null) {
			w.setEncoding(childText(website, "encoding"));
		}
		if (w.getShortcut() == null) {
			w.setShortcut(childText(website, "shortcut"));
		}
		w.setId(null);
		w.setSpaceId(spaceId);
		w.setDefaulte(0);
		w.setAclLevel(0);
		w.setPublick(0);
		w.setCreatorname(user);
		w.setCreatornum(userId);
		w.setUpdatorname(user);
		w.setUpdatornum(userId);
		Website nw = (Website) w.getContext().create(w);
		w.getContext().commit();
		return nw == null ? w : nw;
	}

	static App createApp(Element entry, String spaceId, String user, String userId, Map<String, String> mapping,
			String productId) {
		App app = (App) new App().getContext().deserialize(toXml(entry));
		app.setId(null);
		app.setClassId(null);
		app.setSpaceId(spaceId);
		app.setContent(replaceIds(app.getContent(), mapping));
		if (mapping.containsKey(app.getDefaultFormId())) {
			app.setDefaultFormId(mapping.get(app.getDefaultFormId()));
		}
		app.setDefaulte(0);
		app.setProductId(productId == null || productId.length() == 0 ? "0" : productId);
		app.setCreatorname(user);
		app.setCreatornum(userId);
		app.setUpdatorname(user);
		app.setUpdatornum(userId);
		App created = (App) app.getContext().create(app);
		app.getContext().commit();
		return created == null ? app : created;
	}

	static void log(Logger logger, String info, int type) {
		if (logger != null) {
			logger.log(info, type);
		}
	}

	private static void fail(Progress progress, Logger logger, Exception ex) {
		String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
		progress.setCorrupted(true);
		progress.setStatus("导入表单时出现异常：" + message);
		log(logger, "导入表单时出现异常：" + message, 2);
	}
}
