/*
 * Checks a trigger's target formula in a form definition that arrives as XML in a POST body and is
 * deserialized through the "Form" item context. The route supplies an optional item label and a
 * combined group-and-trigger segment, which the constructor decodes and splits. When an item label
 * is present, the target formula's fields and syntax are checked; otherwise the trigger's filter
 * group is checked. Either check returns an empty string when nothing is wrong, or error text
 * otherwise, and acceptRepresentation wraps that result in an XML entry flagged "success" or
 * "fail".
 */
package com.ixsatec.platform.ext.form.trigger.rest;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionFormulaEval;
import com.ixsatec.platform.ext.form.trigger.process.FilterGroupChecker;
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
 * 检查触发器目标公式的语法
 */
public class CheckTriggerTargetFormulaSyntaxResource extends ItemResource {
    private String itemLabel;
    private String triggerLabel;
    private String groupId;

    @SuppressWarnings("unchecked")
    public CheckTriggerTargetFormulaSyntaxResource(Context context, Request request, Response response) {
        super(context, request, response);
        // Each request gets a fresh Binding, and this item context is what acceptRepresentation
        // later uses to deserialize the posted XML.
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"), new Binding());
        this.setItemContext(itemContext);
        try{
            this.itemLabel =(String)request.getAttributes().get("itemLabel");
            // The item label is optional and is decoded only when present, because its absence is
            // what selects checkFilterGroup in acceptRepresentation.
            if(itemLabel!=null)
           this.itemLabel= URLDecoder.decode(itemLabel, "UTF-8");
            this.triggerLabel=URLDecoder.decode((String)request.getAttributes().get("triggerLabel"), "UTF-8");
            this.triggerLabel=URLDecoder.decode((String)request.getAttributes().get("triggerLabel"), "UTF-8");
            // The trigger label attribute holds the group id and the trigger label joined by a
            // comma, so "g1,t2" gives groupId "g1" and triggerLabel "t2". Any exception here is
            // swallowed, and the fields keep what was already assigned: with no comma, groupId and
            // triggerLabel both hold the whole decoded string.
            String[] parts = triggerLabel.split(",");
            this.groupId = parts[0];
            this.triggerLabel = parts[1];
        } catch(Exception ex) {
            //use default value
        }
    }

    @Override
    public void acceptRepresentation(Representation entity) throws ResourceException {
        try {
            // The security context is placed on the transaction before deserializing, and the
            // finally block closes the TransactionContext on both success and failure.
            TransactionContext.setSecurityContext(getSecurityContext());
            String xml = streamToString(entity.getStream());
            Form form = (Form) getItemContext().deserialize(xml);

            String flag = "success";
            String info = null;
            if (itemLabel != null) {
                info = check(form);
            }
            else {
                info = checkFilterGroup(form);
            }
            // Any non-empty message counts as failure, and that same text becomes the body of the
            // info element.
            if (info.length() > 0) {
                flag = "fail";
            }
            // The message is wrapped in CDATA so that angle brackets in error text are not read as
            // markup.
            info = "<entry><content><info flag=\"" + flag + "\"><![CDATA[" + info + "]]></info></content></entry>";
            Representation result = new StringRepresentation(info, MediaType.TEXT_XML);
            result.setCharacterSet(CharacterSet.UTF_8);
            getResponse().setStatus(Status.SUCCESS_OK);
            getResponse().setEntity(result);
        } catch (Exception ex) {
            handleException("检查公式语法时出现异常", ex);
        } finally {
            TransactionContext.close();
        }

    }

    private String checkFilterGroup(Form form) {
        return FilterGroupChecker.checkTarget(form, triggerLabel);
    }

    /**
     * The field check runs first; only when it reports nothing is the trigger built and its
     * update-filter evaluation error for this item label examined.
     */
    private String check(Form form) {
        String info = TargetFormulaFieldsChecker.check(form, triggerLabel, itemLabel, groupId);

        StringBuffer sb = new StringBuffer();
        if (info.length() > 0) {
            sb.append(info);
        }
        else {
            ExecutionFormulaEval fe = TriggerBuilder.build(form, groupId, triggerLabel).getEfeval();
            // When no error is recorded for the item yet, getUpdateFilterData is invoked and the
            // error map is read a second time.
            EvalError ee = (EvalError) ((Map) fe.getUpdateFilterEvalErrors()).get(this.itemLabel);
            String flag = "success";
            if (ee == null) {
                fe.getUpdateFilterData();
                ee = (EvalError) ((Map) fe.getUpdateFilterEvalErrors()).get(this.itemLabel);
            }
            if (ee != null) {
                // A recorded error does not on its own mean failure: SyntaxErrorTranslator decides
                // the flag, and only "fail" adds translated text.
                flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
            }
            if (flag.equals("fail")) {
                 String errorInfo = SyntaxErrorTranslator.translate(ee);
                sb.append(errorInfo);
            }
        }
        return sb.toString();
    }

    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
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
