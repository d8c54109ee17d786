/*
 * Checks a condition-source filter formula of a trigger, identified by group and trigger label, or
 * the fields in its filter-group dropdown, and answers a POST with an XML result. The constructor
 * decodes the optional fieldLabel and the "group,trigger" label, and reads sourceFormId as given.
 * acceptRepresentation calls check when fieldLabel was present and checkFilterGroup when it was
 * absent. check runs SourceFormulaFieldsChecker first, and only when that returns no text does it
 * evaluate through the trigger's ExecutionFormulaEval and read the error recorded for the item. An
 * empty result gives flag "success", anything else "fail".
 */
package com.ixsatec.platform.ext.form.report;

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

public class CheckReportConditionSourceFormulaSyntaxResource extends ItemResource {
	
	/**
	 * Null when the request has no fieldLabel attribute; that null selects the filter-group check
	 * instead of the per-item check.
	 */
	private String itemLabel;
	private String triggerLabel;
	private String sourceFormId;
	private String groupId;
	
	public CheckReportConditionSourceFormulaSyntaxResource(final Context context,
			final Request request, final Response response) {
		super(context, request, response);
		ItemContext iCtx = ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Form"), new Binding());
		setItemContext(iCtx);
		try{
			this.itemLabel = (String)request.getAttributes().get("fieldLabel");
			// Decoding only a present value keeps the null that acceptRepresentation uses to
			// choose the mode.
			if(itemLabel != null){
				itemLabel = URLDecoder.decode(itemLabel, "UTF-8");
			}
			this.triggerLabel = URLDecoder.decode((String) request.getAttributes().get("triggerLabel"), "UTF-8");
			this.sourceFormId = (String) request.getAttributes().get("sourceFormId");
			String[] flb = triggerLabel.split(",");
			groupId = flb[0];
			// For example "g7,Notify" yields groupId "g7" and triggerLabel "Notify".
			triggerLabel = flb[1];
		}catch(Exception ex){
		}
	}
	
	/**
	 * 检查过滤分组下拉中的字段
	 */
	private String checkFilterGroup(Form form){
		// Uses the decoded trigger label and the undecoded sourceFormId; groupId plays no part in
		// this check.
		return FilterGroupChecker.checkCondition(form, this.triggerLabel, this.sourceFormId);
	}
	
	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			TransactionContext.setSecurityContext(getSecurityContext());

			String xml = streamToString(entity.getStream());
			Form f = (Form) this.getItemContext().deserialize(xml);
			String flag = "success";
			String info = null;
			if(this.itemLabel != null){//检查分组中具体的过滤条件
				info = this.check(f);
			}
			else{//检查过滤分组下拉中的字段
				info = this.checkFilterGroup(f);
			}
			// Both branches must return a non-null string, since length is called on the result.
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
	
	private String check(Form form){
		String info = SourceFormulaFieldsChecker
				.checkConditionSource(form, this.triggerLabel, this.sourceFormId, this.itemLabel);
		StringBuffer sb = new StringBuffer();
		//错误公式字段
		if (info.length() > 0) {
			sb.append(info);
		}
		//公式相关信息明细
		else {
			ExecutionFormulaEval fe = TriggerBuilder.build(form, this.groupId, triggerLabel)
					.getEfeval();
			// The condition-source errors are kept per item label; an entry already present is
			// used without evaluating.
			EvalError ee = (EvalError)((Map)fe.getConditionSourceFilterEvalErrors()).get(itemLabel);
			String flag = "success";
			if (ee == null) {
				// Its result is discarded; after this call the error map is read again for the
				// same item.
				fe.getConditionData();
				ee = (EvalError)((Map)fe.getConditionSourceFilterEvalErrors()).get(itemLabel);
			}
			if (ee != null) {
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
