/*
 * REST resource that checks the syntax of a custom filter formula against one form, with the
 * formula posted as the request body. The form id comes from the URI attributes captured in the
 * constructor. The POST handler sets the caller's security context and checks the formula with a
 * new evaluator built for that form. It answers 200 with UTF-8 plain text that is empty when the
 * formula is accepted and holds a translated error message otherwise. The transaction context is
 * closed after every request.
 */
package com.ixsatec.platform.ext.preference;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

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

public class CheckCustomFilterFormulaSyntaxResource extends ItemResource {
	private String userId;
	private String formId;
	private String fieldName;
	
	public CheckCustomFilterFormulaSyntaxResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
		// Absent attributes leave the fields null; a cast failure is swallowed and leaves the
		// fields after it unset.
		try {
			userId = (String)(request.getAttributes().get("userId"));
			formId = (String)(request.getAttributes().get("formId"));
			fieldName = (String)(request.getAttributes().get("fieldName"));
		} catch (Exception ex) {
		}
	}
	
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			// Set first so that the form load and formula check that follow run under the
			// requesting user's security context.
			TransactionContext.setSecurityContext(getSecurityContext());
			String formula = streamToString(entity.getStream());
			String info = check(formula);
			Representation result = new StringRepresentation(info, MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
		    getResponse().setStatus(Status.SUCCESS_OK);
		    getResponse().setEntity(result);
		} catch (Exception ex) {
			handleException("检查公式语法时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	
	}
		
	/**
	 * 检查公式语法，语法正确时返回空串，否则返回错误信息
	 */
	private String check(String formulastr) {
		Form form = Form.load(formId);		
		CustomFilterFormulaEval fe = new CustomFilterFormulaEval(form);
		StringBuffer sb = new StringBuffer();
		// Only a "fail" flag produces text. With no error the flag stays "success", and an error
		// whose flag is anything other than "fail" also gives an empty reply, which the caller
		// reads as accepted.
		String flag = "success";
		EvalError ee = fe.checkFormula(formulastr);
		if(ee != null) {
			flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
		}
		if(flag.equals("fail")) {
			String errorInfo = SyntaxErrorTranslator.translate(ee);
			sb.append(errorInfo);			
		}
		return sb.toString();
	}	
	
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}
	
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

}
