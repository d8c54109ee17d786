/*
 * Converts XML posted to it into JSON text with org.json's XML.toJSONObject and returns it as
 * UTF-8 plain text. Only POST is handled; GET, item representation and removal all throw
 * RuntimeException. The constructor creates an item context over the Form directory, which the
 * conversion only closes after each POST.
 */
package com.ixsatec.platform.ext.form.chart;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.json.XML;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class Xml2JsonResource extends ItemResource {

	public Xml2JsonResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = (ItemContext) ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
		setModifiable(true);
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			// Setting UTF-8 before getText makes the body decode as UTF-8 whatever charset the
			// client declared.
			entity.setCharacterSet(CharacterSet.UTF_8);
			String xml = entity.getText();

			// For example, <a><b>1</b></a> becomes {"a":{"b":1}}, with the numeric text turned
			// into a number.
			StringRepresentation result = new StringRepresentation(XML.toJSONObject(xml).toString(),
					MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setEntity(result);
		} catch (Exception ex) {
			// Malformed XML makes the conversion throw, and the error is reported through
			// handleException with no entity set.
			handleException("下载Item时出现异常", ex);
		} finally {
			getItemContext().close();
		}
	}
}
