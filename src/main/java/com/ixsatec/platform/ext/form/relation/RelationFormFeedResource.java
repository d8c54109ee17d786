/*
 * Form feed resource that narrows its bq query parameter for users who are not admins of the
 * requested space.
 */
package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.FormFeedResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class RelationFormFeedResource extends FormFeedResource {

	public RelationFormFeedResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		URIInstance inst=this.getUriInstance();
		String bq=(String)inst.getParams().get("bq");
		String spaceId=(String)request.getAttributes().get("spaceId");
		// The security context must be stored in TransactionContext before isAdmin is checked.
		TransactionContext.setSecurityContext(this.getSecurityContext());
		if(!TransactionContext.getSecurityContext().isAdmin(spaceId)){
			// The filter is appended with no separator, so bq "(a,eq,1)" becomes
			// "(a,eq,1)and(formacl.col_canmodify,gt,0)".
			bq=bq+"and(formacl.col_canmodify,gt,0)";
		}
		inst.getParams().put("bq", bq);
		this.setUriInstance(inst);
	}

}
