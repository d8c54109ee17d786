package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionFormulaEval;
import com.ixsatec.platform.ext.form.trigger.context.Filter;
import com.ixsatec.platform.ext.form.trigger.context.FormSource;
import com.ixsatec.platform.ext.form.trigger.context.FormTarget;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.ext.form.trigger.exec.ExecutionCondition;
import com.ixsatec.platform.ext.form.trigger.exec.ValueAssignment;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 由表单定义构造回写公式。定义的格式（/entry/content/form/triggers/trigger）：
 * 
 * <pre>
 * &lt;trigger label="加库存" on="create|update|delete|view|hand|time" type="after|before|open" groupId="c0" enable="true"
 *          action="create|update|delete|pickup|openup" recalculate="true"&gt;
 *     &lt;condition enable="true" stop="false"&gt;                       执行条件；stop="true" 时条件不成立则拒绝保存并提示 message
 *         &lt;formula&gt;数量&amp;gt;0&lt;/formula&gt;&lt;message&gt;"数量必须大于0"&lt;/message&gt;
 *         &lt;source formId="..."&gt;&lt;filter&gt;...&lt;/filter&gt;&lt;/source&gt;       可选：条件.字段标题、条件.记录数
 *     &lt;/condition&gt;
 *     &lt;source formId="..." enable="true" execType="all|first"&gt;...&lt;/source&gt;   数据源，见 FormSource
 *     &lt;target formId="..." execType="all|first" insertNotExist="false"&gt;   目标表单，缺省为本表单
 *         &lt;filter&gt;...&lt;/filter&gt;
 *         &lt;assignment fieldName="quantity"&gt;目标.库存+数量&lt;/assignment&gt;
 *     &lt;/target&gt;
 *     &lt;context&gt;&lt;assignment fieldName="price"&gt;源.单价&lt;/assignment&gt;&lt;/context&gt;   前置处理（pickup、openup）对当前记录的赋值
 *     &lt;steps&gt;...&lt;/steps&gt;                                         见 StepFormulas，invoke 调用手动(h)、定时(t)或报表(r)公式组
 *     &lt;message enable="true"&gt;...&lt;/message&gt;                       执行一次发一次的消息，见 MessageFormulas
 *     &lt;innerMessage enable="true"&gt;...&lt;/innerMessage&gt;             数据源每条记录发一次的消息
 * &lt;/trigger&gt;
 * </pre>
 * action 缺省：type="before" 为 pickup，type="open" 为 openup，其余为 update。
 */
public class TriggerBuilder {

