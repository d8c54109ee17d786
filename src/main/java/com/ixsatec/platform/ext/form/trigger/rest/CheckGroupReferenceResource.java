/*
 * Serves, as UTF-8 plain text, the reference information for one formula group of a form, or for
 * the whole form when no group is given. The constructor reads formId and groupId from the
 * request's route attributes and builds an item context from the "Form" context directory.
 * representItem installs the caller's security context and then delegates to
 * GroupReferencePersister. Writes and deletes are accepted but do nothing.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.trigger.process.GroupReferencePersister;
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
 * 检查组引用的指定公式组
 */
public class CheckGroupReferenceResource extends ItemResource {

    /**
     * Form id taken from the "formId" route attribute; it is passed on unchecked.
     */
    private String formId;

    /**
     * Optional group id; null selects the whole-form report.
     */
    private String groupId;

    public CheckGroupReferenceResource(Context context, Request request, Response response) {
        super(context, request, response);
        formId = (String) request.getAttributes().get("formId");
        groupId = (String) request.getAttributes().get("groupId");
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),
                new Binding());
        setItemContext(itemContext);
    }

    @Override
    protected Representation representItem(Variant variant) {
        try {
            // The security context is set first so that the persister calls below run as the
            // requesting user.
            TransactionContext.setSecurityContext(this.getSecurityContext());
            this.getResponse().setStatus(Status.SUCCESS_OK);
            StringRepresentation result = null;
            // With a group id only that group's references are reported, for example formId F1 and
            // groupId g1 give groupReferenceInfo("F1", "g1").
            if (groupId != null) {
                result = new StringRepresentation(GroupReferencePersister.groupReferenceInfo(formId, groupId), MediaType.TEXT_PLAIN);
            } else {
                result = new StringRepresentation(GroupReferencePersister.formReferenceInfo(formId), MediaType.TEXT_PLAIN);
            }
            result.setCharacterSet(CharacterSet.UTF_8);
            return result;
        } catch (Exception ex) {
            // Errors go to handleException, and null is returned so no body is produced.
            this.handleException(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Storing is a no-op; this resource only answers reads.
     */
    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {

    }

    /**
     * Deletion is likewise a no-op.
     */
    @Override
    protected void removeItem() {

    }
}
