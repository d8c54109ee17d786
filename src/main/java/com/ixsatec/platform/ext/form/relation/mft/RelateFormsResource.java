/*
 * Lists the forms related to the requested ones as an XML feed, with signature product details, so
 * a client can see what an export would include. POST resolves either the whole space (formIds
 * "-1") or the recursive relation set. It loads each form and, for signed forms, its MFDSig, and
 * rejects the set when it spans more than one product. GET returns only ids and labels of the
 * relation set. Both use the formIds and spaceId parsed in the constructor.
 */
package com.ixsatec.platform.ext.form.relation.mft;

import com.ixsatec.platform.ext.exchange.mfdsig.MFDSig;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * 查找与当前表单存在关联的表单。
 */
public class RelateFormsResource extends ItemResource {
	private String[] formIds;
	private String spaceId;

    /**
     * The constructor marks the resource modifiable so the modifying handlers such as POST are
     * enabled.
     */
    public RelateFormsResource(Context context, Request request, Response response) {
        super(context, request, response);
        String formIdList = request.getEntityAsForm().getFirstValue("formIds");
        formIds = formIdList.split(",");
        spaceId = (String)request.getAttributes().get("spaceId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		this.setItemContext(itemContext);
		this.setModifiable(true);
    }

    @Override
    public void acceptRepresentation(Representation entity) throws ResourceException {
    	try {
			Representation result=null;
			RecursiveRelateFormFinder rrf = new RecursiveRelateFormFinder();
			// "-1" 表示取整个空间的表单
			List<String> relateFormIds = "-1".equals(formIds[0])?rrf.findSpaceFormIds(spaceId):
										 rrf.findRelateForms(Arrays.asList(formIds));
			StringBuffer sb = new StringBuffer();
			sb.append("<feed>");
			sb.append("<totalCount>"+relateFormIds.size() + "</totalCount>");
			// Collects distinct product ids of signed forms only. E.g. forms with productId "0",
			// "s1", "s1" leave one entry and pass the check, while "s1" and "s2" fail it.
			HashSet<String> productIds = new HashSet<String>();
			for (String formId : relateFormIds) {
				try {
					Form form = Form.load(formId);
					sb.append("<entry>");
					sb.append("<id>" + escapeXml(form.getId()) + "</id>");
					sb.append("<title>" + escapeXml(form.getLabel()) + "</title>");
					String productId = form.getProductId();
					// "0" marks an unsigned form. Otherwise the stored value is an MFDSig id,
					// which is loaded here and replaced by that signature's own product id for the
					// entry and the set.
					if (!"0".equals(productId)) {
						MFDSig ms = new MFDSig();
						ms.setId(productId);
						ms = (MFDSig)ms.getContext().load(ms);
						productId = ms.getProductId();
						productIds.add(productId);
						sb.append("<productLabel>"+escapeXml(ms.getProductLabel())+"</productLabel>");
						sb.append("<productDesc>"+escapeXml(ms.getProductDesc())+"</productDesc>");
						sb.append("<productInstanceId>"+escapeXml(ms.getId())+"</productInstanceId>");
					}
					sb.append("<productId>" + escapeXml(productId) + "</productId>");
					sb.append("</entry>");
				} catch (Exception ex) {
					throw ex;
					
				}
			}
			sb.append("</feed>");
			// The check runs after the whole feed is built, so a mixed set returns no feed.
			if (productIds.size()>1) {
				throw new ItemException("导出的表单当中包括2个以上不同签名的表单");
			}
			result = new StringRepresentation(sb.toString(),MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setEntity(result);
    	} catch (Exception ex) {
    		handleException(ex.getMessage(),ex);
    	} finally {
    		// Closes the transaction context whatever the outcome.
    		TransactionContext.close();
    	}
    }

    @Override
    protected Representation representItem(Variant variant) {
    	Representation result=null;
		RecursiveRelateFormFinder rrf = new RecursiveRelateFormFinder();
		// GET ignores the "-1" space sentinel and does not escape values. It also omits forms that
		// fail to load, while totalCount still counts them.
		List<String> relateFormIds = rrf.findRelateForms(Arrays.asList(formIds));
		StringBuffer sb = new StringBuffer();
		sb.append("<feed>");
		sb.append("<totalCount>"+relateFormIds.size() + "</totalCount>");
		for (String formId : relateFormIds) {
			try {
				Form form = Form.load(formId);
				sb.append("<entry>");
				sb.append("<id>" + form.getId() + "</id>");
				sb.append("<title>" + form.getLabel() + "</title>");
				sb.append("</entry>");
			} catch (Exception ex) {
				
			}
		}
		sb.append("</feed>");
		result = new StringRepresentation(sb.toString(),MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
    }
    
    @Override
    protected void removeItem() {
    	// Deletion is not supported and always throws.
    	throw new RuntimeException("该方法未实现");
    }

    /**
     * Replaces & first so the entities added by later replacements are not escaped again; null
     * becomes the text "null".
     */
    private static String escapeXml(Object value) {
    	String s = String.valueOf(value);
    	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&apos;");
    }
}
