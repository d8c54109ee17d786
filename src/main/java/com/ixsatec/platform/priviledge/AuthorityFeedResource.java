/*
 * Serves the Authority feed, limited to the workspace named by the request's spaceId attribute.
 * The constructor binds an Authority item context, reads the query string into a URIInstance, and
 * appends a workspaceId filter to its bq parameter before handing the URI to the feed.
 */
package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public class AuthorityFeedResource extends FeedResource {

    private String spaceId;


    public AuthorityFeedResource(Context context, Request request, Response response) {
        super(context, request, response);
        //获取上下文对象
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Authority"), new Binding());
        this.setItemContext(itemContext);


        spaceId = (String) request.getAttributes().get("spaceId");

        URIInstance uriInstance = new URIInstance();

        Object query = request.getAttributes().get("query");

        // A missing query attribute becomes an empty URI, so bq comes back null and the workspace
        // filter stands alone.
        uriInstance.setUri(query == null ? "" : query.toString());
        String bq = uriInstance.getString("bq");

        if(bq==null){
             bq = "(workspaceId,eq,"+spaceId+")";
        }else{
            // The filter is appended directly after the existing bq. For example, bq "(name,eq,x)"
            // with space s1 becomes "(name,eq,x)and(workspaceId,eq,s1)".
            bq += "and(workspaceId,eq,"+spaceId+")";
        }

        uriInstance.getParams().put("bq",bq);
        this.setUriInstance(uriInstance);
    }
}
