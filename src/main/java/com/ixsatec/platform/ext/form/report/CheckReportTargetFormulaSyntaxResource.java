/*
 * Serves a POST that syntax-checks report formulas of a form sent in the request body. The
 * constructor reads the item label and the "groupId,label" attribute. acceptRepresentation
 * deserializes the form and checks either one item's filter formula through a built reporter or
 * the whole report target through FilterGroupChecker. It answers with an XML entry whose info flag
 * is success or fail. The other request handlers throw, so acceptRepresentation is the only one
 * that serves requests.
 */
package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.trigger.process.FilterGroupChecker;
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
 * 公式语法检查
 * 
 */
public class CheckReportTargetFormulaSyntaxResource extends ItemResource {

    /**
     * Optional; when null, the whole report target is checked instead of one item's formula.
     */
    private String itemLabel;// 数据项
    private String reportLabel;// 数据公式组
    private String groupId;

    public CheckReportTargetFormulaSyntaxResource(Context context,
            Request request, Response response) {
        super(context, request, response);

        // Binds the item context to the Form directory with an empty Groovy binding, so the
        // request body can later be deserialized into a Form.
        ItemContext icontext = ItemContextBuilder.createItemContext(
                ContextDirectory.getDirectory("Form"), new Binding());
        setItemContext(icontext);

        try {
            itemLabel = (String) request.getAttributes().get("itemLabel");
            if (itemLabel != null)
                itemLabel = URLDecoder.decode(itemLabel, "UTF-8");

            // For example g1,Monthly gives groupId g1 and reportLabel Monthly, while g1,a,b drops
            // everything after the second comma. Without a comma, sa[1] throws and the empty catch
            // swallows it, leaving both groupId and reportLabel holding the whole decoded text.
            reportLabel = URLDecoder.decode((String) request.getAttributes()
                    .get("reportLabel"), "UTF-8");
            // reportLabel is "groupId,label"
            String[] sa = reportLabel.split(",");
            groupId = sa[0];
            reportLabel = sa[1];
        } catch (Exception ex) {
        }
    }

    @Override
    public void acceptRepresentation(Representation entity)
            throws ResourceException {
        try {
            // Installed before deserializing so the check runs under the caller's security
            // context; the finally block closes the transaction context on every path.
            TransactionContext.setSecurityContext(getSecurityContext());

            String content = streamToString(entity.getStream());
            Form form = (Form) getItemContext().deserialize(content);

            String flag = "success";

            String info = null;
            if (itemLabel != null)
                info = check(form);
            else
                info = checkFilterGroup(form);

            // Both checkers return an empty string when nothing is wrong, so any text at all marks
            // the check as failed.
            if (info.length() > 0)
                flag = "fail";

            info = "<entry><content><info flag=\"" + flag
                    + "\"><![CDATA[" + info + "]]></info></content></entry>";

            Representation rep = new StringRepresentation(info,
                    MediaType.TEXT_XML);
            rep.setCharacterSet(CharacterSet.UTF_8);
            getResponse().setStatus(Status.SUCCESS_OK);
            getResponse().setEntity(rep);

        } catch (Exception e) {
            handleException("\u68c0\u67e5\u516c\u5f0f\u8bed\u6cd5\u65f6\u51fa\u73b0\u5f02\u5e38", e);
        } finally {
            TransactionContext.close();
        }
    }

    private String checkFilterGroup(Form form) {

        return FilterGroupChecker.checkReportTarget(form, reportLabel);
    }

    private String check(Form form) {
        StringBuffer sb = new StringBuffer();

        ReportFormulaEval fe = ReporterBuilder.build(form, groupId, reportLabel).getRfeval();
        // Errors from an earlier evaluation are looked up first. Only when none exists for this
        // item is getUpdateFilterData called, with its result ignored, so that the evaluator fills
        // its error map; then the lookup is repeated.
        EvalError ee = (EvalError) ((Map) fe.getUpdateFilterEvalErrors()).get(itemLabel);

        String flag = "success";
        if (ee == null) {
            fe.getUpdateFilterData();

            ee = (EvalError) ((Map) fe.getUpdateFilterEvalErrors()).get(itemLabel);
        }

        // A recorded error alone is not a failure: SyntaxErrorTranslator decides the flag, and
        // only a fail flag appends the translated message, otherwise an empty string is returned.
        if (ee != null)
            flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);

        if ((flag.equals("fail"))) {

            String errorInfo = SyntaxErrorTranslator.translate(ee);
            sb.append(errorInfo);

        }

        return sb.toString();
    }

    @Override
    public void storeRepresentation(Representation entity)
            throws ResourceException {
        throw new RuntimeException("\u8be5\u65b9\u6cd5\u672a\u5b9e\u73b0");
    }

    @Override
    protected void removeItem() {
        throw new RuntimeException("\u8be5\u65b9\u6cd5\u672a\u5b9e\u73b0");
    }

    @Override
    protected Representation representItem(Variant variant) {
        throw new RuntimeException("\u8be5\u65b9\u6cd5\u672a\u5b9e\u73b0");
    }

}
