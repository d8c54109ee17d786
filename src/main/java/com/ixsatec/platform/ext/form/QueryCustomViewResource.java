/*
 * Renders the search page for a form's custom view. The constructor stores formId in a URI
 * instance and binds a "Form" item context. represent passes that instance, together with the
 * security context, to QuerySpryHtmlTemplate and returns the HTML it produces.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.html.QuerySpryHtmlTemplate;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * 查询自定义搜索内容资源
 */
public class QueryCustomViewResource extends ItemResource {

	/**
	 * Holds only the formId parameter, and is the whole input handed to the template.
	 */
	private URIInstance instance = new URIInstance() ;

	/**
	 * 构造方法
	 * @param context
	 * @param request
	 * @param response
	 */
	public QueryCustomViewResource(Context context, Request request, Response response) {
		super(context, request, response);

		//装配上下文
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),new Binding());
		setItemContext(itemContext);
		
		//表单ID
		instance.addParam("formId", request.getAttributes().get("formId")) ;
		
	}

	@Override
    public Representation represent(Variant variant) throws ResourceException {
		
		Representation result = null;
		
		try{
			
			//设定安全上下文
			TransactionContext.setSecurityContext(this.getSecurityContext());
			
			//SPRY表单查询模板
			QuerySpryHtmlTemplate template = new QuerySpryHtmlTemplate() ;
			// The security context is set on TransactionContext first, then read back from it for
			// the template.
			template.setInstance(this.instance, TransactionContext.getSecurityContext());
			
			String html = template.process(null) ;
			
			//应答
			result = new StringRepresentation(html, MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result ;
			
		}catch(Exception ex){
			// Failures become the response through handleException, and the finally block runs
			// TransactionContext.close on every path.
			return handleException("查询自定义查询SPRY模板时出现异常", ex) ;
		}finally{
			TransactionContext.close();		
		}
    }


	@Override
    protected Representation representItem(Variant representVariant) {
		return null;
    }

	@Override
    protected void removeItem() {
    }

}
