/*
 * Serves a stored virtual form as JSON. The form id from the request attributes is read through
 * VirtualFormOperator, serialized to XML, converted with org.json and returned as UTF-8 plain
 * text. The constructor captures the request attributes and installs an item context built from
 * the "Form" directory with a fresh Groovy binding, and that context is in place before
 * representItem runs. The accept, store and remove operations are left empty, so only reads have
 * an effect. Reading runs inside a security context that is set first and is always closed
 * afterwards.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.relation.VirtualForm;
import com.ixsatec.platform.ext.form.relation.VirtualFormOperator;
import com.ixsatec.platform.ext.form.relation.VirtualFormSerializer;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import javax.servlet.http.HttpSession;

import org.json.XML;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class FormsJSONResource extends ItemResource {

	private HttpSession httpSession ;

	private String formId ;
	private String spaceId ;
	private String selector;		//记录返回的json对象是否简洁

	/**
	 * 构造方法
	 * @param context
	 * @param request
	 * @param response
	 */
	public FormsJSONResource(Context context, Request request, Response response) {
		super(context, request, response);
		formId = (String) request.getAttributes().get("formId");
		spaceId = (String) request.getAttributes().get("spaceId");
		selector = (String) request.getAttributes().get("selector");
		//装配上下文
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),new Binding());
		setItemContext(itemContext);

		httpSession = (HttpSession) request.getAttributes().get("SERVLET_SESSION") ;
	}


	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
    }

	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
    }

	@Override
	public void removeRepresentations() throws ResourceException {
    }

	@Override
	protected void removeItem() {
	}

	@Override
    protected Representation representItem(Variant variant) {

		try{
			Representation result = null;

			//设定安全上下文
			TransactionContext.setSecurityContext(this.getSecurityContext());

			//查询
			VirtualForm vform = VirtualFormOperator.readForm(formId);

			//输出
			VirtualFormSerializer vfs = new VirtualFormSerializer();

			String xml=vfs.serialize(vform);

			// The literal is compared so that a missing selector (null) takes the else branch
			// instead of throwing. In that branch, the second argument true makes org.json keep
			// element text as strings instead of turning numeric or boolean-looking values into
			// numbers or booleans.
			if(("content").equals(selector)){
				//如果是表单对象只输出到content下一层
				result=new StringRepresentation(XML.toJSONObject(xml).toString(),MediaType.TEXT_PLAIN);
			}else{
				//如果是带有属性的表单对象，输出到表单的下面一层
				result=new StringRepresentation(XML.toJSONObject(xml, true).toString(),MediaType.TEXT_PLAIN);
			}
			result.setCharacterSet(CharacterSet.UTF_8);

			return result;

		}catch(Exception ex){
			return handleException("读取表单时出现异常", ex) ;
		}finally{
			// Runs on success and after handleException alike, so the transaction context set up
			// above is released on every path.
			TransactionContext.close();
		}


	}
}
