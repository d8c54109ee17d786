/*
 * Tells the client whether a sum field is referenced by sum formulas in a form posted as XML. The
 * constructor decodes the field label from the route. acceptRepresentation deserializes the form
 * and asks SumFieldIsUsedInSumFormula for the list of references. It returns an XML entry whose
 * used attribute is true exactly when that list is non-empty, with the list placed inside CDATA.
 */
package com.ixsatec.platform.ext.form.formula.sum;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.net.URLDecoder;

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

public class SumFieldsUsedInSumFormulaResource extends ItemResource {
	private String fieldLabel;

	public SumFieldsUsedInSumFormulaResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		this.setItemContext(itemContext);
		try {
			// If the label attribute is missing or cannot be decoded, the stack trace is printed
			// and fieldLabel stays null. That null is still passed on to the reference check.
			this.fieldLabel = URLDecoder.decode((String) request.getAttributes().get("fieldLabel"), "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			String xml = streamToString(entity.getStream());
			Form form = (Form) getItemContext().deserialize(xml);
			String list = SumFieldIsUsedInSumFormula.check(form, fieldLabel);
			StringBuffer sb = new StringBuffer();
			// An empty list string yields used="false" and an empty CDATA section. Any text yields
			// used="true" with that text as the content.
			String flag = (list.length() == 0) ? "false" : "true";
			sb.append("<entry><content><info used=\"" + flag + "\"><![CDATA[");
			if (flag.equals("true"))
				sb.append(list);
			sb.append("]]></info></content></entry>");
			Representation result = new StringRepresentation(sb.toString(), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setStatus(Status.SUCCESS_OK);
			getResponse().setEntity(result);
		} catch (Exception ex) {
			// handleException produces the error response here, in place of the success entry
			// built above.
			this.handleException("检查字段是否被公式引用时出现异常", ex);
		} finally {
			// Closes the transaction context whether the check succeeded or failed.
			TransactionContext.close();
		}
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");		
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");			
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");		
	}
}
