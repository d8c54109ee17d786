/*
 * Runs a form's triggers manually, with trigger type "hand", on POST against the records selected
 * by the request query. The constructor reads formId, spaceId and groupId from the route, builds a
 * URIInstance whose URI is the query, and passes it to RecordFeedChecker with the security context
 * before any request handling. acceptRepresentation borrows a pooled TriggerAction for the form,
 * executes it as system inside a transaction, commits, and replies with a localized completion
 * message; any exception rolls the transaction back. The finally block returns the action to the
 * pool, clears run-as-system, drops the URI's selector and closes the transaction context.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.security.RecordFeedChecker;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.process.TriggerAction;
import com.ixsatec.platform.ext.form.trigger.process.TriggerActionPoolFactory;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.SelectorManager;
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

public class HandTriggerResource extends ItemResource {
    private String formId;
    private String spaceId;
    private String groupId;
    private URIInstance uriInstance;

    @SuppressWarnings("unchecked")
    public HandTriggerResource(Context context, Request request, Response response) {
        super(context, request, response);
        this.formId = (String) request.getAttributes().get("formId");
        this.spaceId = (String) request.getAttributes().get("spaceId");
        this.groupId = (String) request.getAttributes().get("groupId");
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"), new Binding());
        this.setItemContext(itemContext);
        uriInstance = new URIInstance();
        Object query = request.getAttributes().get("query");

        uriInstance.addParam("formId", request.getAttributes().get("formId"));
        uriInstance.addParam("spaceId", request.getAttributes().get("spaceId"));


        // A missing query becomes an empty URI rather than null.
        uriInstance.setUri(query == null ? "" : query.toString());

        // This runs in the constructor, so it happens before acceptRepresentation is reached.
        RecordFeedChecker.check(uriInstance, formId, spaceId, this.getSecurityContext());
    }


    @Override
    public void acceptRepresentation(Representation entity) throws ResourceException {
        // The action is declared outside the try so that finally returns it to the pool only when
        // borrowing succeeded.
        TriggerAction ta = null;
        try {
            TransactionContext.setSecurityContext(getSecurityContext());
            TransactionContext.begin();
            ta = TriggerActionPoolFactory.borrowFormulaEval(formId);
            ExecutionContext ec = new ExecutionContext();
            ec.setGroupId(groupId);
            ec.setTriggerType("hand");
            ec.setContextRecords(this.uriInstance);
            // Run-as-system is turned on only after the execution context is prepared, and it is
            // removed in finally whatever the outcome.
            TransactionContext.setRunAsSystem(true);
            ta.execute(ec);
            // The commit comes before the response is built, so a commit failure lands in the
            // catch and is rolled back.
            TransactionContext.commit();
            StringRepresentation result =
                    new StringRepresentation(MessageBundle.getMessage("record.execFinished",
                            TransactionContext.getCurrentI18N()), MediaType.TEXT_PLAIN);
            result.setCharacterSet(CharacterSet.UTF_8);
            getResponse().setStatus(Status.SUCCESS_OK);
            getResponse().setEntity(result);

        } catch (Exception ex) {
            TransactionContext.rollback();
            this.handleException(ex.getMessage(), ex);
        } finally {
            if (ta != null) {
                // The action goes back under the same formId key it was borrowed with.
                TriggerActionPoolFactory.returnFormulaEval(formId, ta);
            }
            TransactionContext.removeRunAsSystem();
            // The selector named by the URI's "selector" parameter is dropped even when execution
            // failed.
            SelectorManager.dropSelector(uriInstance.getString("selector"));
            TransactionContext.close();
        }
    }

    @Override
    protected Representation representItem(Variant variant) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {

    }


    @Override
    protected void removeItem() {

    }
}
