/*
 * Runs a form's triggers against one stored record on GET and answers with the plain body "S" on
 * success. The constructor reads formId, type and recordId from the route. representItem loads the
 * form and the record, builds an ExecutionContext in which that record is both current and
 * previous, registers it as the transaction's trigger context, and executes a TriggerAction
 * borrowed from the form's pool. A type of "before" runs only the pickup step instead of execute,
 * and the action is handed back to the pool in finally.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.process.TriggerAction;
import com.ixsatec.platform.ext.form.trigger.process.TriggerActionPoolFactory;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class ViewPickupResource extends ItemResource {
    private String formId;
    private String type;
    private String recordId;

    @SuppressWarnings("unchecked")
    public ViewPickupResource(Context context, Request request, Response response) {
        super(context, request, response);
        this.formId = (String) request.getAttributes().get("formId");
        this.type = (String) request.getAttributes().get("type");
        this.recordId = (String) request.getAttributes().get("recordId");
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"), new Binding());
        this.setItemContext(itemContext);
    }

    @Override
    protected Representation representItem(Variant variant) {
        TriggerAction ta = null;
        try {
            TransactionContext.setSecurityContext(getSecurityContext());
            Form form = Form.load(formId);
            // Only the id is set on a blank record, and the record's own context loads the stored
            // version, which then replaces this placeholder.
            Record r = new Record(form);
            r.setId(this.recordId);
            r = (Record) r.getContext().load(r);
            ExecutionContext ec = new ExecutionContext();
            ec.setCurrentRecord(r);
            // No edit is involved, so the single loaded record serves as both the current and the
            // previous state.
            ec.setPreviousRecord(r);
            TransactionContext.setTriggerContext(ec);
            // The context is registered on the transaction before these flags are set; because it
            // is the same object, later settings are still visible through it.
            ec.setBeforePersist(true);
            ec.setTriggerType("view");
            ta = TriggerActionPoolFactory.borrowFormulaEval(formId);
            // Any type other than "before", including null, runs the full execute.
            if ("before".equals(this.type)) {
                ta.executePickup(ec);
            } else {
                ta.execute(ec);
            }
            getResponse().setStatus(Status.SUCCESS_OK);
            return new StringRepresentation("S");
        } catch (Exception ex) {
            return this.handleException(ex.getMessage(), ex);
        } finally {
            // This runs on both the success and the exception path, keyed by the same formId used
            // to borrow.
            TriggerActionPoolFactory.returnFormulaEval(formId, ta);
        }
    }

    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
    }

    @Override
    protected void removeItem() {
    }

}
