/*
 * Checks formula syntax for a posted serialized form and answers with an XML entry carrying flag
 * success or fail. With a fieldLabel attribute, only that field is checked. Without one, every
 * field whose enableFormula attribute is "true" is checked in order, and the first failure is
 * reported with the field's label prefixed. Each check runs FormulaFieldsChecker first and
 * evaluates with a fresh FormulaEval only when that check finds nothing.
 */
package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Form;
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

/**
 * 检查公式语法的服务接口
 */
public class CheckFormulaSyntaxResource extends ItemResource {
	private String fieldLabel;

	public CheckFormulaSyntaxResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
		// A missing attribute makes URLDecoder.decode throw on null; the exception is swallowed,
		// so fieldLabel stays null and the all-fields mode is chosen.
		try {
			fieldLabel = URLDecoder.decode((String) request.getAttributes().get("fieldLabel"), "UTF-8");
		} catch (Exception ex) {
		}
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			String xml = streamToString(entity.getStream());
			Form form = (Form) getItemContext().deserialize(xml);
			if (fieldLabel == null) {
				String info = null;
				for (String fieldName : form.getFieldNames()) {
					String enableFormula = form.fieldAttr(fieldName, "enableFormula");
					if (!"true".equals(enableFormula)) {
						continue;
					}
					info = check(fieldName, form);
					if (info.length() > 0) {
						info = "<entry><content><info flag=\""
								+ "fail"
								+ "\"><![CDATA[字段“"
								+ form.fieldLabel(fieldName) + "”的公式出现错误："
								+ info + "]]></info></content></entry>";
						// The loop stops at the first failing field, so later errors are not
						// reported.
						break;
					}
				}
				// info stays null when no field enables formulas, and that case is answered as
				// success.
				if (info == null || info.length() == 0) {
					info = "<entry><content><info flag=\"" + "success" + "\"><![CDATA[]]></info></content></entry>";
				}
				Representation result = new StringRepresentation(info,
						MediaType.TEXT_XML);
				result.setCharacterSet(CharacterSet.UTF_8);
				getResponse().setStatus(Status.SUCCESS_OK);
				getResponse().setEntity(result);
				return;
			}
			String flag = "success";
			String fieldName = form.fieldNameByLabel(fieldLabel);
			String info = check(fieldName, form);
			if (info.length() > 0) {
				flag = "fail";
			}
			info = "<entry><content><info flag=\"" + flag
					+ "\"><![CDATA[" + info + "]]></info></content></entry>";
			Representation result = new StringRepresentation(info,
					MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setStatus(Status.SUCCESS_OK);
			getResponse().setEntity(result);
		} catch (Exception ex) {
			handleException("检查公式语法时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

	private String check(String fieldName, Form form) {
		String info = FormulaFieldsChecker.check(form, fieldName);
		StringBuffer sb = new StringBuffer();
		if (info.length() > 0) {
			sb.append(info);
		} else {
			// The eval error map is keyed by table field name, not by form field name.
			fieldName = form.tableFieldName(fieldName);
			FormulaEval fe = new FormulaEval(form);
			// Errors may already be present after construction; evaluate runs with a null record
			// only when none is stored for this field.
			EvalError ee = (EvalError) ((Map) fe.getEvalErrors()).get(fieldName);
			String flag = "success";
			if (ee == null) {
				fe.evaluate(null, fieldName);
				ee = (EvalError) ((Map) fe.getEvalErrors()).get(fieldName);
			}
			if (ee != null)
				if ("#NUM!".equals(ee.getErrorInfo())) {
					flag = "success";
				} else {
					flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
				}
			if (flag.equals("fail")) {
				String errorInfo = SyntaxErrorTranslator.translate(ee);
				sb.append(errorInfo);
			}
		}
		return sb.toString();
	}

	/**
	 * Only POST is supported; these other operations throw.
	 */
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
