package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook.Formula;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * 回写公式的计算器：一个回写公式的全部公式（条件、条件提示、数据源过滤、逐条条件、目标过滤、赋值、
 * 前置处理赋值、消息、步骤变量）编译在同一个工作簿中，名字见 ValueConverter。
 */
public class ExecutionFormulaEval {

	private FormRef formRef;

	private String label;

	private String actionType;

	private FormulaBook book;

	private FormSource source;

	private FormTarget target;

	private FormSource conditionSource;

	private Formula condition;

	private Formula conditionMessage;

	private Formula innerCondition;

	private FilterFormulas sourceFilter;

	private FilterFormulas updateFilter;

	private FilterFormulas conditionSourceFilter;

	private AssignmentFormulas assignments;

	private AssignmentFormulas contextAssignments;

	private MessageFormulas message;

	private MessageFormulas innerMessage;

	private StepFormulas steps;

	private EvalError conditionEvalError;

	private EvalError conditionMessageError;

	private EvalError innerConditionEvalError;

	private Map<String, EvalError> sourceFilterEvalErrors = new LinkedHashMap<String, EvalError>();

	private Map<String, EvalError> updateFilterEvalErrors = new LinkedHashMap<String, EvalError>();

	private Map<String, EvalError> conditionSourceFilterEvalErrors = new LinkedHashMap<String, EvalError>();

	private Map<String, EvalError> targetEvalErrors = new LinkedHashMap<String, EvalError>();

	private Map<String, EvalError> contextEvalErrors = new LinkedHashMap<String, EvalError>();

	/**
	 * @param form 回写公式所在的表单
	 * @param triggerNode trigger 元素
	 * @param actionType create|update|delete|pickup|openup
	 * @param source 数据源（可为 null）
	 * @param target 目标（可为 null）
	 * @param conditionSource 条件数据源（可为 null）
	 */
	public ExecutionFormulaEval(Form form, Node triggerNode, String actionType, FormSource source, FormTarget target, FormSource conditionSource) {
		this.formRef = new FormRef(form);
		this.label = XmlNodes.attr(triggerNode, "label");
		this.actionType = actionType;
		this.source = source;
		this.target = target;
		this.conditionSource = conditionSource;
		book = new FormulaBook(FormulaBook.sheetName(form.getTableId(), label));
		ValueConverter.defineNames(book, "", form);
		ValueConverter.defineNames(book, ValueConverter.PRE, form);
		if (source != null) {
			ValueConverter.defineNames(book, ValueConverter.SOURCE, source.getForm());
		}
		if (target != null && target.getForm().getId() != null) {
			ValueConverter.defineNames(book, ValueConverter.TARGET, target.getForm());
		}
		if (conditionSource != null) {
			ValueConverter.defineNames(book, ValueConverter.CONDITION, conditionSource.getForm());
			book.defineName(ValueConverter.CONDITION + ValueConverter.COUNT);
		}
		steps = new StepFormulas(book, XmlNodes.child(triggerNode, "steps"), form.getSpaceId());
		steps.compile();
		initConditionFormula(triggerNode);
		Node sourceNode = XmlNodes.child(triggerNode, "source");
		innerCondition = book.compile(XmlNodes.childText(sourceNode, "condition"));
		sourceFilter = new FilterFormulas(book, source == null ? null : source.getFilter(), source == null ? null : source.getForm());
		updateFilter = new FilterFormulas(book, target == null ? null : target.getFilter(), target == null ? null : target.getForm());
		conditionSourceFilter = new FilterFormulas(book, conditionSource == null ? null : conditionSource.getFilter(), conditionSource == null ? null : conditionSource.getForm());
		Node targetNode = XmlNodes.child(triggerNode, "target");
		assignments = new AssignmentFormulas(book, target == null ? null : target.getForm(), XmlNodes.children(targetNode, "assignment"));
		contextAssignments = new AssignmentFormulas(book, form, XmlNodes.children(XmlNodes.child(triggerNode, "context"), "assignment"));
		message = new MessageFormulas(book, XmlNodes.child(triggerNode, "message"));
		innerMessage = new MessageFormulas(book, XmlNodes.child(triggerNode, "innerMessage"));
		sourceFilterEvalErrors.putAll(sourceFilter.getParseErrors());
		updateFilterEvalErrors.putAll(updateFilter.getParseErrors());
		conditionSourceFilterEvalErrors.putAll(conditionSourceFilter.getParseErrors());
		targetEvalErrors.putAll(assignments.getParseErrors());
		contextEvalErrors.putAll(contextAssignments.getParseErrors());
	}

