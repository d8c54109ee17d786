/*
 * Checks one part of a report's reminder message (receivers, content, subject or fire time) and
 * answers a POST with an XML result. The constructor decodes a "group,report" label and reads type
 * and an optional sendType, which defaults to "record". check first runs the
 * MessageFormulaFieldsChecker method for the type. When that returns no text, check builds the
 * report evaluator, calls the getter for that type and send type, and reads the matching error. A
 * sendType of "main" selects the Main variants and any other value the plain ones. An empty result
 * gives flag "success", any text "fail".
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
 * 检查报表提醒通知语法
 *
 */
public class CheckReportMessageSyntaxResource extends ItemResource {
	
	private String reportLabel;//报表名称
	private String type;//message种类
	/**
	 * Any sendType value other than "main", including this default, selects the non-Main getters
	 * in check.
	 */
	private String sendType = "record";//发送类型
	private String groupId;//报表所在表格组ID
	
	public CheckReportMessageSyntaxResource(final Context context,
			final Request request, final Response response) {
		super(context, request, response);
		ItemContext iCtx = ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Form"), new Binding());
		setItemContext(iCtx);
		try{
			this.reportLabel = URLDecoder.decode((String) request.getAttributes().get("reportLabel"), "UTF-8");
			this.type = (String)request.getAttributes().get("type");
			// A missing sendType attribute leaves the default in place; a present value is used
			// without URL decoding.
			String st = (String)request.getAttributes().get("sendType");
			if(st != null){
				this.sendType = st;
			}
			String[] flb = reportLabel.split(",");
			groupId = flb[0];
			// For "g2,Monthly", groupId becomes "g2" and reportLabel "Monthly"; type is read
			// without URL decoding.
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
			String info = this.check(f);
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
		// Starts empty, so a type outside the four handled values skips the field check and
		// reaches the evaluator with an empty message.
		String info = "";
		//公式中的字段
		if ("receiver".equals(type)) {
			info = MessageFormulaFieldsChecker.checkReceivers(form,
					this.reportLabel, this.sendType);
		} else if ("content".equals(type)) {
			info = MessageFormulaFieldsChecker.checkContent(form,
					this.reportLabel, this.sendType);
		} else if ("subject".equals(type)) {
			info = MessageFormulaFieldsChecker.checkSubject(form,
					this.reportLabel, this.sendType);
		} else if ("firetime".equals(type)) {
			info = MessageFormulaFieldsChecker.checkFireTime(form,
					this.reportLabel, this.sendType);
		}
		StringBuffer sb = new StringBuffer();
		// Field errors are returned as they are, without running the formula.
		if (info.length() > 0) {
			sb.append(info);
		} 
		//公式相关信息明细
		else {
			ReportFormulaEval fe = ReporterBuilder.build(form, this.groupId, reportLabel)
					.getRfeval();
			EvalError ee = null;
			String flag = "success";
			if (ee == null) {
				if ("receiver".equals(type)) {
					if ("main".equals(this.sendType)) {
						// Each getter is called for its effect and its result is discarded; the
						// error for that message part and send type is read right after it.
						fe.getMessageReceiversMain();
						ee = (EvalError) fe.getMessageToEvalErrorMain();
					}
					else {
						fe.getMessageReceivers();
						ee = (EvalError) fe.getMessageToEvalError();
					}
				} else if ("content".equals(type)) {
					if ("main".equals(this.sendType)) {
						fe.getMessageContentMain();
						ee = (EvalError) fe.getMessageContentEvalErrorMain();
					} else {
						fe.getMessageContent();
						ee = (EvalError) fe.getMessageContentEvalError();
					}
				} else if ("subject".equals(type)) {
					if ("main".equals(this.sendType)) {
						fe.getMessageSubjectMain();
						ee = (EvalError) fe.getMessageSubjectEvalErrorMain();
					} else {
						fe.getMessageSubject();
						ee = (EvalError) fe.getMessageSubjectEvalError();
					}
				} else if ("firetime".equals(type)) {
					if ("main".equals(this.sendType)) {
						fe.getMessageFireTimeMain();
						ee = (EvalError) fe.getMessageWhenEvalErrorMain();
					} else {
						fe.getMessageFireTime();
						ee = (EvalError) fe.getMessageWhenEvalError();
					}
				}
			}
			// For a type outside the four values no branch runs, so ee stays null and check
			// returns an empty string, which the response reports as "success".
			if (ee != null) {
				flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
			}
			// Only a "fail" from syntaxCheckFlag adds the translated error text.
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
