package com.ixsatec.platform.database.upgrade;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.util.XmlSerializer;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 升级到5.7.4的报表定义：报表按组执行，定时设置在组上。
 * 每个没有组的报表放入一个同名的新组，报表自己的定时设置移到该组。
 */
public class ReportUpgrader {

	public static void upgrade() {
		try {
			List<String> formIds = new ArrayList<String>();
			Statement st = TransactionContext.getConnection().createStatement();
			ResultSet rs = st.executeQuery("SELECT id FROM form");
			while (rs.next())
				formIds.add(rs.getString(1));
			st.close();
			for (String formId : formIds) {
				Form form = Form.load(formId);
				if (form != null && upgrade(form.getDocument())) {
					form.setContent(XmlSerializer.serialize(form.selectSingleNode("/entry/content"), true));
					form.getContext().beginTransaction();
					form.getContext().update(form);
					form.getContext().commit();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			TransactionContext.close();
		}
	}

	/**
	 * 升级一个表单定义中的报表，返回是否有改动
	 */
	static boolean upgrade(Document doc) {
		NodeList reports = doc.getElementsByTagName("report");
		boolean changed = false;
		for (int i = 0; i < reports.getLength(); i++) {
			Element report = (Element) reports.item(i);
			if (report.getAttribute("groupId").length() > 0)
				continue;
			Element parent = (Element) report.getParentNode();
			Element groups = firstChild(parent, "groups");
			if (groups == null) {
				groups = doc.createElement("groups");
				parent.insertBefore(groups, parent.getFirstChild());
			}
			Element group = doc.createElement("group");
			String groupId = UUID.randomUUID().toString();
			group.setAttribute("id", groupId);
			group.setAttribute("label", report.getAttribute("label"));
			Element timeTrigger = firstChild(report, "timeTrigger");
			if (timeTrigger != null)
				group.appendChild(timeTrigger);
			groups.appendChild(group);
			report.setAttribute("groupId", groupId);
			changed = true;
		}
		return changed;
	}

	private static Element firstChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}
}
