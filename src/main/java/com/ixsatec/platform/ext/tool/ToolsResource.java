/*
 * Serves a single tool item over REST; the constructor reads the route's toolId and action
 * attributes and binds a context to the Tool directory. GET loads the tool by id and returns
 * either its serialised XML or, for the formXml action, a trimmed slice of its content. POST
 * deserialises a new item and creates it inside a global transaction, and removal deletes the tool
 * by id.
 */
package com.ixsatec.platform.ext.tool;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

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
	private String toolId;
	
	private String action;
	
	public ToolsResource(Context context, Request request, Response response) {
		super(context, request, response);
		toolId=(String) request.getAttributes().get("toolId");
		action=(String) request.getAttributes().get("action");
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Tool"), new Binding());
		setItemContext(itemContext);
	}

	protected Representation representItem(Variant variant) {
		Representation result =null;
		Tool tool=new Tool();
		tool.setId(toolId);
		Tool item = (Tool) getItemContext().load(tool);
		
		// For formXml, a positive recursive value drops the first 9 and last 10 characters of the
		// content, so a 50-character content keeps characters 9 to 39; zero also drops a further 6
		// leading and 7 trailing characters from that result; a negative value falls back to the
		// full serialised item.
		if("formXml".equals(this.action)){
			if(item.getRecursive()>0){
				String content=item.getContent();
				content=content.substring(9,content.length()-10);
				result = new StringRepresentation(content,MediaType.TEXT_XML);
			}else if(item.getRecursive()==0){
				String content=item.getContent();
				content=content.substring(9,content.length()-10);
				content=content.substring(6,content.length()-7);
				result = new StringRepresentation(content,MediaType.TEXT_XML);
			}else{
				result = new StringRepresentation(getItemContext().serialize(item),
						MediaType.TEXT_XML);
			}
		}else{
		    result = new StringRepresentation(getItemContext().serialize(item),
				MediaType.TEXT_XML);
		}
		
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}

	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			// The order matters: the transaction is opened and flagged global before any work, and
			// the item context is committed before the transaction itself. execute runs only after
			// that commit, any exception rolls back, and close always runs in finally.
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();
			String xml=streamToString(entity.getStream());
			Item item=getItemContext().deserialize(xml);
			item.setCreatorname(getNickName());
			item.setCreatornum(getDigitalID());
			item.setUpdatorname(getNickName());
			item.setUpdatornum(getDigitalID());
			getItemContext().create(item);
			getItemContext().commit();
			
			TransactionContext.commit();
			
			TransactionContext.execute();
			
			getResponse().setStatus(Status.SUCCESS_CREATED);
		} catch (Exception ex) {
			TransactionContext.rollback();
			this.handleException("创建表单时出现异常", ex);
		}finally{
			TransactionContext.close();
		}
	}

	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");

	}


	protected void removeItem(){
		Tool tool=new Tool();
		tool.setId(this.toolId);
		this.getItemContext().delete(tool);
	}


}
