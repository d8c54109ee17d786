/*
 * Checks one assignment expression of a write-back trigger for a field. A POST carries the form as
 * XML, and the reply is an XML entry whose info flag is success or fail, with any message in
 * CDATA. The constructor decodes the field name and a "groupId,label" trigger key from route
 * attributes. acceptRepresentation deserializes the form, runs check, and closes the transaction
 * context in every case. check first runs the field-level checker; only if that finds nothing does
 * it build the trigger's evaluator and look up the syntax error recorded for the field.
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionFormulaEval;
import com.ixsatec.platform.ext.form.trigger.process.TargetFormulaFieldsChecker;
import com.ixsatec.platform.ext.form.trigger.process.TriggerBuilder;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.net.URLDecoder;
import java.util.Map;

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
 * 检查回写公式中赋值表达式语法正确性
 */
public class CheckTriggerAssignmentFormulaSyntaxResource extends ItemResource {

    /**
     * Trigger label, split out of the decoded "groupId,label" attribute.
     */
    private String triggerLabel;

    private String fieldName;

    private String groupId;

    /**
     * Decoding failures are swallowed. A missing attribute, or a key without a comma, leaves the
     * fields null or part-set: with "g1" alone, groupId becomes "g1", tmp[1] throws, and
     * triggerLabel keeps the whole string "g1".
     */
    public CheckTriggerAssignmentFormulaSyntaxResource(Context context, Request request, Response response) {
        super(context, request, response);
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"),
                new Binding());
        setItemContext(itemContext);
        try {
            fieldName = URLDecoder.decode((String) request.getAttributes().get("fieldName"), "UTF-8");
            triggerLabel = URLDecoder.decode((String) request.getAttributes().get("triggerLabel"), "UTF-8");
            // For example "g1,Trigger A" gives groupId "g1" and triggerLabel "Trigger A"; text
            // after a second comma is dropped.
            String[] tmp = triggerLabel.split(",");
            groupId = tmp[0];
            triggerLabel = tmp[1];
        } catch (Exception ex) {

        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void acceptRepresentation(Representation entity) throws ResourceException {
        try {
            TransactionContext.setSecurityContext(this.getSecurityContext());
            String xml = streamToString(entity.getStream());
            Form form = (Form) this.getItemContext().deserialize(xml);
            String flag = "success";
            String info = check(form);
            // Any non-empty text from check, whether a field problem or a translated syntax error,
            // marks the result as fail.
            if (info.length() > 0) {
                flag = "fail";
            }
            // The message is placed inside CDATA so that markup characters in it do not break the
            // reply XML.
            info = "<entry><content><info flag=\"" + flag + "\"><![CDATA[" + info + "]]></info></content></entry>";
            Representation result = new StringRepresentation(info, MediaType.TEXT_XML);
            result.setCharacterSet(CharacterSet.UTF_8);
            this.getResponse().setStatus(Status.SUCCESS_OK);
            this.getResponse().setEntity(result);
        } catch (Exception ex) {
            this.handleException("检查公式语法时出现异常", ex);
        } finally {
            // The transaction context is closed even when deserializing or checking throws.
            TransactionContext.close();
        }
    }

    @SuppressWarnings("unchecked")
    private String check(Form form) {
        // A non-empty field-check result is returned as is, and the expression is not evaluated.
        String info = TargetFormulaFieldsChecker.checkAssignment(form, triggerLabel, fieldName, groupId);
        StringBuffer sb = new StringBuffer();
        if (info.length() > 0) {
            sb.append(info);
        } else {
            ExecutionFormulaEval fe = TriggerBuilder.build(form, groupId, triggerLabel).getEfeval();
            String flag = "success";
            EvalError ee = null;
            // Those two modes keep their errors in the context map; other triggers use the target
            // map. The same lookup-then-evaluate pattern applies to both.
            if (fe.isOpenup() || fe.isPickup()) {
                ee = (EvalError) ((Map) fe.getContextEvalErrors()).get(fieldName);
                if (ee == null) {
                    // No cached error yet, so the context assignment data is evaluated for its
                    // side effect of filling the error map, and the map is read again.
                    fe.getContextAssignmentData();
                    ee = (EvalError) ((Map) fe.getContextEvalErrors()).get(fieldName);
                }
                if (ee != null) {
                    flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
                }
            } else {
                ee = (EvalError) ((Map) fe.getTargetEvalErrors()).get(fieldName);
                if (ee == null) {
                    // Same as above for the target side: evaluating the assignment data records
                    // any error for the field.
                    fe.getAssignmentData();
                    ee = (EvalError) ((Map) fe.getTargetEvalErrors()).get(fieldName);
                }
                if (ee != null) {
                    flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
                }
            }
            // Only a "fail" flag adds the translated message; any other flag leaves the output
            // empty, which the caller reports as success.
            if (flag.equals("fail")) {
                String errorInfo = SyntaxErrorTranslator.translate(ee);
                sb.append(errorInfo);
            }
        }
        return sb.toString();
    }

    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
        // Only POST is supported; the other operations throw.
        throw new RuntimeException("该方法未实现");
    }

    @Override
    protected void removeItem() {
        throw new RuntimeException("该方法未实现");
    }

    @Override
    protected Representation representItem(Variant variant) {
        throw new RuntimeException("该方法未实现");
    }
}
