/*
 * Replaces the "sendmail" part of a user's attributes with settings from an XML body, finding the
 * user by account name. storeRepresentation reads the body and hands it to the static directSave
 * with the caller's security context. directSave opens a transaction, finds the first user whose
 * account equals userId and deserializes the XML into a User. It then merges the old and new
 * attributes under the "sendmail" key and writes back only the attributes field. Its errors come
 * back as RuntimeException and are reported through handleException.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 修改根据用户名修改发送邮件设置
 */
public class UserMailConfigResource extends ItemResource {
	private String userId;

	public UserMailConfigResource(Context context, Request request, Response response) {
		super(context, request, response);
		// Here userId is matched against the account field, not used as an item id.
		this.userId = (String) request.getAttributes().get("userId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("User"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		try {
			String xml = streamToString(entity.getStream());
			directSave(userId, xml, getSecurityContext());
			this.getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			handleException("修改邮件设置时出现异常", ex);
		}
	}
	
	@Override
	public void removeRepresentations() throws ResourceException {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	protected void removeItem() {	
	}

	public static void directSave(String userId, String xml, SecurityContext sc){
		try{
			TransactionContext.begin();
			URIInstance inst = new URIInstance();
			// With start 0 and limit 1 at most the first match is fetched, and the bq filter uses
			// the (field,operator,value) form with userId inserted as given.
			inst.addParam("start", "0");
			inst.addParam("limit", "1");
			inst.addParam("bq", "(account,eq," + userId + ")");
			User user = new User();
			ItemFeed feed = user.getContext().find(inst);
			if (feed.getTotalCount() > 0) {
				user.setId(((Item) feed.getItems().get(0)).getId());
				user = (User) user.getContext().load(user);
			}
			
			// The stored attributes are read before deserialize replaces the user object, because
			// afterwards only the incoming attributes would remain.
			String oattrs = user.getAttributes();
			user = (User) user.getContext().deserialize(xml);
			// The id from the search result is set again, so the update targets the found record
			// whatever id the XML carries.
			user.setId(((Item) feed.getItems().get(0)).getId());
			user.setAttributes(AttributeMerger.merge("sendmail", oattrs, user.getAttributes()));
			// The security context is applied only for the write; the lookups above run before it
			// is set.
			TransactionContext.setSecurityContext(sc);
			// Only the "attributes" field name is passed, so the merged attributes are the part of
			// the user this call sends for update.
			user.getContext().partialUpdate(user, "attributes");
			user.getContext().commit();
		}catch(Exception ex){
			TransactionContext.rollback();
			throw new RuntimeException(ex);
		}finally{
			TransactionContext.close();
		}
	}
}
