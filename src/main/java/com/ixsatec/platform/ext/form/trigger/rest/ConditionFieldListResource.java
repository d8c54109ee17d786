/*
 * Serves, for the form named by the request's formId attribute, an XML feed listing that form and
 * the forms directly related to it, each with the fields usable in conditions. The constructor
 * reads the id and builds an item context; representItem loads each form, filters its fields and
 * writes entries into a buffer returned as UTF-8 text/xml. A related id may carry an underscore
 * suffix naming a field of the main form, which adds relation attributes to that entry.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.FormRelationOperator;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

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

public class ConditionFieldListResource extends ItemResource {
    private String formId;


    @SuppressWarnings("unchecked")
    public ConditionFieldListResource(Context context, Request request, Response response) {
        super(context, request, response);
        this.formId = (String)request.getAttributes().get("formId");
        // The item context is built over the "Form" directory with an empty Groovy Binding.
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"), new Binding());
        this.setItemContext(itemContext);

    }


    @Override
    protected Representation representItem(Variant variant) {
        try {
            FormRelationOperator fro = new FormRelationOperator();
            List<String> relateFormIds = fro.directRelateFormsByFormId(this.formId);
            // Putting the requested form at index 0 makes it the first entry, and it is counted in
            // totalCount.
            relateFormIds.add(0, this.formId);
            StringBuffer sb = new StringBuffer();
            sb.append("<feed>");
            sb.append("<totalCount>" + relateFormIds.size() + "</totalCount>");
            // Loaded once because relation field labels are looked up on the requested form, not
            // on the related one.
            Form mainForm = Form.load(this.formId);
            for (String formId : relateFormIds) {
                // For example "F2_customer" splits into ["F2", "customer"]: form F2 is loaded, and
                // "customer" becomes relationFieldName with its label taken from the main form; a
                // plain "F2" gets no relation attributes.
                String[] parts = formId.split("_");
                formId = parts[0];
                Form form = Form.load(formId);
                sb.append("<entry><id>" + form.getId() + "</id>");
                if (parts.length > 1) {
                    sb.append(
                            "<content><form label=\"" + escapeXml(form.getLabel()) +
                            "\" relationFieldName=\"" + parts[1] + "\" relationFieldLabel=\"" + escapeXml(mainForm.fieldLabel(parts[1])) + "\"><fields>");
                } else {
                    sb.append("<content><form label=\"" + escapeXml(form.getLabel()) + "\"><fields>");
                }
                for (String fieldName : form.getFieldNames()) {
                    String fieldType = form.fieldType(fieldName);
                    // Fields of any of these seven types are left out of the list.
                    if ("comment".equals(fieldType) ||
                            "webpage".equals(fieldType) ||
                            "html".equals(fieldType) ||
                            "webpage2".equals(fieldType) ||
                            "image".equals(fieldType) ||
                            "attachment".equals(fieldType) ||
                            "embed".equals(fieldType)) {
                        continue;
                    }
                    // A reference field is judged by its sourceFieldType attribute, using the same
                    // seven-type list.
                    if ("reference".equals(fieldType)) {
                        String sfieldType = form.fieldAttr(fieldName, "sourceFieldType");
                        if ("comment".equals(sfieldType) ||
                                "webpage".equals(sfieldType) ||
                                "html".equals(sfieldType) ||
                                "webpage2".equals(sfieldType) ||
                                "image".equals(sfieldType) ||
                                "attachment".equals(sfieldType) ||
                                "embed".equals(sfieldType)) {
                            continue;
                        }
                    }
                    // Fields the form's ACL checker does not allow to be queried are omitted.
                    if (!form.getFieldAclChecker().canQuery(fieldName)) {
                        continue;
                    }
                    sb.append("<field name=\"" + fieldName + "\" label=\"" + escapeXml(form.fieldLabel(fieldName)) + "\" type=\"" + fieldType + "\" sourceFieldType=\"" + form.fieldAttr(fieldName, "sourceFieldType") + "\"/>");
                }
                sb.append("</fields></form></content></entry>");
            }
            sb.append("</feed>");
            getResponse().setStatus(Status.SUCCESS_OK);
            StringRepresentation result = new StringRepresentation(sb.toString(), MediaType.TEXT_XML);
            result.setCharacterSet(CharacterSet.UTF_8);
            return result;
        } catch (Exception ex) {
            // Any failure is passed to handleException with its message, and the method then
            // returns null.
            this.handleException(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Storing and removing are no-ops, so only reading has an effect.
     */
    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
    }

    @Override
    protected void removeItem() {
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again; "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

}
