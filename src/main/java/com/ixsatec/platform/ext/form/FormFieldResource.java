/*
 * Handles partial updates of one field of a stored form. The constructor takes formId and
 * fieldName from the request attributes and binds a "Form" item context. Only storeRepresentation
 * does real work: it loads the form, applies the partial update, saves and commits, all inside a
 * transaction that is opened with begin and closed in finally. The other handlers either throw or
 * do nothing.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 更新表单字段
 */
public class FormFieldResource extends ItemResource {

	private String formId;
	private String fieldName;


	/**
	 * 构造方法
	 * @param context
	 * @param request
	 * @param response
	 */
	public FormFieldResource(Context context, Request request, Response response) {
		super(context, request, response);
		formId = (String) request.getAttributes().get("formId");
		fieldName=(String) request.getAttributes().get("fieldName");

		//装配上下文
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),new Binding());
		setItemContext(itemContext);
	}


	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		throw new RuntimeException("Not Implemented") ;
    }

	@Override
    protected Representation representItem(Variant variant) {
		throw new RuntimeException("Not Implemented") ;
    }

	@Override
    public void storeRepresentation(Representation entity) throws ResourceException {


		try{

			TransactionContext.begin();

			TransactionContext.setGlobalTransactionFlag();


			//读取xmlSrc
			String xml = streamToString(entity.getStream()) ;


			//局部更新字段
			Form form = Form.load(formId);
			FormPartialUpdate.partialProcess(form, xml,fieldName);

			// The updater name and number are taken from the current user before the form is
			// saved.
			form.setUpdatorname(this.getNickName());
			form.setUpdatornum(this.getDigitalID());

			TransactionContext.setSecurityContext(getSecurityContext());
			// The security context is set just before partialUpdate, which writes only the content
			// property.
			form.getContext().partialUpdate(form, "content");

			//提交
			form.getContext().commit();

			//提交事务
			TransactionContext.commit();

			// execute runs after commit. If any step throws, the transaction is rolled back and
			// handleException builds the error response; close runs in every case.
			TransactionContext.execute();

			//应答
			getResponse().setStatus(Status.SUCCESS_OK) ;
			// On success the response body is the form's version as plain text.
			getResponse().setEntity(form.getVersion().toString(), MediaType.TEXT_PLAIN);

		}catch(Exception ex){
			TransactionContext.rollback();
			handleException("修改表单时出现异常" ,ex) ;
		}finally{
			TransactionContext.close();
		}
    }

	@Override
	public void removeRepresentations() throws ResourceException {
		throw new RuntimeException("Not Implemented");
    }

	@Override
	protected void removeItem() {
	}
}
