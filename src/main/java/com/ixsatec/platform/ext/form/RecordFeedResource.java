/*
 * Serves a feed of query-result rows from the "Record" item context as UTF-8 XML. The constructor
 * builds a URIInstance from the request's "query" attribute plus its formId and spaceId, and keeps
 * the servlet session. represent installs the caller's security context, fetches the feed through
 * getItemFeed and serializes each row with QueryResultRowSerializer. Whether it succeeds or fails,
 * it then drops the selector named by the URI's "selector" parameter and closes the transaction
 * context.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.relation.record.QueryResultRowSerializer;
import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.FeedSerializer;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.SelectorManager;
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

public class RecordFeedResource extends FeedResource {
	private HttpSession httpSession;
	
	public RecordFeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		setItemContext(itemContext);
		
		URIInstance uriInstance=new URIInstance();
		Object q= (Object) request.getAttributes().get("query");
		uriInstance.addParam("formId", request.getAttributes().get("formId"));
		uriInstance.addParam("spaceId", request.getAttributes().get("spaceId"));
		// A missing "query" attribute becomes an empty URI string rather than null.
		uriInstance.setUri(q==null?"":q.toString());
		setUriInstance(uriInstance);
		httpSession=(HttpSession) request.getAttributes().get("SERVLET_SESSION");
	}

	public Representation represent(Variant variant) throws ResourceException {
        Representation result=null;
		try {

	
	        // Binds a SessionTimeoutNotifier once per session under "MF_QUERYRESULT", so its
	        // unbind cleanup runs when the attribute leaves the session, for example when the
	        // session ends.
	        if(httpSession.getAttribute("MF_QUERYRESULT")==null) httpSession.setAttribute("MF_QUERYRESULT",new SessionTimeoutNotifier());

	        
	    	       		
           // Set before getItemFeed so that the feed lookup runs with the current caller's
           // security context.
           TransactionContext.setSecurityContext(getSecurityContext());
           
       
	       ItemFeed feed=getItemFeed();
	        FeedSerializer feedSerializer=new FeedSerializer();
	        feedSerializer.setSerializer(new QueryResultRowSerializer());	        
	        String qresult=feedSerializer.serialize(feed);
           
	    	result=new StringRepresentation(qresult,MediaType.TEXT_XML);
	        result.setCharacterSet(CharacterSet.UTF_8);
	        return result;
        
		} catch (Exception ex) {
			return handleException("查询Item Feed时出现异常", ex);
		} finally{
			// This runs on success and on failure, so the selector and the transaction context are
			// released on both paths.
			SelectorManager.dropSelector(this.getUriInstance().getString("selector"));
			TransactionContext.close();
		}
		
		
	}

}
