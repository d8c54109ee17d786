/*
 * Checks the syntax of one assignment formula of a report, named by a field, and answers a POST
 * with a small XML result. The constructor decodes the field name and a "group,report" label from
 * the request attributes. acceptRepresentation deserializes the posted form and calls check. check
 * asks the report's formula evaluator for the error recorded for that field, and evaluates the
 * assignment data first if none is recorded yet. An empty message yields flag "success"; any text
 * yields "fail", with the message placed in CDATA.
 */
package com.ixsatec.platform.ext.form.report;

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

public class CheckReportAssignmentFormulaSyntaxResource extends ItemResource {
	
	private String reportLabel;
	private String fieldName;
	/**
	 * Set from the part of the reportLabel attribute before its comma; reportLabel keeps the part
	 * after it.
	 */
	private String groupId;
	
	public CheckReportAssignmentFormulaSyntaxResource(final Context context,
			final Request request, final Response response) {
		super(context, request, response);
		ItemContext iCtx = ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Form"), new Binding());
		setItemContext(iCtx);
		try{
			this.fieldName = URLDecoder.decode((String)request.getAttributes().get("fieldName"), "UTF-8");
			this.reportLabel = URLDecoder.decode((String) request.getAttributes().get("reportLabel"), "UTF-8");
			// A decoded value such as "g1,Sales" gives groupId "g1" and reportLabel "Sales"; any
			// text after a second comma is dropped.
			String[] flb = reportLabel.split(",");
			groupId = flb[0];
			reportLabel = flb[1];
		}catch(Exception ex){
		}
	}
	
	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			TransactionContext.setSecurityContext(getSecurityContext());

			// The body is read whole and turned into a Form through this resource's item context,
			// which is built from the "Form" directory.
			String xml = streamToString(entity.getStream());
			Form f = (Form) this.getItemContext().deserialize(xml);
			String flag = "success";
			String info = this.check(f);
			// The response flag depends only on whether check returned text, so check must return
			// an empty string for a valid formula.
			if (info.length() > 0) {
				flag = "fail";
			}
			info = "<entry><content><info flag=\"" + flag + "\"><![CDATA[" + info
					+ "]]></info></content></entry>";

			StringRepresentation strRep = new StringRepresentation(info,
					MediaType.TEXT_XML);
			strRep.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setStatus(Status.SUCCESS_OK);
			getResponse().setEntity(strRep);
		} catch (Exception ex) {
			this.handleException("检查公式语法时出现异常", ex);
		} finally {
			// Runs on both the success and the failure path, after the security context was set at
			// the start of the try.
			TransactionContext.close();
		}
	}
	
	private String check(Form form){
		StringBuffer sb = new StringBuffer();
		ReportFormulaEval fe = ReporterBuilder.build(form, this.groupId, this.reportLabel)
				.getRfeval();
		// The evaluator keeps a map of errors keyed by target field; an entry already in the map
		// is used without evaluating again.
		EvalError ee = (EvalError)((Map)fe.getTargetEvalErrors()).get(this.fieldName);
		//目标中的字段,赋值属性下的字段
		String flag = "success";
		if (ee == null) {
			// The result is discarded; after this call the map is read again for the same field.
			fe.getAssignmentData();
			ee = (EvalError)((Map)fe.getTargetEvalErrors()).get(this.fieldName);
		}
		// If no error is recorded, the flag stays "success" and the method returns an empty
		// string.
		if (ee != null) {
			flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
		}
		if (flag.equals("fail")) {
			String errorInfo = SyntaxErrorTranslator.translate(ee);
			sb.append(errorInfo);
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
