/*
 * Serves a workspace's variables XML over REST. A GET loads the workspace named by the spaceId
 * route attribute and returns its variables text as UTF-8 text/xml, and a store replaces that text
 * inside a transaction. The remove handlers accept the call and do nothing.
 */
package com.ixsatec.platform.workspace;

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

public class VariablesResource extends ItemResource{
	private String workspaceId;
	public VariablesResource(Context context, Request request, Response response) {
		super(context, request, response);
		workspaceId=(String)request.getAttributes().get("spaceId");
        // Each resource builds a fresh item context from the Workspace directory with an empty
        // Groovy binding, and both handlers work through it.
        ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Workspace"),new Binding());
        this.setItemContext(itemContext);
	}
	@Override
	protected Representation representItem(Variant variant){
		Representation result=null;
		Item item=new Workspace();
		item.setId(workspaceId);
		item=getItemContext().load(item);
		// getVariables falls back to an empty variables element, so a workspace with nothing
		// stored still returns a body.
		result=new StringRepresentation(((Workspace)item).getVariables(), MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;	
	}
	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		try{
			getItemContext().beginTransaction();
			Workspace item=new Workspace();
			item.setId(workspaceId);
			String variables=streamToString(entity.getStream());
			item.setVariables(variables);
			// Only the variables column is written, so the fields left unset on this new Workspace
			// do not overwrite stored values.
			getItemContext().partialUpdate(item, "variables");
			getItemContext().commit();
			getResponse().setStatus(Status.SUCCESS_OK);
		}catch(Exception ex){
			getItemContext().rollback();
			handleException(ex.getMessage()==null?"修改Item时出现异常":ex.getMessage(), ex);
		}finally{
			// The context is closed after either commit or rollback.
			getItemContext().close();
		}
		
	}
	@Override
	public void removeRepresentations() throws ResourceException {
	}
	@Override
	protected void removeItem() {
	}
}
