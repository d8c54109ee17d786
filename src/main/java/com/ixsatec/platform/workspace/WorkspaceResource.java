/*
 * Restlet resource for one workspace, selected by the spaceId route attribute. Reads serialize the
 * loaded workspace to UTF-8 XML; writes run inside a transaction on the item context and move the
 * default flag when the incoming workspace claims it; deletes hand cleanup to WorkspaceCleaner and
 * always log the operation.
 */
package com.ixsatec.platform.workspace;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.log.OPLogger;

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

public class WorkspaceResource extends ItemResource{
	private String workspaceId;
	public WorkspaceResource(Context context, Request request, Response response) {
		super(context, request, response);
		// spaceId comes from the request attributes and identifies the workspace for every later
		// operation on this resource.
		workspaceId=(String)request.getAttributes().get("spaceId");
        // Each resource instance gets its own Workspace item context, built with an empty Groovy
        // binding.
        ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Workspace"),new Binding());
        this.setItemContext(itemContext);
	}
	@Override
	protected Representation representItem(Variant variant){
		Representation result=null;
		Item item=new Workspace();
		item.setId(workspaceId);
		// The item is loaded by id alone; serialize turns the result into the XML body.
		item=getItemContext().load(item);
		result=new StringRepresentation(getItemContext().serialize(item), MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;	
	}
	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		try{
			getItemContext().beginTransaction();
			Workspace item=(Workspace)getItemContext().deserialize(streamToString(entity.getStream()));
			// A null default flag counts as not default, so the existing default is left alone.
			if(Integer.valueOf(1).equals(item.getDefaulte())){
				URIInstance inst=new URIInstance();
				inst.addParam("bq","(defaulte,eq,1)");
				ItemFeed feed=getItemContext().find(inst);
				// Only the first workspace found with defaulte 1 is reset, and only when it is a
				// different workspace; saving the current default again changes nothing.
				if(feed.getItems().size()>0){
					Workspace oitem=(Workspace)feed.getItems().get(0);
					if(!oitem.getId().equals(item.getId())){
						oitem.setDefaulte(0);
						getItemContext().update(oitem);
					}
				}
			}
			// Updator name and number come from the caller, overriding whatever the submitted XML
			// held.
			item.setUpdatorname(getNickName());
			item.setUpdatornum(getDigitalID());
			getItemContext().update(item);
			getItemContext().commit();
			getResponse().setStatus(Status.SUCCESS_OK);
		}catch(Exception ex){
			// Any failure, including in deserializing, rolls back the transaction, so the reset of
			// the old default is undone as well; a fixed message is used when the exception has
			// none.
			getItemContext().rollback();
			handleException(ex.getMessage()==null?"修改Item时出现异常":ex.getMessage(), ex);
		}finally{
			getItemContext().close();
		}
		
	}
	@Override
	public void removeRepresentations() throws ResourceException {
		try{
			 // The security context is put on the transaction context before removal so the
			 // cleanup runs as the caller.
			 TransactionContext.setSecurityContext(getSecurityContext());
	         removeItem();
		}catch(Exception ex){
			TransactionContext.rollback();
			handleException("删除Item时出现异常", ex);
		}finally{
			TransactionContext.close();
			// The delete is logged in finally, with the client address and workspace id, whether
			// or not removal succeeded.
			OPLogger.log(getRequest().getClientInfo().getAddress(), this.workspaceId, null, "BULKDELETE", "删除空间", null);
		}
	}
	@Override
	protected void removeItem() {
		 Item item=new Workspace();
		 item.setId(workspaceId);
		 item=getItemContext().load(item);
		 // All removal work goes through WorkspaceCleaner with the workspace id.
		 WorkspaceCleaner.clean(workspaceId);
	}
}
