/*
 * Exposes one ItemAction record through the ItemResource read, write and delete hooks, using an
 * item context from the "ItemAction" directory. The actionId path attribute is decoded to an
 * integer key for reads and deletes. Writes replace the record with one parsed from the request
 * body, committed on success and rolled back on any exception.
 */
package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.security.ItemAction;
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

public class ItemActionResource extends ItemResource {

	private String actionId;

	public ItemActionResource(Context context, Request request, Response response) {
		super(context, request, response);
		// Stored as the raw string and decoded later in each hook.
		this.actionId = (String) request.getAttributes().get("actionId");
		// 设置ItemContext
		ItemContext itemContext = ItemContextBuilder
			.createItemContext(ContextDirectory.getDirectory("ItemAction"),
				new Binding());
		this.setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		Representation result = null;
		ItemAction item = new ItemAction();
		// Integer.decode means "0x10" and "16" load the same id. A null or non-numeric attribute
		// throws NumberFormatException or NullPointerException here.
		item.setActionId(Integer.decode(this.actionId));
		item = (ItemAction) this.getItemContext().load(item);
		result = new StringRepresentation(this.getItemContext()
			.serialize(item), MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}

	@Override
	public void storeRepresentation(Representation entity)
		throws ResourceException {
		try {
			// The transaction starts before parsing so every failure after it is rolled back.
			this.getItemContext().beginTransaction();
			ItemAction item = (ItemAction) this.getItemContext().deserialize(
				streamToString(entity.getStream()));
			this.getItemContext().update(item);
			this.getItemContext().commit();
			this.getResponse().setStatus(Status.SUCCESS_OK);

		} catch (Exception ex) {
			this.getItemContext().rollback();
			// Falls back to a fixed message when getMessage() returns null.
			this.handleException(ex.getMessage() == null ? "修改Item时出现异常"
				: ex.getMessage(), ex);
		} finally {
			// The close runs on success and failure alike.
			this.getItemContext().close();
		}
	}

	@Override
	protected void removeItem() {
		ItemAction item = new ItemAction();
		// Decoded the same way as in representItem.
		item.setActionId(Integer.decode(this.actionId));
		this.getItemContext().delete(item);
	}
	
	
}
