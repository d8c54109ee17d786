/*
 * Serves a single website, addressed by websiteId within spaceId. A read loads the item by id and
 * returns it as UTF-8 XML. An update deserializes the request body, makes sure only one website in
 * the space is flagged as the default, stamps the updater, and commits, rolling back on error.
 * Delete removes the item by id. Update and delete both record the website id in the session
 * attribute LASTMODIFIED_WEBSITEID.
 */
package com.ixsatec.platform.ext.website;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import javax.servlet.http.HttpSession;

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
 * 
 * 定义ItemResource（一个回应客户机要求，产生Item资源的类）
 * 
 */
public class WebsiteResource extends ItemResource {

	private HttpSession httpSession;
	
	private String websiteId;
	
	private String spaceId;
	
	
	
	public WebsiteResource(Context context, Request request, Response response) {
		super(context, request, response);
		this.websiteId=(String) request.getAttributes().get("websiteId");
		this.spaceId=(String) request.getAttributes().get("spaceId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Website"), new Binding());
		setItemContext(itemContext);
		this.httpSession=(HttpSession) request.getAttributes().get(
								"SERVLET_SESSION");
	}

	protected Representation representItem(Variant variant) {
		Representation result =null;
		
		Item item = new Website();
		item.setId(websiteId);
		// Only the id is set before loading, so all other fields come from storage.
		item = getItemContext().load(item);
		
		result = new StringRepresentation(getItemContext().serialize(item),
				MediaType.TEXT_XML);
		
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}

	public void storeRepresentation(Representation entity)
			throws ResourceException {
		try {
			getItemContext().beginTransaction();
			Website item = (Website) getItemContext().deserialize(
					streamToString(entity.getStream()));
			// When the incoming site claims defaulte 1, the current default in this space is
			// looked up by query, and only the first match is considered.
			if(item.getDefaulte()!=null && item.getDefaulte().intValue()==1){
				URIInstance inst=new URIInstance();
				inst.addParam("bq", "(defaulte,eq,1)and(workspaceId,eq,"+this.spaceId+")");
				inst.addParam("workspaceId", this.spaceId);
				ItemFeed feed=getItemContext().find(inst);
				if(feed.getItems().size()>0){
					Website w=(Website)feed.getItems().get(0);
					w=(Website)w.getContext().load(w);
					// A site that is already the default is left alone, and any other default has
					// its flag cleared inside the same transaction.
					if(!w.getId().equals(item.getId())){
						w.setDefaulte(0);
						getItemContext().update(w);
					}
				}
			}

			item.setUpdatorname(getNickName());
			item.setUpdatornum(getDigitalID());
			getItemContext().update(item);

			getItemContext().commit();

			getResponse().setStatus(Status.SUCCESS_OK);
			
			// The id from the URL is stored, not the id carried in the request body.
			this.httpSession.setAttribute("LASTMODIFIED_WEBSITEID", this.websiteId);
		} catch (Exception ex) {
			// Rolling back also undoes the clearing of the previous default.
			getItemContext().rollback();		
			this.handleException(ex.getMessage()==null?"修改Item时出现异常":ex.getMessage(), ex);
		}finally {
			getItemContext().close();
		}

	}

	/**
	 * Deletes by id without loading the item first, and opens no transaction of its own.
	 */
	protected void removeItem(){
		Item item=new Website();
		item.setId(this.websiteId);
		getItemContext().delete(item);
		this.httpSession.setAttribute("LASTMODIFIED_WEBSITEID", this.websiteId);
	}

}
