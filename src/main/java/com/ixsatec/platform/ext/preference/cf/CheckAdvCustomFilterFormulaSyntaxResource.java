/*
 * Checks the syntax of a custom filter posted as XML and answers with an XML entry that carries a
 * success or fail flag and a message. The user id, form id and optional item label come from
 * routing attributes; the body is deserialized into a CustomFilter and stamped with those ids.
 * Without an item label, the filter group logic is checked as a whole by FilterGroupChecker. With
 * one, the filter formula is evaluated against the loaded form, and only the error recorded for
 * that label is translated. Any non-empty message turns the flag to fail. Only the accept
 * operation does this work.
 */
package com.ixsatec.platform.ext.preference.cf;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.trigger.process.FilterGroupChecker;
import com.ixsatec.platform.ext.preference.CustomFilter;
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

public class CheckAdvCustomFilterFormulaSyntaxResource extends ItemResource {

    private String userId;
    private String formId;
    private String itemLabel;
    
    public CheckAdvCustomFilterFormulaSyntaxResource(Context context, Request request,
            Response response) {
        super(context, request, response);
        
        // acceptRepresentation relies on this CustomFilter directory to turn the posted XML into a
        // CustomFilter.
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("CustomFilter"), new Binding());
        setItemContext(itemContext);
        
        try{
            userId = (String)request.getAttributes().get("userId");    
            formId = (String)request.getAttributes().get("formId");
            itemLabel = (String)request.getAttributes().get("itemLabel");
            // The label arrives URL-encoded, so "a%20b" becomes "a b". Any exception while reading
            // or decoding is swallowed, which leaves the remaining fields as already assigned.
            if(itemLabel!=null){
                itemLabel = URLDecoder.decode(itemLabel, "UTF-8");
            }
        }catch(Exception ex){
            
        }
    }

    
    
    /* (non-Javadoc)
     * @see org.restlet.resource.Resource#acceptRepresentation(org.restlet.resource.Representation)
     */
    @Override
    public void acceptRepresentation(Representation entity)
            throws ResourceException {
        try{
            // The security context is published to the TransactionContext before deserializing and
            // is cleared by close() in finally.
            TransactionContext.setSecurityContext(getSecurityContext());
            String xml = streamToString(entity.getStream());
            
            CustomFilter cf = (CustomFilter)getItemContext().deserialize(xml);
            // The ids from the URL replace whatever the posted XML held; check() then loads the
            // form by this formId.
            cf.setUserId(userId);
            cf.setFormId(formId);
            String flag = "success";
            String info = null;            
            if(itemLabel==null){
                //进行过滤组逻辑的检查
                info = checkFilterGroup(cf);
            }else{
                //单字段语法检查
                info = check(cf,itemLabel);                
            }
            
            // The message decides the flag: "" gives success, and any text gives fail.
            if(info.length()>0){
                flag = "fail";
            }
            
            // The message goes into CDATA without escaping, so fail with message m yields
            // <entry><content><info flag="fail"><![CDATA[m]]></info></content></entry>.
            info = "<entry><content><info flag=\""+flag+"\"><![CDATA["+info+"]]></info></content></entry>";                    
            Representation result = new StringRepresentation(info, MediaType.TEXT_XML);
            result.setCharacterSet(CharacterSet.UTF_8);
            this.getResponse().setStatus(Status.SUCCESS_OK);        
            this.getResponse().setEntity(result);
        }catch(Exception ex){
            this.handleException("检查公式语法时出现异常", ex);
        }finally{
            TransactionContext.close();
        }
    }    
    
    private String checkFilterGroup(CustomFilter cf){
        // Works only on the filter's content; the returned string is the message, and an empty
        // string means no problem was found.
        return FilterGroupChecker.checkCustomFilter(cf.getContent());
    }
    
    private String check(CustomFilter cf,String itemLabel){
        Form form = Form.load(cf.getFormId());
        StringBuffer sb = new StringBuffer();
        // The evaluator is bound to the loaded form, so the item labels in the formula are
        // resolved against that form's fields.
        CustomAdvFilterFormulaEval fe = new CustomAdvFilterFormulaEval(form);
        EvalError ee = null;
        String flag = "success";
        if(ee==null){
            // initFilterFormula and getFilterData run before getFilterEvalErrors is read, and the
            // errors map is keyed by item label.
            fe.initFilterFormula(cf.getContent());
            fe.getFilterData();
            ee = (EvalError)((Map)fe.getFilterEvalErrors()).get(itemLabel);            
        }
        
        if(ee!=null){
            // The translator's flag decides the outcome. Only "fail" produces text, so an error
            // that is flagged otherwise still yields "" and a success answer.
            flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);
        }
        
        if(flag.equals("fail")){
            String errorInfo = SyntaxErrorTranslator.translate(ee);
            sb.append(errorInfo);            
        }
        return sb.toString();
    }
    
    /* (non-Javadoc)
     * @see com.ixsatec.platform.model.base.ItemResource#removeItem()
     */
    @Override
    protected void removeItem() {
        throw new RuntimeException("该方法未实现");
    }

    /* (non-Javadoc)
     * @see com.ixsatec.platform.model.base.ItemResource#representItem(org.restlet.resource.Variant)
     */
    @Override
    protected Representation representItem(Variant variant) {
        throw new RuntimeException("该方法未实现");
    }

    /* (non-Javadoc)
     * @see com.ixsatec.platform.model.base.ItemResource#storeRepresentation(org.restlet.resource.Representation)
     */
    @Override
    public void storeRepresentation(Representation entity)
            throws ResourceException {
        throw new RuntimeException("该方法未实现");
    }

}
