/*
 * REST resource for one tool, addressed by the "toolId" path attribute: GET loads the tool and
 * serializes it as UTF-8 XML, PUT replaces it from an XML body inside a transaction and answers
 * with the new version, and DELETE removes it by id.
 */
package com.ixsatec.platform.ext.tool;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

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

public class ToolsResource extends ItemResource {

	/**
	 * Null when the route supplies no "toolId" attribute.
	 */
	private String toolId;

	public ToolsResource(Context context, Request request, Response response) {
		super(context, request, response);

		toolId = (String) request.getAttributes().get("toolId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Tool"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		Representation result = null;
		// Only the id is set on this probe object; load returns the stored tool, which replaces
		// it.
		Tool tool = new Tool();
		tool.setId(toolId);
		tool = (Tool) getItemContext().load(tool);

		result = new StringRepresentation(getItemContext().serialize(tool),
				MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		ItemContext itemContext = getItemContext();
		try{
			// The whole update runs in one transaction; any failure, including a bad body or a
			// failed cast, rolls back before the error is reported, and the context is closed in
			// every case.
			itemContext.beginTransaction();
			Item item=itemContext.deserialize(streamToString(entity.getStream()));
			Tool form = (Tool) itemContext.update(item);
			itemContext.commit();
			getResponse().setStatus(Status.SUCCESS_OK);
			// The response body is the version of the tool that update returned, as plain text.
			getResponse().setEntity(form.getVersion().toString(),
					MediaType.TEXT_PLAIN);
		}catch(Exception ex){
			itemContext.rollback();
			handleException("修改Item时出现异常", ex);
		}finally{
			itemContext.close();
		}
	}
	
	@Override
	protected void removeItem() {
		Tool tool = new Tool();
		tool.setId(toolId);
		// Deletes by id alone; the probe Tool carries no other data.
		getItemContext().delete(tool);
	}

}
