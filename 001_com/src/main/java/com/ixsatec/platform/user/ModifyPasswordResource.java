/*
 * Handles a user's password change over Restlet. The request body is deserialized into a User that
 * carries the old and new passwords, and the stored user is loaded from it. The digest of the
 * supplied old password is then compared with the stored one. On a match, the new password's
 * digest is written inside a transaction and committed; otherwise the response gets an error
 * status and a plain-text message. Reading or removing the item throws.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.util.MessageDigestUtil;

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

public class ModifyPasswordResource extends ItemResource {
	private String userId;

	public ModifyPasswordResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		userId = (String) request.getAttributes().get("userId");
		// Item context bound to the "User" directory with an empty Groovy binding; every load,
		// update and transaction below goes through it.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("User"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		try {

			User item = (User) getItemContext().deserialize(
					streamToString(entity.getStream()));
			
			// The deserialized item is the key for loading the stored user, whose password field
			// holds a digest.
			User user = (User) getItemContext().load(item);
			
			// The stored password is a digest, so the supplied old password is encoded the same
			// way before comparing.
			if(!user.getPassword().equals(MessageDigestUtil.encode(item.getOldPassword()))){
				this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
				Representation result = null;
				result = new StringRepresentation("您输入的原密码错误，请重新输入",
						MediaType.TEXT_PLAIN);
				result.setCharacterSet(CharacterSet.UTF_8);
				this.getResponse().setEntity(result);
				
				return;
			}
			
			getItemContext().beginTransaction();
			
			user.setPassword(MessageDigestUtil.encode(item.getPassword()));
			
			getItemContext().update(user);
			
			getItemContext().commit();

			this.getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			// Any exception here, including from deserialization or load, leads to rollback and
			// handleException.
			getItemContext().rollback();
			handleException("修改Item时出现异常", ex);
		}

	}
}
