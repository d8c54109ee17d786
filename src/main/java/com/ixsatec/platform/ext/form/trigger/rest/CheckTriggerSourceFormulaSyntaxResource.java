/*
 * Serves a POST that checks the syntax of one source filter formula field of a trigger, or of its
 * filter group when no itemLabel attribute is given, against a posted form. The constructor
 * decodes the route attributes and splits the triggerLabel attribute into groupId and trigger
 * label. For a named field, check runs SourceFormulaFieldsChecker first and evaluates the
 * trigger's source filter only if that reports nothing, turning any evaluation error into a
 * message. acceptRepresentation returns that message in an XML reply flagged fail when non-empty
 * and success otherwise.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionFormulaEval;
import com.ixsatec.platform.ext.form.trigger.process.FilterGroupChecker;
import com.ixsatec.platform.ext.form.trigger.process.SourceFormulaFieldsChecker;
import com.ixsatec.platform.ext.form.trigger.process.TriggerBuilder;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.net.URLDecoder;
import java.util.Map;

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

public class CheckTriggerSourceFormulaSyntaxResource extends ItemResource {
	
	/**
	 * 域名称
	 */
	private String itemLabel;
	
	private String triggerLabel;
	
	/**
	 * Id of the source form, passed to both the field check and the filter group check.
	 */
	private String sourceFormId;
	
	private String groupId;

	/**
	 * 构造函数
	 */
	public CheckTriggerSourceFormulaSyntaxResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
		try {
			// Read from the itemLabel attribute and URL-decoded when present; null selects the
			// filter group check.
			itemLabel = (String) request.getAttributes().get("itemLabel");
			if (itemLabel != null) {
				itemLabel = URLDecoder.decode(itemLabel, "UTF-8");
			}
			triggerLabel = URLDecoder.decode((String) request.getAttributes().get("triggerLabel"), "UTF-8");
			sourceFormId = (String) request.getAttributes().get("sourceFormId");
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
			// The security context is set before the form is deserialized; the finally block
			// closes the transaction context on every path.
			TransactionContext.setSecurityContext(getSecurityContext());
			String xml = streamToString(entity.getStream());
			Form form = (Form) getItemContext().deserialize(xml);
			String flag = "success";
			String info = null;
			if (itemLabel == null) {
				info = checkFilterGroup(form);
			} else {
				info = check(form);
			}
			// Both checks return an empty string when nothing is wrong, so length alone decides
			// the flag.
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
	
	private String checkFilterGroup(Form form) {
		// Checks the whole filter group by trigger label and source form id; groupId is not used
		// here.
		return FilterGroupChecker.check(form, triggerLabel, sourceFormId);
	}
	
	private String check(Form form) {
		// A non-empty structural message is returned directly and formula evaluation is skipped.
		String info = SourceFormulaFieldsChecker.check(form, triggerLabel, sourceFormId, itemLabel);
		StringBuffer sb = new StringBuffer();
		if (info.length() > 0) {
			sb.append(info);
		} else {
			ExecutionFormulaEval fe = TriggerBuilder.build(form, groupId, triggerLabel).getEfeval();
			// Source filter errors are stored per field label; when none is recorded for
			// itemLabel, getSourceFilterData evaluates the filter and the map is read again to
			// pick up an error from that run.
			EvalError ee = (EvalError) ((Map) fe.getSourceFilterEvalErrors()).get(itemLabel);
			String flag = "success";
			if (ee == null) {
				fe.getSourceFilterData();
				ee = (EvalError) ((Map) fe.getSourceFilterEvalErrors()).get(itemLabel);
			}
			if (ee != null) {
				// Only an error the translator flags as fail produces text; otherwise the result
				// stays empty and the reply reports success.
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
