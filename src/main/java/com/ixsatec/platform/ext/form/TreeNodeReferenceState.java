/*
 * Answers "true" or "false" to whether any record of a form refers to a tree node, or to the extra
 * nodes the form adds for it, through a given field. The constructor reads formId from the
 * request, and reads fieldName and nodeId from the "params" URI. representState builds a query
 * limited to one row and checks the feed's total count.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemStateResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class TreeNodeReferenceState extends ItemStateResource {
	private String formId;
	private String fieldName;
	private String nodeId;
	
	public TreeNodeReferenceState(Context context, Request request,
			Response response) {
		super(context, request, response);
		formId=(String) request.getAttributes().get("formId");
		ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		setItemContext(itemContext);
		URIInstance uriInstance=new URIInstance();
		Object q= (Object) request.getAttributes().get("params");
		uriInstance.setUri(q==null?"":q.toString());
		setUriInstance(uriInstance);
		fieldName=uriInstance.getString("fieldName");
		nodeId=uriInstance.getString("nodeId");
	}

	

	protected Representation representState(Variant variant) {
		URIInstance uri=new URIInstance();
        uri.addParam("formId", formId);
		// Only one row is fetched, because the answer depends only on whether at least one match
		// exists.
		uri.addParam("start", "0");
		uri.addParam("limit","1");

		// The query starts as "<field>(in):<nodeId>", for example "dept(in):7", and the form's
		// sub-node string for that field and node is appended unchanged.
		String bq=fieldName+"(in):"+nodeId; 
        Form form=Form.load(formId);
        String cstr=form.getSubNodeString(fieldName,nodeId);
		bq+=cstr;  
		uri.addParam("bq",bq);
		ItemFeed feed=getItemContext().find(uri);
		Representation result=null;
		// A null feed and a count below 1 both mean no reference; the bare word is sent as
		// text/xml.
		if(feed==null||feed.getTotalCount()<1){
			result=new StringRepresentation("false",MediaType.TEXT_XML);
		}else{
			result=new StringRepresentation("true",MediaType.TEXT_XML);
		}
        result.setCharacterSet(CharacterSet.UTF_8);
        // Closes the item context once the answer is built.
        getItemContext().close();
		return result;
	}

}
