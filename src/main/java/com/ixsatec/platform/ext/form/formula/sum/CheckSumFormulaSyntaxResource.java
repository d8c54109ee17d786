/*
 * Checks sum formula syntax in a form posted as XML, either for the one field named in the route
 * or, when no field is named, for every sum field of the form. Both paths answer with status 200
 * and an XML entry whose info element is flagged success or fail, with the message in CDATA. The
 * private check runs the field checker first. It uses SumFormulaEval only when that checker finds
 * nothing, and translates any failing evaluation error into text.
 */
package com.ixsatec.platform.ext.form.formula.sum;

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

public class CheckSumFormulaSyntaxResource extends ItemResource {
	private String fieldLabel;

	public CheckSumFormulaSyntaxResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		this.setItemContext(itemContext);
		try {
			// A missing label makes decode throw. The exception is ignored and fieldLabel stays
			// null, which selects the check-every-field branch below.
			this.fieldLabel = URLDecoder.decode((String) request.getAttributes().get("fieldLabel"), "UTF-8");
		} catch (Exception ex) {
		}
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			String xml = streamToString(entity.getStream());
			Form form = (Form) getItemContext().deserialize(xml);
			if(fieldLabel == null) {
				// No field given: check every sum field and report the first failure
				String info = null;
				// When sum formulas are disabled, no field is checked and the response is success.
				if(form.isEnableSumFormula()) {
					for(String fieldName : form.getSumFieldNames()) {
						info = check(fieldName, form);
						// Stops at the first field that returns a message. For example, with
						// fields A and B, if A returns an empty string and B returns text, the
						// reply is fail with B's name prefixed, and no later field is checked.
						if(info.length() > 0) {
							info = "<entry><content><info flag=\"fail\"><![CDATA[汇总项“" + fieldName + "”的公式出现错误：" + info + "]]></info></content></entry>";
							break;
						}
					}
				}
				// info is null when the loop never ran and empty when every field passed, and both
				// cases become success.
				if(info == null || info.length() == 0) {
					info = "<entry><content><info flag=\"success\"><![CDATA[]]></info></content></entry>";
				}
				Representation result = new StringRepresentation(info, MediaType.TEXT_XML);
				result.setCharacterSet(CharacterSet.UTF_8);
				getResponse().setStatus(Status.SUCCESS_OK);
				getResponse().setEntity(result);
			} else {
				String flag = "success";
				String info = check(fieldLabel, form);
				// Any message, from either the field checker or a translated syntax error, marks
				// the named field as failed.
				if(info.length() > 0)
					flag = "fail";
				info = "<entry><content><info flag=\"" + flag + "\"><![CDATA[" + info + "]]></info></content></entry>";
				Representation result = new StringRepresentation(info, MediaType.TEXT_XML);
				result.setCharacterSet(CharacterSet.UTF_8);
				getResponse().setStatus(Status.SUCCESS_OK);
				getResponse().setEntity(result);
			}
		} catch (Exception ex) {
			this.handleException("检查汇总公式语法时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}
	
	private String check(String fieldLabel, Form form) {
		String info = SumFormulaFieldsChecker.check(form, fieldLabel);
		StringBuffer sb = new StringBuffer();
		if (info.length() > 0) {
			sb.append(info);
		} else {
			SumFormulaEval fe = new SumFormulaEval(form);
			// Sum formula errors are keyed by the field label alone, with no group-by prefix.
			EvalError ee = (EvalError) ((Map) fe.getEvalErrors()).get(fieldLabel);
			String flag = "success";
			// The formula is evaluated only when no error is recorded for this label yet. The map
			// is then read again.
			if (ee == null) {
				fe.evaluate(null, fieldLabel);
				ee = (EvalError) ((Map) fe.getEvalErrors()).get(fieldLabel);
			}
			if (ee != null)
				flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
			// A recorded error fails the field only if syntaxCheckFlag returns fail; otherwise the
			// method returns an empty string.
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