	/**
	 * （重新）编译执行条件和条件提示：&lt;condition&gt;&lt;formula/&gt;&lt;message/&gt;&lt;/condition&gt;
	 */
	public void initConditionFormula(Node triggerNode) {
		Node conditionNode = XmlNodes.child(triggerNode, "condition");
		condition = book.compile(XmlNodes.childText(conditionNode, "formula"));
		conditionMessage = book.compile(XmlNodes.childText(conditionNode, "message"));
		conditionEvalError = condition.getParseError() == null ? null : condition.getParseError();
		conditionMessageError = conditionMessage.getParseError() == null ? null : conditionMessage.getParseError();
	}

	public Form getForm() {
		return formRef.get();
	}

	public String getLabel() {
		return label;
	}

	public boolean isPickup() {
		return "pickup".equals(actionType);
	}

	public boolean isOpenup() {
		return "openup".equals(actionType);
	}

	public FormulaBook getBook() {
		return book;
	}

	public boolean hasCondition() {
		return !condition.isEmpty();
	}

	public boolean hasInnerCondition() {
		return !innerCondition.isEmpty();
	}

	public MessageFormulas getMessageFormulas() {
		return message;
	}

	public MessageFormulas getInnerMessageFormulas() {
		return innerMessage;
	}

	public void setCurrentRecord(Record r) {
		ValueConverter.bindRecord(book, "", getForm(), r);
	}

	public void setPreRecord(Record r) {
		ValueConverter.bindRecord(book, ValueConverter.PRE, getForm(), r);
	}

	/**
	 * 数据源的一行（按别名取值）
	 */
	public void setSourceData(Map<String, Object> sdata) {
		if (source == null) {
			return;
		}
		ValueConverter.bindData(book, ValueConverter.SOURCE, source.getForm(), source.byFieldName(sdata));
	}

	public void setTargetRecord(Record r) {
		if (target == null || target.getForm().getId() == null) {
			return;
		}
		ValueConverter.bindRecord(book, ValueConverter.TARGET, target.getForm(), r);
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

	private void prepare() {
		steps.bindVariables();
		book.refresh();
	}

	/**
	 * 执行条件：有条件数据源时先查出符合条件的第一条记录和记录数
	 */
	public boolean getConditionData() {
		prepare();
		if (conditionSource != null) {
			List<Object> params = conditionSourceFilter.evaluate(conditionSourceFilterEvalErrors);
			Map<String, Object> first = null;
			int count = 0;
			if (conditionSourceFilterEvalErrors.isEmpty()) {
				try {
					SelectObject so = conditionSource.getSelectSql(params);
					PreparedStatement ps = TransactionContext.getConnection().prepareStatement(so.getSql());
					int i = 1;
					for (Object p : so.getParams()) {
						ps.setObject(i++, p);
					}
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						if (count == 0) {
							first = new HashMap<String, Object>();
							for (String alias : conditionSource.getFieldAliases()) {
								first.put(alias, rs.getObject(alias));
							}
						}
						count++;
					}
					rs.close();
					ps.close();
				} catch (Exception ex) {
					if (SystemConfig.getInstance().isDebug()) {
						ex.printStackTrace();
					}
					throw new RuntimeException(ex);
				}
			}
			ValueConverter.bindData(book, ValueConverter.CONDITION, conditionSource.getForm(), first == null ? null : conditionSource.byFieldName(first));
			book.setValue(ValueConverter.CONDITION + ValueConverter.COUNT, count);
		}
		EvalError[] err = new EvalError[1];
		Object val = book.evaluate(condition, err);
		conditionEvalError = err[0];
		if (err[0] != null) {
			return false;
		}
		return condition.isEmpty() || Filter.truth(val);
	}

