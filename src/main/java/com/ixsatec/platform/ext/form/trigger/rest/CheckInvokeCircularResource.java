/*
 * Answers a read with "ok" or with a plain-text message saying that another form's formula group
 * calls the current group and so forms a loop. The constructor takes the current form and group
 * and the trigger form and group from route attributes. representItem asks
 * GroupReferencePersister.checkCircular to fill a list of call entries, then keeps only entries
 * that start with the current form and group, and builds the message from the called form's label
 * and group label.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.process.GroupReferencePersister;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.List;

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
 * 检查两个组之间是否出现循环调用情况
 */
public class CheckInvokeCircularResource extends ItemResource {

    /**
     * Form id of the group being checked.
     */
    private String formId;

    /**
     * Group id of the group being checked.
     */
    private String groupId;

    /**
     * Form id of the group that would be triggered.
     */
    private String triggerFormId;

    /**
     * Group id of the group that would be triggered.
     */
    private String triggerGroupId;

    public CheckInvokeCircularResource(Context context, Request request, Response response) {
        super(context, request, response);
        formId = (String) request.getAttributes().get("formId");
        groupId = (String) request.getAttributes().get("groupId");
        triggerFormId = (String) request.getAttributes().get("triggerFormId");
        triggerGroupId = (String) request.getAttributes().get("triggerGroupId");
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),
                new Binding());
        setItemContext(itemContext);
    }

    @Override
    protected Representation representItem(Variant variant) {
        try {
            TransactionContext.setSecurityContext(this.getSecurityContext());
            this.getResponse().setStatus(Status.SUCCESS_OK);
            List<String> list = new ArrayList<String>();
            // checkCircular fills the list with pipe-separated entries whose four parts are read
            // below as source form, source group, calling form and calling group.
            GroupReferencePersister.checkCircular(formId, groupId,
                    triggerFormId, triggerGroupId, list);
            String error = "ok";
            // Each matching entry overwrites error, so when several match, the last one in the
            // list is reported; if none match the reply stays "ok".
            for (String s : list) {
                String[] tmp = s.split("\\|");
                // Entries whose first two parts are not the current form and group are skipped.
                if (!tmp[0].equals(formId) || !tmp[1].equals(groupId)) {
                    continue;
                }
                Form form = Form.load(tmp[2]);
                String groupLabel = form.getGroupLabel(tmp[3]);
                // The group id prefix picks the formula kind: "r" gives report formula, "h" gives
                // manual write-back, and anything else gives timed write-back. For example
                // "F1|g1|F2|h3" with formId F1 and groupId g1 loads F2 and names its h3 group as a
                // manual write-back caller.
                error = "出现循环调用，因为表单\"" + form.getLabel() + "\"的\"" + groupLabel + "\"组" + (tmp[3].startsWith("r") ? "报表公式" : (tmp[3].startsWith("h") ? "手动回写公式" : "时间触发回写公式")) + "调用了当前这组公式";
            }
            StringRepresentation result = new StringRepresentation(error, MediaType.TEXT_PLAIN);
            result.setCharacterSet(CharacterSet.UTF_8);
            return result;
        } catch (Exception ex) {
            // Failures go to handleException, and the method returns null.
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
