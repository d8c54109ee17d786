/*
 * Resets a user's password on PUT. It loads the user by the route attribute userId and sets the
 * password to the hash of the account name, dropping a trailing ".ext" first. The change is
 * committed in a transaction. When EnhancedSecurity is "true", the user is then registered with
 * ChangeItChecker. Failures roll back, and the transaction context is closed on every path.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.MessageDigestUtil;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 重置指定用户的密码
 */
public class ResetPasswordResource extends ItemResource {

	private String userId;

	public ResetPasswordResource(Context context, Request request, Response response) {
		super(context, request, response);
		userId = (String) request.getAttributes().get("userId");

		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("User"),
				new Binding());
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
	public void storeRepresentation(Representation entity) throws ResourceException {
		try {
			User user = new User();
			user.setId(userId);
			user = (User) getItemContext().load(user);

			getItemContext().beginTransaction();
			String account = user.getAccount();
			// Strips the suffix, for example "alice.ext" has length 9, minus 4 gives 5, so the
			// result is "alice"; a null account throws and is rolled back.
			if (account.endsWith(".ext")) {
				account = account.substring(0, account.length() - 4);
			}
			// Uses the same encoding that ModifyPasswordResource compares against, so the account
			// name works as the old password.
			user.setPassword(MessageDigestUtil.encode(account));

			getItemContext().update(user);
			getItemContext().commit();

			getResponse().setStatus(Status.SUCCESS_OK);

			/**
			 * 登记到ChangeItChecker中
			 */
			if ("true".equals(SystemConfig.getInstance().getProperty("EnhancedSecurity"))) {
				// Registered only after the commit succeeds; ModifyPasswordResource removes the
				// entry again with cancelOne.
				ChangeItChecker.checkOne(user.getId());
			}

		} catch (Exception ex) {
			getItemContext().rollback();
			handleException("修改Item时出现异常", ex);
		} finally {
			TransactionContext.close();
		}

	}

}