	public EvalError getConditionEvalError() {
		return conditionEvalError;
	}

	public String getConditionMessage() {
		EvalError[] err = new EvalError[1];
		Object val = book.evaluate(conditionMessage, err);
		conditionMessageError = err[0];
		return val == null ? null : ValueConverter.toText(val);
	}

	public EvalError getConditionMessageError() {
		return conditionMessageError;
	}

	public Map<String, EvalError> getConditionSourceFilterEvalErrors() {
		return conditionSourceFilterEvalErrors;
	}

	/**
	 * 数据源逐条记录的条件，没有条件时为真
	 */
	public boolean getInnerConditionData() {
		if (innerCondition.isEmpty()) {
			return true;
		}
		prepare();
		EvalError[] err = new EvalError[1];
		Object val = book.evaluate(innerCondition, err);
		innerConditionEvalError = err[0];
		return err[0] == null && Filter.truth(val);
	}

	public EvalError getInnerConditionEvalError() {
		return innerConditionEvalError;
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
	 * 目标记录的赋值：字段名 → 值
	 */
	public Map<String, Object> getAssignmentData() {
		prepare();
		return assignments.evaluate(targetEvalErrors);
	}

	public Map<String, EvalError> getTargetEvalErrors() {
		return targetEvalErrors;
	}

	/**
	 * 前置处理（pickup、openup）对当前记录的赋值：字段名 → 值
	 */
	public Map<String, Object> getContextAssignmentData() {
		prepare();
		return contextAssignments.evaluate(contextEvalErrors);
	}

	public Map<String, EvalError> getContextEvalErrors() {
		return contextEvalErrors;
	}

	public String getMessageReceivers() {
		prepare();
		return message.getReceivers();
	}

	public String getMessageMailtos() {
		prepare();
		return message.getMailtos();
	}

	public String getMessageSmstos() {
		prepare();
		return message.getSmstos();
	}

	public EvalError getMessageToEvalError() {
		return message.getToEvalError();
	}

	public String getMessageContent() {
		prepare();
		return message.getContent();
	}

	public EvalError getMessageContentEvalError() {
		return message.getContentEvalError();
	}

	public String getMessageSubject() {
		prepare();
		return message.getSubject();
	}

	public EvalError getMessageSubjectEvalError() {
		return message.getSubjectEvalError();
	}

	public Object getMessageFireTime() {
		prepare();
		return message.getFireTime();
	}

	public EvalError getMessageWhenEvalError() {
		return message.getWhenEvalError();
	}

	/**
	 * 全部语法错误（构造时发现的），没有时为空
	 */
	public List<String> getSyntaxErrorLabels() {
		List<String> list = new ArrayList<String>();
		if (condition.getParseError() != null) {
			list.add("condition");
		}
		if (innerCondition.getParseError() != null) {
			list.add("source/condition");
		}
		list.addAll(sourceFilter.getParseErrors().keySet());
		list.addAll(updateFilter.getParseErrors().keySet());
		list.addAll(conditionSourceFilter.getParseErrors().keySet());
		list.addAll(assignments.getParseErrors().keySet());
		list.addAll(contextAssignments.getParseErrors().keySet());
		list.addAll(steps.getParseErrors().keySet());
		return list;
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
		conditionEvalError = null;
		conditionMessageError = null;
		innerConditionEvalError = null;
		sourceFilterEvalErrors.clear();
		sourceFilterEvalErrors.putAll(sourceFilter.getParseErrors());
		updateFilterEvalErrors.clear();
		updateFilterEvalErrors.putAll(updateFilter.getParseErrors());
		conditionSourceFilterEvalErrors.clear();
		conditionSourceFilterEvalErrors.putAll(conditionSourceFilter.getParseErrors());
		targetEvalErrors.clear();
		targetEvalErrors.putAll(assignments.getParseErrors());
		contextEvalErrors.clear();
		contextEvalErrors.putAll(contextAssignments.getParseErrors());
	}
}
