/*
 * Checks the syntax of one subtotal formula field in a form that the client posts as XML. It
 * answers with an XML entry whose info element is flagged success or fail, with any message inside
 * CDATA. The constructor reads the field label and the group-by field name from the route.
 * acceptRepresentation deserializes the posted form and passes it to check. check runs the field
 * checker first and evaluates the formula only if that checker finds nothing.
 */
package com.ixsatec.platform.ext.form.formula.subtotal;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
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

public class CheckSubtotalFormulaSyntaxResource extends ItemResource {
	private String fieldLabel;
	private String groupByFieldName;

	public CheckSubtotalFormulaSyntaxResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		this.setItemContext(itemContext);
		try {
			// The label arrives URL-encoded and is decoded as UTF-8. If the attribute is absent,
			// decode throws and fieldLabel stays null.
			this.fieldLabel = URLDecoder.decode((String) request.getAttributes().get("fieldLabel"), "UTF-8");
		} catch (Exception ex) {
		}
		// This value is used as it arrives, without decoding, and forms the first half of the
		// error-map key in check.
		this.groupByFieldName = (String) request.getAttributes().get("groupByFieldName");
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			String xml = streamToString(entity.getStream());
			Form form = (Form) getItemContext().deserialize(xml);
			String flag = "success";
			String info = check(groupByFieldName, fieldLabel, form);
			// An empty result means the field passed. Any text, whether from the field checker or
			// from a translated syntax error, sets the flag to fail, and the status is 200 either
			// way.
			if (info.length() > 0)
				flag = "fail";
			info = "<entry><content><info flag=\"" + flag + "\"><![CDATA[" + info + "]]></info></content></entry>";
			Representation result = new StringRepresentation(info, MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setStatus(Status.SUCCESS_OK);
			getResponse().setEntity(result);
		} catch (Exception ex) {
			this.handleException("检查汇总公式语法时出现异常", ex);
		} finally {
			// Runs after success and after failure, so the transaction context is closed after
			// every request.
			TransactionContext.close();
		}
	}
	
	/**
	 * Returns an empty string when the formula is acceptable, otherwise the message to show.
	 */
	private String check(String groupByFieldName, String fieldLabel, Form form) {
		String info = SubtotalFormulaFieldsChecker.check(form, groupByFieldName, fieldLabel);
		StringBuffer sb = new StringBuffer();
		if (info.length() > 0) {
			sb.append(info);
		} else {
			SubtotalFormulaEval fe = new SubtotalFormulaEval(form);
			// Evaluation errors are keyed by the group-by field and the label joined with '#'; for
			// example, group-by region and label Total give the key region#Total.
			EvalError ee = (EvalError) ((Map) fe.getEvalErrors()).get(groupByFieldName + "#" + fieldLabel);
			String flag = "success";
			if (ee == null) {
				// The formula is evaluated only when no error is recorded yet. The map is then
				// read again under the same key.
				fe.evaluate(null, fieldLabel);
				ee = (EvalError) ((Map) fe.getEvalErrors()).get(groupByFieldName + "#" + fieldLabel);
			}
			if (ee != null)
				flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
			// syntaxCheckFlag decides whether a recorded error counts as a failure, and only then
			// is its translated text returned.
			if (flag.equals("fail")) {
				String errorInfo = SyntaxErrorTranslator.translate(ee);
				sb.append(errorInfo);
			}
		}
		return sb.toString();
	}	
	
	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");		
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");			
	}

	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		throw new RuntimeException("该方法未实现");		
	}
}
