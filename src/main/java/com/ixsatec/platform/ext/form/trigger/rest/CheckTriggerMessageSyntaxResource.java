/*
 * Serves a POST that checks the syntax of one message formula of a trigger, such as receivers,
 * mail and SMS recipients, subject, content or fire time, selected by the type attribute. The
 * constructor splits the triggerLabel attribute into groupId and trigger label. check first runs a
 * structural check through MessageFormulaFieldsChecker; only when that finds nothing does it build
 * the trigger, evaluate the matching formula and translate any evaluation error.
 * acceptRepresentation wraps the result in an XML reply flagged fail when it is non-empty and
 * success otherwise.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionFormulaEval;
import com.ixsatec.platform.ext.form.trigger.process.MessageFormulaFieldsChecker;
import com.ixsatec.platform.ext.form.trigger.process.TriggerBuilder;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.net.URLDecoder;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class CheckTriggerMessageSyntaxResource extends ItemResource {
	
	private String triggerLabel;
	
	/**
	 * Names the message part to check; a value ending in inner selects the inner variant of the
	 * structural check, matched by prefix.
	 */
	private String type;
	
	private String groupId;

	/**
	 * 构造函数
	 */
	public CheckTriggerMessageSyntaxResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
		try {
			triggerLabel = URLDecoder.decode((String) request.getAttributes().get("triggerLabel"), "UTF-8");
			type = (String) request.getAttributes().get("type");
			triggerLabel = URLDecoder.decode((String) request.getAttributes().get("triggerLabel"), "UTF-8");
			// triggerLabel arrives as "groupId,triggerLabel"
			String[] parts = triggerLabel.split(",");
			// With g1,t1 the group id becomes g1 and the trigger label t1.
			groupId = parts[0];
			triggerLabel = parts[1];
		} catch (Exception ex) {
		}
	}

	/**
	 * Handle POST method.
	 */
	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			// The security context is set before deserializing, and the finally block closes the
			// transaction context whether or not the check succeeds.
			TransactionContext.setSecurityContext(getSecurityContext());
			String xml = streamToString(entity.getStream());
			Form form = (Form) getItemContext().deserialize(xml);
			String flag = "success";
			String info = check(form);
			// An empty result from check means no problem was found.
			if (info.length() > 0) {
				flag = "fail";
			}
			info = "<entry><content><info flag=\"" + flag + "\"><![CDATA[" + info + "]]></info></content></entry>";
			Representation result = new StringRepresentation(info, MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setStatus(Status.SUCCESS_OK);
			getResponse().setEntity(result);
		} catch (Exception ex) {
			handleException("检查公式语法时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

	
	private String check(Form form) {
		String info = "";
		// Inner types are matched by prefix, so receiverinner calls checkReceiversInner; a type
		// matching no branch leaves info empty and goes straight to evaluation.
		if (type.endsWith("inner")) {
			if (type.startsWith("receiver")) {
				info = MessageFormulaFieldsChecker.checkReceiversInner(form, triggerLabel, "trigger");
			} else if (type.startsWith("mailto")) {
				info = MessageFormulaFieldsChecker.checkMailtosInner(form, triggerLabel, "trigger");
			} else if (type.startsWith("smsto")) {
				info = MessageFormulaFieldsChecker.checkSmstosInner(form, triggerLabel, "trigger");
			} else if (type.startsWith("content")) {
				info = MessageFormulaFieldsChecker.checkContentInner(form, triggerLabel, "trigger");
			} else if (type.startsWith("subject")) {
				info = MessageFormulaFieldsChecker.checkSubjectInner(form, triggerLabel, "trigger");
			} else if (type.startsWith("firetime")) {
				info = MessageFormulaFieldsChecker.checkFireTimeInner(form, triggerLabel, "trigger");
			}
		} else {
			// Plain types must match exactly; every structural call passes the fixed context name
			// trigger.
			if ("receiver".equals(type)) {
				info = MessageFormulaFieldsChecker.checkReceivers(form, triggerLabel, "trigger");
			} else if ("mailto".equals(type)) {
				info = MessageFormulaFieldsChecker.checkMailtos(form, triggerLabel, "trigger");
			} else if ("smsto".equals(type)) {
				info = MessageFormulaFieldsChecker.checkSmstos(form, triggerLabel, "trigger");
			} else if ("content".equals(type)) {
				info = MessageFormulaFieldsChecker.checkContent(form, triggerLabel, "trigger");
			} else if ("subject".equals(type)) {
				info = MessageFormulaFieldsChecker.checkSubject(form, triggerLabel, "trigger");
			} else if ("firetime".equals(type)) {
				info = MessageFormulaFieldsChecker.checkFireTime(form, triggerLabel, "trigger");
			}
		}
		StringBuffer sb = new StringBuffer();
		// Any structural message is returned without evaluating formulas.
		if (info.length() > 0) {
			sb.append(info);
		} else {
			ExecutionFormulaEval fe = TriggerBuilder.build(form, groupId, triggerLabel).getEfeval();
			// A condition error recorded while building the trigger takes precedence; the message
			// formula is evaluated only when there is none.
			EvalError ee = (EvalError) fe.getConditionEvalError();
			String flag = "success";
			if (ee == null) {
				// Each getter runs the evaluation for its part and the matching error is read
				// afterwards; receiver, mailto and smsto all report through getMessageToEvalError.
				// Types ending in inner match none of these exact names, so for them only the
				// condition error counts.
				if ("receiver".equals(type)) {
					fe.getMessageReceivers();
					ee = (EvalError) fe.getMessageToEvalError();
				} else if ("mailto".equals(type)) {
					fe.getMessageMailtos();
					ee = (EvalError) fe.getMessageToEvalError();
				} else if ("smsto".equals(type)) {
					fe.getMessageSmstos();
					ee = (EvalError) fe.getMessageToEvalError();
				} else if ("content".equals(type)) {
					fe.getMessageContent();
					ee = (EvalError) fe.getMessageContentEvalError();
				} else if ("subject".equals(type)) {
					fe.getMessageSubject();
					ee = (EvalError) fe.getMessageSubjectEvalError();
				} else if ("firetime".equals(type)) {
					fe.getMessageFireTime();
					ee = (EvalError) fe.getMessageWhenEvalError();
				}
			}
			if (ee != null) {
				// Text is added only when the translator flags the error as fail; any other flag
				// leaves the result empty.
				flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
			}
			if (flag.equals("fail")) {
				String errorInfo = SyntaxErrorTranslator.translate(ee);
				sb.append(errorInfo);
			}
		}
		return sb.toString();
	}
	
	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

}
