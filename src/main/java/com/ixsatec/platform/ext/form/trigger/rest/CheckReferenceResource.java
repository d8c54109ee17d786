/*
 * Serves, as UTF-8 plain text, the reference information for one field of a form, or for the whole
 * form when no field name is routed. The constructor reads formId and fieldName from route
 * attributes and builds an item context from the "Form" context directory. representItem sets the
 * security context and then delegates to FieldReferencePersister. Writes and deletes do nothing.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.trigger.process.FieldReferencePersister;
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
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * 检查字段或字段读取组对字段的引用
 */
public class CheckReferenceResource extends ItemResource {

    /**
     * Form id from the "formId" route attribute.
     */
    private String formId;

    /**
     * Optional field name; null switches to the whole-form report.
     */
    private String fieldName;

    public CheckReferenceResource(Context context, Request request, Response response) {
        super(context, request, response);
        formId = (String) request.getAttributes().get("formId");
        fieldName = (String) request.getAttributes().get("fieldName");
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),
                new Binding());
        setItemContext(itemContext);
    }

    @Override
    protected Representation representItem(Variant variant) {
        try {
            // The security context must be in place before the persister lookups run.
            TransactionContext.setSecurityContext(this.getSecurityContext());
            this.getResponse().setStatus(Status.SUCCESS_OK);
            StringRepresentation result = null;
            // A field name limits the report to that field, for example fieldReferenceInfo("F1",
            // "amount"); otherwise formReferenceInfo covers the form.
            if (fieldName != null) {
                result = new StringRepresentation(FieldReferencePersister.fieldReferenceInfo(formId, fieldName), MediaType.TEXT_PLAIN);
            } else {
                result = new StringRepresentation(FieldReferencePersister.formReferenceInfo(formId), MediaType.TEXT_PLAIN);
            }
            result.setCharacterSet(CharacterSet.UTF_8);
            return result;
        } catch (Exception ex) {
            // Errors are passed to handleException, and null is returned with no body.
            this.handleException(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Storing is a no-op.
     */
    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {

    }

    /**
     * Deletion is a no-op.
     */
    @Override
    protected void removeItem() {

    }
}
