package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.trigger.context.AssignmentFormulas;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.Filter;
import com.ixsatec.platform.ext.form.trigger.context.FilterFormulas;
import com.ixsatec.platform.ext.form.trigger.context.FormRef;
import com.ixsatec.platform.ext.form.trigger.context.FormSource;
import com.ixsatec.platform.ext.form.trigger.context.FormTarget;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook.Formula;
import com.ixsatec.platform.ext.form.trigger.context.MessageFormulas;
import com.ixsatec.platform.ext.form.trigger.context.StepFormulas;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.ext.form.trigger.context.XmlNodes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 报表公式的计算器：报表公式把数据源表单的数据汇总到本表单（目标）。
 * 名字：本表单当前记录用字段标题（也可写 目标.字段标题），数据源记录用 源.字段标题，变量用 变量.变量名。
 * 主条件、主消息每次执行计算一次，条件、消息对每条目标记录计算。
 */
public class ReportFormulaEval {

	private FormRef formRef;

	private String label;

	private FormulaBook book;

	private FormSource source;

	private Formula mainCondition;

	private Formula condition;

	private FilterFormulas sourceFilter;

	private FilterFormulas updateFilter;

	private AssignmentFormulas assignments;

	private MessageFormulas mainMessage;

	private MessageFormulas message;

	private StepFormulas steps;

	private EvalError mainConditionEvalError;

	private EvalError conditionEvalError;

	private Map<String, EvalError> sourceFilterEvalErrors = new LinkedHashMap<String, EvalError>();

	private Map<String, EvalError> updateFilterEvalErrors = new LinkedHashMap<String, EvalError>();

	private Map<String, EvalError> targetEvalErrors = new LinkedHashMap<String, EvalError>();

	public ReportFormulaEval(Form form, Node reportNode, FormSource source, FormTarget target) {
		this.formRef = new FormRef(form);
		this.label = XmlNodes.attr(reportNode, "label");
		this.source = source;
		book = new FormulaBook(FormulaBook.sheetName(form.getTableId(), label));
		ValueConverter.defineNames(book, "", form);
		ValueConverter.defineNames(book, ValueConverter.TARGET, form);
		if (source != null) {
			ValueConverter.defineNames(book, ValueConverter.SOURCE, source.getForm());
		}
		steps = new StepFormulas(book, XmlNodes.child(reportNode, "steps"), form.getSpaceId());
		steps.compile();
		mainCondition = book.compile(XmlNodes.childText(XmlNodes.child(reportNode, "mainCondition"), "formula"));
		condition = book.compile(XmlNodes.childText(XmlNodes.child(reportNode, "condition"), "formula"));
		sourceFilter = new FilterFormulas(book, source == null ? null : source.getFilter(), source == null ? null : source.getForm());
		updateFilter = new FilterFormulas(book, target == null ? null : target.getFilter(), form);
		assignments = new AssignmentFormulas(book, form, XmlNodes.children(XmlNodes.child(reportNode, "target"), "assignment"));
		mainMessage = new MessageFormulas(book, XmlNodes.child(reportNode, "mainMessage"));
		message = new MessageFormulas(book, XmlNodes.child(reportNode, "message"));
		reset();
	}

	public Form getForm() {
		return formRef.get();
	}

	public String getLabel() {
		return label;
	}

	public MessageFormulas getMainMessageFormulas() {
		return mainMessage;
	}

	public MessageFormulas getMessageFormulas() {
		return message;
	}

	public void computeEnterVarValue(ExecutionContext ec) {
		steps.compute("enter");
	}

	public void computeLeaveVarValue(ExecutionContext ec) {
		steps.compute("leave");
	}

	public void computeBeforeOpVarValue(ExecutionContext ec) {
		steps.compute("beforeop");
	}

	public void computeAfterOpVarValue(ExecutionContext ec) {
		steps.compute("afterop");
	}

	/**
	 * 数据源的一行（按别名取值）
	 */
	public void setSourceData(Map<String, Object> sdata, Form sourceForm) {
		if (source == null) {
			return;
		}
		ValueConverter.bindData(book, ValueConverter.SOURCE, sourceForm == null ? source.getForm() : sourceForm, source.byFieldName(sdata));
	}

	public void setCurrentRecord(Record r) {
		ValueConverter.bindRecord(book, "", getForm(), r);
	}

