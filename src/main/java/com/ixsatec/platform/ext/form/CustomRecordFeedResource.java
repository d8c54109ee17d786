/*
 * Serves the records of a custom query as UTF-8 XML. The constructor turns the route's formId,
 * spaceId and query attributes into a URI instance. represent hands that instance and the
 * request's security context to a query template and returns the XML it builds.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.html.QuerySpryHtmlTemplate;
import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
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

public class CustomRecordFeedResource extends FeedResource {

    public CustomRecordFeedResource(Context context, Request request, Response response) {
       super(context, request, response);
       ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
       this.setItemContext(itemContext);
       URIInstance uriInstance = new URIInstance();
       Object query=request.getAttributes().get("query");
       uriInstance.addParam("formId",request.getAttributes().get("formId"));
       uriInstance.addParam("spaceId",request.getAttributes().get("spaceId"));
       // A missing query attribute becomes an empty URI rather than the text null.
       uriInstance.setUri(query==null?"":query.toString());
       this.setUriInstance(uriInstance);
    }

    @Override
    public Representation represent(Variant variant) throws ResourceException {
       Representation result = null;
       try {
            TransactionContext.setSecurityContext(getSecurityContext());
            QuerySpryHtmlTemplate template = new QuerySpryHtmlTemplate();
            // The security context is set on the line above, so reading it back here gives the
            // template the current request's context.
            template.setInstance(getUriInstance(),TransactionContext.getSecurityContext());
            result = new StringRepresentation(template.getRecordXml(null), MediaType.TEXT_XML);
            result.setCharacterSet(CharacterSet.UTF_8);
       }
       catch(Exception ex) {
             // Any failure becomes the response that handleException builds. The finally block
             // still closes the transaction context before that return completes.
             return handleException("查询自定义查询XML时出现异常", ex);
       }
       finally{
            TransactionContext.close();
       }
       return result;
    }

}
