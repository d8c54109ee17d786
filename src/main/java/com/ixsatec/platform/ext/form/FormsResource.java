/*
 * Serves a form read-only over REST. The constructor captures formId, spaceId, updateType and the
 * servlet session from the request attributes and binds a "Form" item context. representItem reads
 * the form as a VirtualForm through VirtualFormOperator and serializes it to UTF-8 XML. Accept,
 * store and remove requests throw RuntimeException, so this resource can neither create, change
 * nor delete forms.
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

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class FormsResource extends ItemResource {

	private HttpSession httpSession ;

	private String formId ;
	private String spaceId ;
	private String updateType;

	/**
	 * 构造方法
	 * @param context
	 * @param request
	 * @param response
	 */
	public FormsResource(Context context, Request request, Response response) {
		super(context, request, response);
		formId = (String) request.getAttributes().get("formId");
		spaceId = (String) request.getAttributes().get("spaceId");
		updateType = (String) request.getAttributes().get("updateType");

		//装配上下文
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),new Binding());
		setItemContext(itemContext);

		// The session is read from the SERVLET_SESSION request attribute and kept in a field.
		httpSession = (HttpSession) request.getAttributes().get("SERVLET_SESSION") ;
	}


	@Override
    public void acceptRepresentation(Representation entity) throws ResourceException {
		throw new RuntimeException("此版本不能直接创建表单") ;
    }

	@Override
    protected Representation representItem(Variant variant) {

		try{
			Representation result = null;

			//设定安全上下文
			TransactionContext.setSecurityContext(this.getSecurityContext());

			//查询
			VirtualForm vform = VirtualFormOperator.readForm(formId);

			vform.getMainForm() ;


			VirtualFormSerializer vfs = new VirtualFormSerializer();

			// VirtualFormSerializer turns the whole virtual form into one XML string.
			String xml=vfs.serialize(vform);


			//应答
			result = new StringRepresentation(xml, MediaType.TEXT_XML);
			// The character set is set explicitly so the XML is declared as UTF-8.
			result.setCharacterSet(CharacterSet.UTF_8);

			return result;

		}catch(Exception ex){
			// Any failure is turned into the response by handleException, and close in finally
			// releases the transaction context either way.
			return handleException("读取表单时出现异常", ex) ;
		}finally{
			TransactionContext.close();
		}
    }

	@Override
    public void storeRepresentation(Representation entity) throws ResourceException {
		throw new RuntimeException("此版本不能直接修改表单") ;
    }

	@Override
	public void removeRepresentations() throws ResourceException {
		throw new RuntimeException("此版本不能直接删除表单") ;
    }

	@Override
	protected void removeItem() {
	}
}
