/*
 * Exposes one ItemActionGroup record through the ItemResource read, write and delete hooks, backed
 * by an item context from the "ItemActionGroup" directory. The path attribute named actionId is
 * decoded to an integer and used as the group id for reads and deletes. Writes take the full
 * record from the request body inside a transaction.
 */
package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.security.ItemActionGroup;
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

public class ItemActionGroupResource extends ItemResource {

	private String actionId;

	public ItemActionGroupResource(Context context, Request request, Response response) {
		super(context, request, response);
		// Kept as a string here and converted only when a hook runs.
		this.actionId = (String) request.getAttributes().get("actionId");
		// 设置ItemContext
		ItemContext itemContext = ItemContextBuilder
			.createItemContext(ContextDirectory.getDirectory("ItemActionGroup"),
				new Binding());
		this.setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		Representation result = null;
		ItemActionGroup item = new ItemActionGroup();
		// Integer.decode accepts decimal, 0x or # hex, and leading-0 octal, so "12" gives 12,
		// "0x1F" gives 31 and "010" gives 8. A null or non-numeric value throws before the context
		// is used.
		item.setGroupId(Integer.decode(this.actionId));
		item = (ItemActionGroup) this.getItemContext().load(item);
		result = new StringRepresentation(this.getItemContext()
			.serialize(item), MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}

	@Override
	public void storeRepresentation(Representation entity)
		throws ResourceException {
		try {
			// Beginning first lets deserialize errors fall into the rollback branch.
			this.getItemContext().beginTransaction();
			ItemActionGroup item = (ItemActionGroup) this.getItemContext().deserialize(
				streamToString(entity.getStream()));
			this.getItemContext().update(item);
			this.getItemContext().commit();
			this.getResponse().setStatus(Status.SUCCESS_OK);

		} catch (Exception ex) {
			this.getItemContext().rollback();
			// Uses a fixed message when the exception has none.
			this.handleException(ex.getMessage() == null ? "修改Item时出现异常"
				: ex.getMessage(), ex);
		} finally {
			// Closes the context whether the update committed or rolled back.
			this.getItemContext().close();
		}
	}

	@Override
	protected void removeItem() {
		ItemActionGroup item = new ItemActionGroup();
		// Same decoding as the read, so the delete key matches the loaded key.
		item.setGroupId(Integer.decode(this.actionId));
		this.getItemContext().delete(item);
	}
	
	
}
