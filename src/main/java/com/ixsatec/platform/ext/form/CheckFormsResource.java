/*
 * Answers a client's poll for whether a form definition has changed, and returns the serialized
 * form as UTF-8 XML only when the client's version differs. LatestForm keeps a record keyed by
 * session id and form id, so a repeat poll can get an empty body without the form being read. Each
 * request sets the security context first and closes the transaction context on exit.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.pool.LatestForm;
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
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class CheckFormsResource extends ItemResource {

    private HttpSession httpSession;
    private String formId;
    private String spaceId;
    private String version;

    public CheckFormsResource(Context context,Request request, Response response) {
        super(context,request, response);
        this.formId = (String)request.getAttributes().get("formId");
        this.spaceId = (String)request.getAttributes().get("spaceId");
        this.version = (String)request.getAttributes().get("version");
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"), new Binding());
        this.setItemContext(itemContext);
        // The servlet session supplies the id that keys the per-session etag record, so requests
        // must arrive with a session attached.
        this.httpSession = (HttpSession)request.getAttributes().get("SERVLET_SESSION");
        super.setModifiable(false);
    }
    
	@Override
	protected Representation representItem(Variant variant) {
		try {
			Representation result=null;
	        TransactionContext.setSecurityContext(this.getSecurityContext());
	        // Fast path: if this session was last given etag "A" for the form and the client sends
	        // version "A", an empty text body is returned and the form is never read.
	        String etag=LatestForm.getETag(httpSession.getId(),formId);
	        if( etag!=null && etag.equals(version))
	        	return new StringRepresentation("", MediaType.TEXT_PLAIN);
	        
	        VirtualForm vform = VirtualFormOperator.readForm(formId);
	        VirtualFormSerializer vfs = new VirtualFormSerializer();
	        String xml = vfs.serialize(vform);
	        Form mainForm=vform.getMainForm();
	        
	        // Compares the client's version with the stored form's etag. With record "B", client
	        // "A" and form "A" the body is empty; with form "C" it is the XML. Either way the
	        // record then becomes the form's etag, so the next poll with that etag takes the fast
	        // path.
	        if( !version.equals(mainForm.getEtag()) ) {
		        result = new StringRepresentation(xml, MediaType.TEXT_XML);
		        result.setCharacterSet(CharacterSet.UTF_8);
	        }
	        else
	        	result = new StringRepresentation("", MediaType.TEXT_PLAIN);
	        LatestForm.setETag(httpSession.getId(),formId, mainForm.getEtag());
	        return result;
		}finally{
			// Runs on every exit, including the early empty return and any exception, and pairs
			// with the setSecurityContext call above.
			TransactionContext.close();
		}
	}

	@Override
	protected void removeItem() {
		
	}

  
}
