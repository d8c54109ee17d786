package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.report.ReporterBuilder;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * 公式组的调用（表 triggergroupref：formid、groupid 被调用的组，triggerformid、triggerlabel 调用它的公式）。
 * 表单保存时由 persist 重建该表单的公式的调用；删除公式组之前用 groupReferenceInfo、formReferenceInfo 提示；
 * checkCircular 检查循环调用
 */
public class GroupReferencePersister {

	public static void persist(Form form) {
		try {
			Connection con = TransactionContext.getConnection();
			FieldReferencePersister.delete(con, "DELETE FROM triggergroupref WHERE triggerformid=?", form.getId());
			PreparedStatement ps = con.prepareStatement("INSERT INTO triggergroupref (formid, groupid, triggerformid, triggerlabel) VALUES (?,?,?,?)");
			List<Node> nodes = new ArrayList<Node>(TriggerBuilder.triggerNodes(form));
			nodes.addAll(ReporterBuilder.reportNodes(form));
			for (Node n : nodes) {
				Set<String> done = new HashSet<String>();
				for (String[] invoke : invokes(form, n)) {
					if (done.add(invoke[0] + "|" + invoke[1])) {
						ps.setString(1, invoke[0]);
						ps.setString(2, invoke[1]);
						ps.setString(3, form.getId());
						ps.setString(4, XmlNodes.attr(n, "label"));
						ps.executeUpdate();
					}
				}
			}
			ps.close();
		} catch (Exception ex) {
			throw new RuntimeException("保存公式组的调用时出现异常", ex);
		}
	}

	public static void remove(String formId) {
		try {
			FieldReferencePersister.delete(TransactionContext.getConnection(), "DELETE FROM triggergroupref WHERE triggerformid=?", formId);
		} catch (Exception ex) {
			throw new RuntimeException("删除公式组的调用时出现异常", ex);
		}
	}

	/**
	 * 调用该组的公式，没有时为空串
	 */
	public static String groupReferenceInfo(String formId, String groupId) {
		return FieldReferencePersister.info("SELECT DISTINCT triggerformid, triggerlabel FROM triggergroupref WHERE formid=? AND groupid=?", formId, groupId, "调用了该组公式");
	}

	/**
	 * 其他表单中调用本表单公式组的公式，没有时为空串
	 */
	public static String formReferenceInfo(String formId) {
		return FieldReferencePersister.info("SELECT DISTINCT triggerformid, triggerlabel FROM triggergroupref WHERE formid=? AND triggerformid<>?", formId, formId, "调用了该表单的公式组");
	}

	/**
	 * 当前组 (formId, groupId) 要调用 (triggerFormId, triggerGroupId) 时，从后者出发沿调用关系查找，
	 * 把经过的调用按 "被调用表单|被调用组|调用表单|调用组" 放入 out；其中被调用的是当前组时就出现了循环
	 */
	public static void checkCircular(String formId, String groupId, String triggerFormId, String triggerGroupId, List<String> out) {
		if (formId.equals(triggerFormId) && groupId.equals(triggerGroupId)) {
			out.add(formId + "|" + groupId + "|" + formId + "|" + groupId);
			return;
		}
		visit(triggerFormId, triggerGroupId, new HashSet<String>(), out);
	}

	private static void visit(String formId, String groupId, Set<String> visited, List<String> out) {
		if (!visited.add(formId + "|" + groupId)) {
			return;
		}
		Form form;
		try {
			form = Form.load(formId);
		} catch (Exception ex) {
			return;
		}
		if (form == null || form.getId() == null) {
			return;
		}
		List<String[]> called = new ArrayList<String[]>();
		for (Node tn : TriggerBuilder.triggerNodes(form)) {
			if (groupId.equals(TriggerBuilder.groupId(tn))) {
				called.addAll(invokes(form, tn));
			}
		}
		for (Node rn : ReporterBuilder.reportNodes(form)) {
			if (groupId.equals(XmlNodes.attr(rn, "groupId"))) {
				called.addAll(invokes(form, rn));
			}
		}
		for (String[] c : called) {
			String edge = c[0] + "|" + c[1] + "|" + formId + "|" + groupId;
			if (!out.contains(edge)) {
				out.add(edge);
			}
			visit(c[0], c[1], visited, out);
		}
	}

	/**
	 * 公式步骤中调用的组：{表单id, 组id}
	 */
	static List<String[]> invokes(Form form, Node n) {
		List<String[]> list = new ArrayList<String[]>();
		for (Node step : XmlNodes.children(XmlNodes.child(n, "steps"), "step")) {
			for (Node invoke : XmlNodes.children(step, "invoke")) {
				String groupId = XmlNodes.attr(invoke, "groupId").trim();
				if (groupId.length() == 0) {
					continue;
				}
				String fid = XmlNodes.attr(invoke, "formId").trim();
				list.add(new String[] { fid.length() == 0 ? form.getId() : fid, groupId });
			}
		}
		return list;
	}
}
