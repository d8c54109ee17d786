package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.context.FormSource;
import com.ixsatec.platform.ext.form.trigger.context.FormTarget;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;
import com.ixsatec.platform.ext.form.trigger.process.InvokeFormula;
import com.ixsatec.platform.ext.form.trigger.process.TriggerBuilder;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 由表单定义构造报表公式。定义的格式（/entry/content/form/reports）：
 * 
 * <pre>
 * &lt;reports&gt;
 *     &lt;groups&gt;&lt;group id="r1" label="月报"&gt;&lt;timeTrigger enable="true" cronString="..." startTime="" endTime=""/&gt;&lt;/group&gt;&lt;/groups&gt;
 *     &lt;report label="月合计" groupId="r1" enable="true" action="create|update|delete|truncate|ajustserial"&gt;
 *         &lt;mainCondition&gt;&lt;formula/&gt;&lt;/mainCondition&gt;            每次执行判断一次
 *         &lt;condition&gt;&lt;formula/&gt;&lt;/condition&gt;                    每条目标记录判断一次
 *         &lt;source formId="..." execType="all|first"&gt;...&lt;/source&gt;     数据源，见 FormSource（可用汇总函数）
 *         &lt;target execType="all|first"&gt;                         目标为本表单
 *             &lt;filter&gt;...&lt;/filter&gt;&lt;assignment fieldName="total"&gt;源.金额&lt;/assignment&gt;
 *         &lt;/target&gt;
 *         &lt;steps&gt;...&lt;/steps&gt;&lt;mainMessage&gt;...&lt;/mainMessage&gt;&lt;message&gt;...&lt;/message&gt;
 *     &lt;/report&gt;
 * &lt;/reports&gt;
 * </pre>
 * create：数据源每行新建一条记录；update：目标记录逐条用数据源（第一行）赋值；delete、truncate：删除目标记录、清空；
 * ajustserial：重排文本流水号。
 */
public class ReporterBuilder {

	public static Reporter build(Form form, String groupId, String reportLabel) {
		Node rn = findReportNode(form, groupId, reportLabel);
		if (rn == null) {
			throw new PersistenceException("报表公式“" + reportLabel + "”不存在");
		}
		String gid = XmlNodes.attr(rn, "groupId");
		Reporter r = new Reporter();
		r.setLabel(reportLabel);
		r.setFormId(form.getId());
		r.getInvokes().put("enter", new ArrayList<InvokeFormula>());
		r.getInvokes().put("leave", new ArrayList<InvokeFormula>());
		r.getInvokes().put("beforeop", new ArrayList<InvokeFormula>());
		r.getInvokes().put("afterop", new ArrayList<InvokeFormula>());
		String action = XmlNodes.attr(rn, "action").trim();
		r.setActionType(action.length() == 0 ? "create" : action);
		r.setEnable(XmlNodes.isTrue(rn, "enable", true));
		Node sourceNode = XmlNodes.child(rn, "source");
		Node targetNode = XmlNodes.child(rn, "target");
		String execType = XmlNodes.attr(sourceNode, "execType");
		r.setExecType(execType.length() == 0 ? XmlNodes.attr(rn, "execType") : execType);
		r.setTargetExecType(XmlNodes.attr(targetNode, "execType"));
		r.setEnableTimeTrigger(form.isEnableTimeTrigger(gid));
		r.setCronString(form.getCronString(gid));
		r.setStartTime(form.getReportStartTime(gid));
		r.setEndTime(form.getReportEndTime(gid));
		FormSource source = null;
		String sourceFormId = XmlNodes.attr(sourceNode, "formId").trim();
		if (sourceNode != null && sourceFormId.length() > 0 && XmlNodes.isTrue(sourceNode, "enable", true)) {
			Form sform = sourceFormId.equals(form.getId()) ? form : Form.load(sourceFormId);
			if (sform == null || sform.getId() == null) {
				throw new PersistenceException("数据源表单“" + sourceFormId + "”不存在");
			}
			source = FormSource.build(sform, sourceNode);
			r.setSource(source);
			r.setSourceUsed(true);
		}
		FormTarget target = TriggerBuilder.buildTarget(form, targetNode);
		r.setTarget(target);
		ReportFormulaEval rfeval = null;
		try {
			rfeval = new ReportFormulaEval(form, rn, source, target);
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			throw new PersistenceException("报表公式“" + reportLabel + "”无法建立：" + ex.getMessage());
		}
		r.setRfeval(rfeval);
		Node main = XmlNodes.child(rn, "mainCondition");
		r.setMainConditionUsed(main != null && XmlNodes.isTrue(main, "enable", true) && XmlNodes.childText(main, "formula").length() > 0);
		r.setMainExecCondition(new ExecutionCondition(true));
		Node cond = XmlNodes.child(rn, "condition");
		r.setConditionUsed(cond != null && XmlNodes.isTrue(cond, "enable", true) && XmlNodes.childText(cond, "formula").length() > 0);
		r.setExecCondition(new ExecutionCondition(false));
		r.setMainSender(new MessageSender(rfeval, true));
		r.setSender(new MessageSender(rfeval, false));
		TriggerBuilder.addInvokes(form, XmlNodes.child(rn, "steps"), r.getInvokes());
		return r;
	}

	/**
	 * 按组和名字找 report 元素；groupId 为 null 时只按名字找
	 */
	public static Node findReportNode(Form form, String groupId, String label) {
		Node byLabel = null;
		for (Node n : reportNodes(form)) {
			if (!XmlNodes.attr(n, "label").equals(label)) {
				continue;
			}
			if (groupId == null || groupId.equals(XmlNodes.attr(n, "groupId"))) {
				return n;
			}
			if (byLabel == null) {
				byLabel = n;
			}
		}
		return byLabel;
	}

	public static List<Node> reportNodes(Form form) {
		List<Node> list = new ArrayList<Node>();
		try {
			NodeList nl = form.evaluateXpath("/entry/content/form/reports/report").nodelist();
			for (int i = 0; nl != null && i < nl.getLength(); i++) {
				list.add(nl.item(i));
			}
		} catch (Exception ex) {
		}
		return list;
	}
}
