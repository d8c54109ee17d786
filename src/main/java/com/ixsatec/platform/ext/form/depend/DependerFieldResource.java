/*
 * Serves, for a GET, the result of DependFieldsFinder.findDependers for the form id and field name
 * taken from the request attributes. The form is read as a VirtualForm, and the transaction
 * context is closed on every exit from representItem. Write and delete operations throw.
 */
package com.ixsatec.platform.ext.form.depend;

import com.ixsatec.platform.ext.form.relation.VirtualForm;
import com.ixsatec.platform.ext.form.relation.VirtualFormOperator;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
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
 * 查找依赖指定字段的字段列表.
 */
public class DependerFieldResource extends ItemResource
{
    private String spaceId;

    private String fieldName;

    private String formId;

    public DependerFieldResource(Context context, Request request, Response response)
    {
        super(context, request, response);
        this.spaceId = (String) request.getAttributes().get("spaceId");
        this.fieldName = (String) request.getAttributes().get("fieldName");
        this.formId = (String) request.getAttributes().get("formId");
        // Uses the "Form" context directory with an empty Groovy Binding; representItem reads the
        // form through VirtualFormOperator instead of this context.
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),
                new Binding());
        setItemContext(itemContext);
    }

    @Override
    public void acceptRepresentation(Representation entity) throws ResourceException
    {
        // Unsupported operations throw a plain RuntimeException with a "not implemented" message,
        // not a ResourceException.
        throw new RuntimeException("该接口未实现");
    }

    @Override
    public void storeRepresentation(Representation entity) throws ResourceException
    {
        throw new RuntimeException("该接口未实现");
    }

    @Override
    protected Representation representItem(Variant variant)
    {
        try
        {
            Representation result = null;
            // The request's security context is installed before the form is read, and is released
            // in the finally block below.
            TransactionContext.setSecurityContext(this.getSecurityContext());
            VirtualForm vform = VirtualFormOperator.readForm(this.formId);
            new DependFieldsFinder();
            // findDependers looks the other way from findDependFields in DependFieldResource, and
            // its string is returned unchanged as a text/xml body in UTF-8.
            result = new StringRepresentation(DependFieldsFinder.findDependers(vform, this.fieldName),
                    MediaType.TEXT_XML);
            result.setCharacterSet(CharacterSet.UTF_8);
            return result;
        }
        finally
        {
            // Closes the transaction context even when readForm or findDependers throws, so no
            // request leaves it open.
            TransactionContext.close();
        }
    }

    @Override
    protected void removeItem()
    {
        throw new RuntimeException("该接口未实现");
    }

    @Override
    public void removeRepresentations() throws ResourceException
    {
        throw new RuntimeException("该接口未实现");
    }
}
