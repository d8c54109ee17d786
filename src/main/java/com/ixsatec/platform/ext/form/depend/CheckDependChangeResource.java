/*
 * Read-only REST resource that reports whether a record's dependent fields have changed. The
 * constructor takes the form and record ids from the request attributes. A GET loads the full
 * record through a "Record" item context and returns true or false as text. Every write and delete
 * operation throws.
 */
package com.ixsatec.platform.ext.form.depend;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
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

public class CheckDependChangeResource extends ItemResource
{
    private String spaceId;

    private String recordId;

    private String formId;

    public CheckDependChangeResource(Context context, Request request, Response response)
    {
        super(context, request, response);
        this.spaceId = (String) request.getAttributes().get("spaceId");
        this.recordId = (String) request.getAttributes().get("recordId");
        this.formId = (String) request.getAttributes().get("formId");
        // Built from the "Record" context directory with an empty Groovy Binding; representItem
        // loads the record through it.
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"),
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
        Representation result = null;
        TransactionContext.setSecurityContext(this.getSecurityContext());
        Form form = Form.load(this.formId);
        // A Record holding only its form and id serves as the key; load returns the full record,
        // which replaces it.
        Record record = new Record(form);
        record.setId(this.recordId);
        record = (Record) this.getItemContext().load(record);
        // The boolean joined with "" becomes the body "true" or "false", labeled text/xml and
        // encoded as UTF-8.
        result = new StringRepresentation(DependFieldsFinder.isDependChanged(record) + "", MediaType.TEXT_XML);
        result.setCharacterSet(CharacterSet.UTF_8);
        return result;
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