	public void setTargetRecord(Record r) {
		ValueConverter.bindRecord(book, ValueConverter.TARGET, getForm(), r);
	}

	public boolean fieldIsAssigned(String fieldName) {
		return assignments.contains(fieldName);
	}

	private void prepare() {
		steps.bindVariables();
		book.refresh();
	}

	public Map<String, Object> getAssignmentData() {
		prepare();
		return assignments.evaluate(targetEvalErrors);
	}

	public Map<String, EvalError> getTargetEvalErrors() {
		return targetEvalErrors;
	}

	public List<Object> getSourceFilterData() {
		prepare();
		return sourceFilter.evaluate(sourceFilterEvalErrors);
	}

	public Map<String, EvalError> getSourceFilterEvalErrors() {
		return sourceFilterEvalErrors;
	}

	public List<Object> getUpdateFilterData() {
		prepare();
		return updateFilter.evaluate(updateFilterEvalErrors);
	}

	public Map<String, EvalError> getUpdateFilterEvalErrors() {
		return updateFilterEvalErrors;
	}

	/**
	 * 主条件（每次执行判断一次），没有条件时为真
	 */
	public boolean getMainConditionData() {
		prepare();
		EvalError[] err = new EvalError[1];
		Object val = book.evaluate(mainCondition, err);
		mainConditionEvalError = err[0];
		return err[0] == null && (mainCondition.isEmpty() || Filter.truth(val));
	}

	public EvalError getMainConditionEvalError() {
		return mainConditionEvalError;
	}

	/**
	 * 条件（每条目标记录判断一次），没有条件时为真
	 */
	public boolean getConditionData() {
		prepare();
		EvalError[] err = new EvalError[1];
		Object val = book.evaluate(condition, err);
		conditionEvalError = err[0];
		return err[0] == null && (condition.isEmpty() || Filter.truth(val));
	}

	public EvalError getConditionEvalError() {
		return conditionEvalError;
	}

	public String getMessageReceiversMain() {
		prepare();
		return mainMessage.getReceivers();
	}

	public EvalError getMessageToEvalErrorMain() {
		return mainMessage.getToEvalError();
	}

	public String getMessageReceivers() {
		prepare();
		return message.getReceivers();
	}

	public EvalError getMessageToEvalError() {
		return message.getToEvalError();
	}

	public String getMessageContentMain() {
		prepare();
		return mainMessage.getContent();
	}

	public EvalError getMessageContentEvalErrorMain() {
		return mainMessage.getContentEvalError();
	}

	public String getMessageContent() {
		prepare();
		return message.getContent();
	}

	public EvalError getMessageContentEvalError() {
		return message.getContentEvalError();
	}

	public String getMessageSubjectMain() {
		prepare();
		return mainMessage.getSubject();
	}

	public EvalError getMessageSubjectEvalErrorMain() {
		return mainMessage.getSubjectEvalError();
	}

	public String getMessageSubject() {
		prepare();
		return message.getSubject();
	}

	public EvalError getMessageSubjectEvalError() {
		return message.getSubjectEvalError();
	}

	public Object getMessageFireTimeMain() {
		prepare();
		return mainMessage.getFireTime();
	}

	public EvalError getMessageWhenEvalErrorMain() {
		return mainMessage.getWhenEvalError();
	}

	public Object getMessageFireTime() {
		prepare();
		return message.getFireTime();
	}

	public EvalError getMessageWhenEvalError() {
		return message.getWhenEvalError();
	}

	/**
	 * 清除上一次执行留下的值
	 */
	public void reset() {
		for (String name : book.getNames()) {
			if (!name.startsWith(ValueConverter.VARIABLE)) {
				book.setValue(name, null);
			}
		}
		mainConditionEvalError = mainCondition.getParseError() == null ? null : mainCondition.getParseError();
		conditionEvalError = condition.getParseError() == null ? null : condition.getParseError();
		sourceFilterEvalErrors.clear();
		sourceFilterEvalErrors.putAll(sourceFilter.getParseErrors());
		updateFilterEvalErrors.clear();
		updateFilterEvalErrors.putAll(updateFilter.getParseErrors());
		targetEvalErrors.clear();
		targetEvalErrors.putAll(assignments.getParseErrors());
	}
}
