/*
 * Serves trigger logs as UTF-8 XML on GET. The constructor packs the route's spaceId and the query
 * string into a URIInstance, and represent hands that instance to LogFinder, whose string result
 * becomes the response body.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.trigger.exec.LogFinder;
import com.ixsatec.platform.model.base.uri.URIInstance;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class LogsResource extends Resource {
    private URIInstance uriInstance;
    private String spaceId;
    private String query;

    public LogsResource(Context context, Request request, Response response) {
        super(context, request, response);
        getVariants().add(new Variant(MediaType.TEXT_XML));
        // A resource that is not modifiable makes Restlet refuse modifying methods, leaving only
        // reads.
        setModifiable(false);

        this.spaceId = (String) request.getAttributes().get("spaceId");
        this.query = (String) request.getAttributes().get("query");
        uriInstance = new URIInstance();

        Object query = request.getAttributes().get("query");

        uriInstance.addParam("spaceId", request.getAttributes().get("spaceId"));
        // An absent query gives an empty URI instead of null.
        uriInstance.setUri(query == null ? "" : query.toString());

    }

    @Override
    public Representation represent(Variant variant) throws ResourceException {

        getResponse().setStatus(Status.SUCCESS_OK);
        // A new LogFinder is created for each request, and its output is sent unchanged as
        // text/xml.
        StringRepresentation result = new StringRepresentation(new LogFinder().find(uriInstance), MediaType.TEXT_XML);
        result.setCharacterSet(CharacterSet.UTF_8);
        return result;
    }
}
