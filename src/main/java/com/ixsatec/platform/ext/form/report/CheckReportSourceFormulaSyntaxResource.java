/*
 * Checks a report's source filter formula for one item, or the fields of the report's filter
 * groups, and answers a POST with an XML result. The constructor decodes the optional itemLabel
 * and the "group,report" label, and reads sourceFormId as given. acceptRepresentation calls
 * checkFilterGroup when itemLabel was absent and check otherwise. check asks the report evaluator
 * for the error recorded for the item's source filter, evaluating the source filter data first if
 * none is recorded, and translates that error. An empty result gives flag "success", anything else
 * "fail".
 */
package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.trigger.process.FilterGroupChecker;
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

public class CheckReportSourceFormulaSyntaxResource extends ItemResource {
	
	/**
	 * Null when the request carries no itemLabel; that null selects the filter-group check.
	 */
	private String itemLabel;
	private String reportLabel;
	private String sourceFormId;
	private String groupId;
	
	public CheckReportSourceFormulaSyntaxResource(final Context context,
			final Request request, final Response response) {
		super(context, request, response);
		ItemContext iCtx = ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Form"), new Binding());
		setItemContext(iCtx);
		try{
			this.itemLabel = (String)request.getAttributes().get("itemLabel");
			if(itemLabel != null){
				itemLabel = URLDecoder.decode(itemLabel, "UTF-8");
			}
			this.reportLabel = URLDecoder.decode((String) request.getAttributes().get("reportLabel"), "UTF-8");
			this.sourceFormId = (String) request.getAttributes().get("sourceFormId");
			String[] flb = reportLabel.split(",");
			groupId = flb[0];
			// For "g3,Stock", groupId becomes "g3" and reportLabel "Stock"; groupId is used only
			// by check.
			reportLabel = flb[1];
		}catch(Exception ex){
		}
	}
	
	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			TransactionContext.setSecurityContext(getSecurityContext());

			String xml = streamToString(entity.getStream());
			Form f = (Form) this.getItemContext().deserialize(xml);
			String flag = "success";
			String info = null;
			if(this.itemLabel == null){//检查过滤分组
				info = this.checkFilterGroup(f);
			}
			else{
				info = this.check(f);
			}
			// Both checks must return a non-null string, since length is called on the result.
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
			TransactionContext.close();
		}
	}
	
	/**
	 * 检查过滤分组
	 */
	private String checkFilterGroup(Form form){
		// The sourceFormId attribute is passed without URL decoding.
		return FilterGroupChecker.checkReport(form, this.reportLabel, this.sourceFormId);
	}
	
	private String check(Form form){
		StringBuffer sb = new StringBuffer();
		ReportFormulaEval fe = ReporterBuilder.build(form, this.groupId, reportLabel).getRfeval();
		// Unlike the condition checks, no field check runs first; the evaluator is built straight
		// away and its error map, keyed by item, is read.
		EvalError ee = (EvalError)((Map)fe.getSourceFilterEvalErrors()).get(itemLabel);
		String flag = "success";
		if (ee == null) {
			// Called for its effect: the result is discarded and the map is read again for the
			// same item.
			fe.getSourceFilterData();
			ee = (EvalError)((Map)fe.getSourceFilterEvalErrors()).get(itemLabel);
		}
		// If no error is recorded even after evaluation, the flag stays "success" and an empty
		// string is returned.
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
