/*
 * Handles POST requests that start a form's report formulas in the background. The body names a
 * report group, or is "check" to ask which group is running. For a group, ExecutionState marks the
 * form as executing, a pooled ReporterAction is borrowed and handed to BackgroundExecutor, and the
 * request returns 200 without waiting. The background task runs the group as system and returns
 * the action to the pool. GET, PUT and DELETE throw.
 */
package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class ReportExecResource extends ItemResource {

	private String formId = null;

	public ReportExecResource(Context context, Request request, Response response) {
		super(context, request, response);
		// formId comes from the route's template variable, and acceptRepresentation uses it for
		// loading, marking and pooling.
		this.formId = (String) request.getAttributes().get("formId");
		ItemContext icontext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),new Binding());
		setItemContext(icontext);
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public void storeRepresentation(Representation entity)
	throws ResourceException {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public void acceptRepresentation(Representation entity)
	throws ResourceException {
		// marked is true only between setting the execution mark and handing off the task, the
		// window in which a failure must clear the mark.
		boolean marked = false;
		try {

			String group = entity.getText();

			Form form = Form.load(formId);

			String groupId = null;

			// "check" only reports whether a group is currently running
			if("check".equals(group)){
				if((groupId = ExecutionState.check(formId)) != null){
					getResponse().setStatus(Status.SUCCESS_OK);
					StringRepresentation result = new StringRepresentation("正在执行报表公式"+ form.getReportGroupLabel(groupId));
					result.setCharacterSet(CharacterSet.UTF_8);
					getResponse().setEntity(result);
					return;
				}
				else {
					getResponse().setStatus(Status.SUCCESS_OK);
					getResponse().setEntity(new StringRepresentation("idle"));
					return;
				}
			}


			// A non-null result names a group already running for this form, and the request fails
			// with that group's label. A null result means this group is now marked.
			if((groupId = ExecutionState.executing(formId, group)) != null){
				throw new ItemException("正在执行报表公式"+ form.getReportGroupLabel(groupId));
			}
			marked = true;

			TransactionContext.setSecurityContext(getSecurityContext());
			// The action stays borrowed until the background task's finally returns it. If ra is
			// null, the thrown ItemException reaches the catch, which clears the mark.
			final ReporterAction ra = ReportActionPoolFactory.borrowFormulaEval(formId);
			if(ra == null)
				throw new ItemException("未定义报表公式或报表公式有语法错误");

			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// The task runs on another thread, so it sets its own security context and
						// run-as-system flag and clears them in its finally.
						TransactionContext.setSecurityContext(getSecurityContext());
						TransactionContext.setRunAsSystem(true);
						ra.execute(group);
					} finally {
						ReportActionPoolFactory.returnFormulaEval(formId, ra);
						TransactionContext.removeRunAsSystem();
						TransactionContext.close();	
					}
				}
			});
			marked = false;

			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception e) {
			e.printStackTrace();
			// 没能交给后台执行时清除执行标记，否则这个表单以后总被当作正在执行
			if(marked) ExecutionState.finish(formId);
			handleException("生成报表时出现异常", e);
		} finally {
			// Closes the request thread's context on every path, including the early returns for
			// "check".
			TransactionContext.close();	
		}
	}

}
