/*
 * Restlet resource for a single user, addressed by the userId path attribute. representItem loads
 * the user and returns it serialized as UTF-8 text/xml. removeItem deletes by id.
 * storeRepresentation replaces the stored user with the deserialized request body in a transaction
 * and answers 200.
 */
package com.ixsatec.platform.user;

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

public class UsersResource extends ItemResource {

	private String userId;

	public UsersResource(Context context, Request request,	Response response) {
		super(context, request, response);

		userId = (String) request.getAttributes().get("userId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("User"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		Representation result = null;

		User user = new User();
		user.setId(userId);
		// Only the id is set; load returns the stored item for that id, and serialize turns it
		// into the XML body.
		Item item = getItemContext().load(user);

		result = new StringRepresentation(getItemContext().serialize(item),
				MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);

		return result;
	}

	@Override
	protected void removeItem() {
		User user = new User();
		user.setId(userId);
		// Only the id is needed for deletion, and no transaction calls are made here.
		getItemContext().delete(user);
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		try {
			User item = (User) getItemContext().deserialize(
					streamToString(entity.getStream()));
			// The stored record is found from the body's own identity, not from the userId
			// attribute, and serves only as the source of the password.
			User user = (User) getItemContext().load(item);
			// keep the stored password; it is not changed through this resource
			item.setPassword(user.getPassword());
			getItemContext().beginTransaction();
			getItemContext().update(item);
			getItemContext().commit();

			this.getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			getItemContext().rollback();
			handleException("修改Item时出现异常", ex);
		}

	}
}