	public static Trigger build(Form form, String groupId, String triggerLabel) {
		Node tn = findTriggerNode(form, groupId, triggerLabel);
		if (tn == null) {
			throw new PersistenceException("回写公式“" + triggerLabel + "”不存在");
		}
		Trigger t = new Trigger();
		t.setLabel(triggerLabel);
		t.setFormId(form.getId());
		t.getInvokes().put("enter", new ArrayList<InvokeFormula>());
		t.getInvokes().put("leave", new ArrayList<InvokeFormula>());
		t.getInvokes().put("beforeop", new ArrayList<InvokeFormula>());
		t.getInvokes().put("afterop", new ArrayList<InvokeFormula>());
		String actionType = actionType(tn);
		t.setActionType(actionType);
		t.setPickup("pickup".equals(actionType));
		t.setOpenup("openup".equals(actionType));
		t.setEnable(XmlNodes.isTrue(tn, "enable", true));
		t.setRecalculate(XmlNodes.isTrue(tn, "recalculate", true));
		Node sourceNode = XmlNodes.child(tn, "source");
		Node targetNode = XmlNodes.child(tn, "target");
		Node conditionNode = XmlNodes.child(tn, "condition");
		String execType = XmlNodes.attr(sourceNode, "execType");
		t.setExecType(execType.length() == 0 ? XmlNodes.attr(tn, "execType") : execType);
		t.setTargetExecType(XmlNodes.attr(targetNode, "execType"));
		t.setInsertNotExist(XmlNodes.isTrue(targetNode, "insertNotExist", XmlNodes.isTrue(tn, "insertNotExist", false)));
		FormSource source = null;
		String sourceFormId = XmlNodes.attr(sourceNode, "formId").trim();
		if (sourceNode != null && sourceFormId.length() > 0 && XmlNodes.isTrue(sourceNode, "enable", true)) {
			source = FormSource.build(loadForm(form, sourceFormId), sourceNode);
			t.setSource(source);
			t.setSourceUsed(true);
		}
		FormTarget target = null;
		if (!t.isPickup() && !t.isOpenup()) {
			String targetFormId = XmlNodes.attr(targetNode, "formId").trim();
			Form tform = targetFormId.length() == 0 ? form : loadForm(form, targetFormId);
			target = buildTarget(tform, targetNode);
			t.setTarget(target);
			if (!"delete".equals(actionType)) {
				t.setVassign(new ValueAssignment(tform));
			}
		}
		FormSource conditionSource = null;
		Node csNode = XmlNodes.child(conditionNode, "source");
		String csFormId = XmlNodes.attr(csNode, "formId").trim();
		if (csNode != null && csFormId.length() > 0) {
			conditionSource = FormSource.build(loadForm(form, csFormId), csNode);
		}
		ExecutionFormulaEval eval = null;
		try {
			eval = new ExecutionFormulaEval(form, tn, actionType, source, target, conditionSource);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
		t.setEfeval(eval);
		if (conditionNode != null && XmlNodes.isTrue(conditionNode, "enable", true) && XmlNodes.childText(conditionNode, "formula").length() > 0) {
			t.setConditionUsed(true);
			t.setExecCondition(new ExecutionCondition(XmlNodes.isTrue(conditionNode, "stop", false)));
		}
		t.setInnerConditionUsed(sourceNode != null && XmlNodes.childText(sourceNode, "condition").length() > 0);
		if (XmlNodes.child(tn, "message") != null) {
			t.setSender(new MessageSender());
		}
		if (XmlNodes.child(tn, "innerMessage") != null) {
			t.setIsender(new InnerMessageSender());
		}
		addInvokes(form, XmlNodes.child(tn, "steps"), t.getInvokes());
		return t;
	}

	/**
	 * 目标：SELECT 目标表.ID FROM 目标表 WHERE 过滤条件
	 */
	public static FormTarget buildTarget(Form tform, Node targetNode) {
		FormTarget target = new FormTarget();
		Filter filter = Filter.parse(XmlNodes.child(targetNode, "filter"), tform);
		StringBuffer sql = new StringBuffer("SELECT " + tform.getTableName() + ".ID FROM " + tform.getTableName());
		if (filter.getWhere().length() > 0) {
			sql.append(" WHERE ").append(filter.getWhere());
		}
		if (filter.getOrderBy().length() > 0) {
			sql.append(" ORDER BY ").append(filter.getOrderBy());
		} else {
			sql.append(" ORDER BY ").append(tform.getTableName()).append(".ID");
		}
		target.setSelectSql(sql.toString());
		target.setFilter(filter);
		target.setOrderBy(filter.getOrderBy());
		target.setForm(tform);
		return target;
	}

	/**
	 * 步骤中的调用：&lt;invoke formId="..." groupId="h1"/&gt;，formId 缺省为本表单
	 */
	public static void addInvokes(Form form, Node stepsNode, Map<String, List<InvokeFormula>> invokes) {
		for (Node step : XmlNodes.children(stepsNode, "step")) {
			String name = XmlNodes.attr(step, "name").trim();
			List<InvokeFormula> list = invokes.get(name);
			if (list == null) {
				continue;
			}
			for (Node invoke : XmlNodes.children(step, "invoke")) {
				String groupId = XmlNodes.attr(invoke, "groupId").trim();
				if (groupId.length() == 0) {
					continue;
				}
				String formId = XmlNodes.attr(invoke, "formId").trim();
				list.add(new InvokeFormula(formId.length() == 0 ? form.getId() : formId, groupId));
			}
		}
	}

	static Form loadForm(Form form, String formId) {
		if (formId.equals(form.getId())) {
			return form;
		}
		Form f = Form.load(formId);
		if (f == null || f.getId() == null) {
			throw new PersistenceException("表单“" + formId + "”不存在");
		}
		return f;
	}

	public static String actionType(Node tn) {
		String action = XmlNodes.attr(tn, "action").trim();
		if (action.length() > 0) {
			return action;
		}
		String type = XmlNodes.attr(tn, "type");
		if ("before".equals(type)) {
			return "pickup";
		}
		if ("open".equals(type)) {
			return "openup";
		}
		return "update";
	}

	/**
	 * 回写公式所在的组：groupId 属性，缺省为 on 的第一个字母加 0
	 */
	public static String groupId(Node tn) {
		String groupId = XmlNodes.attr(tn, "groupId").trim();
		if (groupId.length() > 0) {
			return groupId;
		}
		String on = XmlNodes.attr(tn, "on");
		return on.length() == 0 ? "" : on.charAt(0) + "0";
	}

	/**
	 * 按组和名字找 trigger 元素；groupId 为 null 时只按名字找
	 */
	public static Node findTriggerNode(Form form, String groupId, String label) {
		List<Node> nodes = triggerNodes(form);
		Node byLabel = null;
		for (Node n : nodes) {
			if (!XmlNodes.attr(n, "label").equals(label)) {
				continue;
			}
			if (groupId == null || groupId.equals(groupId(n))) {
				return n;
			}
			if (byLabel == null) {
				byLabel = n;
			}
		}
		return byLabel;
	}

	public static List<Node> triggerNodes(Form form) {
		List<Node> list = new ArrayList<Node>();
		try {
			NodeList nl = form.evaluateXpath("/entry/content/form/triggers/trigger").nodelist();
			for (int i = 0; nl != null && i < nl.getLength(); i++) {
				list.add(nl.item(i));
			}
		} catch (Exception ex) {
		}
		return list;
	}
}
