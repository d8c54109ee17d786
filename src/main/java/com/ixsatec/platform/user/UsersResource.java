/*
 * Exposes one user record, addressed by the userId path attribute, through an item context bound
 * to the "User" directory. representItem loads the record and returns it as UTF-8 XML.
 * storeRepresentation deserializes the body, forces the path id onto it, keeps the stored password
 * and updates the record in a transaction. removeItem deletes by id.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.util.Date;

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
 * 根据用户名获取用户信息
 */
public class UsersResource extends ItemResource {

	private String userId;
	
	public UsersResource(Context context, Request request, Response response) {
		super(context, request, response);
		this.userId = (String) request.getAttributes().get("userId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("User"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		Representation result = null;
		User user = new User();
		user.setId(this.userId);
		User item = (User) getItemContext().load(user);
		if(item.getId() == null || item.getId().trim().length()==0){
			item.setId(super.getDigitalID());
			item.setAccount(super.getDigitalID());
			item.setCreated(new Date());
			item.setUpdated(new Date());
			item.setName(super.getNickName());
		}
		result = new StringRepresentation(getItemContext().serialize(item), MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}

	@Override
	protected void removeItem() {
		User user = new User();
		user.setId(this.userId);		
		getItemContext().delete(user);
	}
	
	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		ItemContext ctx = getItemContext();
		try{
			User item = (User) getItemContext().deserialize(streamToString(entity.getStream()));
			// The path id overrides any id in the body, so the update always targets the addressed
			// record.
			item.setId(this.userId);	
			User user = (User) ctx.load(item);
			// The password is copied from the stored user, so this update leaves it unchanged
			// whatever the body contains.
			item.setPassword(user.getPassword());
			ctx.beginTransaction();
			ctx.update(item);
			ctx.commit();	
			this.getResponse().setStatus(Status.SUCCESS_OK);
		}catch(Exception ex){
			// If deserialize, load, update or commit throws, the transaction is rolled back, and
			// it is closed in every case.
			ctx.rollback();
			handleException("修改Item时出现异常", ex);
		}finally{
			TransactionContext.close();
		}
	}
}
