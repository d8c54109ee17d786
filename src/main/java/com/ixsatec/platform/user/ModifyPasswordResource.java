/*
 * Changes a password on PUT from a serialized User carrying the old and new values. The id "admin"
 * is handled separately: its hash lives in the SystemConfig property adminPassword and is saved
 * there. Any other id is matched against account, and the old password's hash must equal the
 * stored one. When EnhancedSecurity is "true", the new password must also pass a strength rule
 * set. Only then is the new hash stored in a transaction, and the user's pending forced change is
 * cleared. Rejections answer with status 500 and a plain-text message.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.MessageDigestUtil;

import edu.vt.middleware.password.CharacterCharacteristicsRule;
import edu.vt.middleware.password.DigitCharacterRule;
import edu.vt.middleware.password.LengthRule;
import edu.vt.middleware.password.MessageResolver;
import edu.vt.middleware.password.NonAlphanumericCharacterRule;
import edu.vt.middleware.password.Password;
import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.PasswordValidator;
import edu.vt.middleware.password.Rule;
import edu.vt.middleware.password.RuleResult;
import edu.vt.middleware.password.UsernameRule;
import edu.vt.middleware.password.WhitespaceRule;

import groovy.lang.Binding;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.Cookie;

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
 * 修改当前用户的密码
 */
public class ModifyPasswordResource extends ItemResource {

	/**
	 * Compared with "admin" and then used as an account name in the finder query, not as a record
	 * id.
	 */
	private String userId;

	public ModifyPasswordResource(Context context, Request request, Response response) {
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

	// 修改密码：通过"put"方法将user.password修改为新value
	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		try {
			// The body is read as text and deserialized by the item context, so getOldPassword and
			// getPassword come from the request.
			User item = (User) getItemContext().deserialize(streamToString(entity.getStream()));
			// The admin path skips the strength rules and opens no transaction.
			if ("admin".equals(userId)) {
				if (!SystemConfig.getInstance().getProperty("adminPassword")
						.equals(MessageDigestUtil.encode(item.getOldPassword()))) {
					// 旧密码错
					getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
					Representation result = null;

					result = new StringRepresentation(MessageBundle.getMessage("user.wrongOldPasword",
							TransactionContext.getCurrentI18N()), MediaType.TEXT_PLAIN);

					result.setCharacterSet(CharacterSet.UTF_8);
					getResponse().setEntity(result);

					return;
				}

				// Stores only the hash; save persists the configuration, and the response status
				// is left untouched.
				SystemConfig.getInstance().setProperty("adminPassword", MessageDigestUtil.encode(item.getPassword()));
				SystemConfig.getInstance().save();
				return;
			} else {
				URIInstance inst = new URIInstance();
				inst.addParam("start", "0");
				inst.addParam("limit", "-1");
				// For example, userId "jdoe" gives the filter "(account,eq,jdoe)".
				inst.addParam("bq", "(account,eq," + userId + ")");
				ItemFeed feed = getItemContext().getFinder().find(inst);

				// An empty result makes get(0) throw, which is caught below and rolled back.
				User user = (User) feed.getItems().get(0);

				// Both sides are hashes: the stored password against the encoded old password the
				// client sent.
				if (!user.getPassword().equals(MessageDigestUtil.encode(item.getOldPassword()))) {
					getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
					Representation result = null;

					result = new StringRepresentation(MessageBundle.getMessage("user.wrongOldPasword",
							TransactionContext.getCurrentI18N()), MediaType.TEXT_PLAIN);

					result.setCharacterSet(CharacterSet.UTF_8);
					getResponse().setEntity(result);

					return;
				}

				/**
				 * 强度检查
				 */
				if ("true".equals(SystemConfig.getInstance().getProperty("EnhancedSecurity"))) {

					// create the rules
					LengthRule lengthRule = new LengthRule(6, 16);
					WhitespaceRule whitespaceRule = new WhitespaceRule();
					UsernameRule usernameRule = new UsernameRule();

					// With two characteristics required out of the two rules, the password needs
					// at least one digit and at least one non-alphanumeric character.
					CharacterCharacteristicsRule charRule = new CharacterCharacteristicsRule();
					charRule.getRules().add(new DigitCharacterRule(1));
					charRule.getRules().add(new NonAlphanumericCharacterRule(1));
					charRule.setNumberOfCharacteristics(2);

					List<Rule> ruleList = new ArrayList<Rule>();
					// Together with the length rule of 6 to 16 characters and the whitespace rule,
					// all four rules must pass.
					ruleList.add(usernameRule);
					ruleList.add(lengthRule);
					ruleList.add(whitespaceRule);
					ruleList.add(charRule);

					Properties props = new Properties();
					// For example, a scripts path "/s/" and locale "zh_CN" load
					// "/s/vt-password_zh_CN.properties"; if the file is missing the load throws
					// and the request fails through the catch below.
					props.load(new FileInputStream(SystemConfig.getInstance().getProperty("groovy.scripts.path")
							+ "vt-password_" + SystemConfig.getInstance().getProperty("locale") + ".properties"));

					// invoke the validator
					final MessageResolver resolver = new MessageResolver(props);
					final PasswordValidator validator = new PasswordValidator(resolver, ruleList);
					final PasswordData passwordData = new PasswordData(new Password(item.getPassword()));

					// The username rule needs the account name to check the new password against
					// it.
					passwordData.setUsername(user.getAccount());
					final RuleResult result = validator.validate(passwordData);
					if (!result.isValid()) {
						StringBuffer error = new StringBuffer();

						// Messages are numbered from 1 and joined, for example "1. a<br/>2.
						// b<br/>".
						int i = 1;
						for (String msg : validator.getMessages(result)) {
							error.append((i++) + ". " + msg + "<br/>");
						}

						String errorInfo = error.toString();
						// Replaces English words still left in the resolved messages.
						errorInfo = errorInfo.replaceAll("digit", "个数字");
						errorInfo = errorInfo.replaceAll(" non-alphanumeric", "个非字符数字");
						getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
						Representation r = new StringRepresentation(errorInfo, MediaType.TEXT_PLAIN);
						r.setCharacterSet(CharacterSet.UTF_8);
						getResponse().setEntity(r);
						return;
					}
				}

				// The transaction opens only after every check has passed, so a rejection returns
				// without one.
				getItemContext().beginTransaction();
				user.setPassword(MessageDigestUtil.encode(item.getPassword()));

				getItemContext().update(user);
				getItemContext().commit();

				// Counterpart of checkOne in ResetPasswordResource; it also clears the change-it
				// flag on the current security context.
				ChangeItChecker.cancelOne(user.getId());

				TransactionContext.getSecurityContext().setChangeIt(false);

				getResponse().setStatus(Status.SUCCESS_OK);
				Cookie cookie = new Cookie("MFREMBERME", "TRUE");
				cookie.setPath("/magicflu/");
				cookie.setMaxAge(0);
			}
		} catch (Exception ex) {
			getItemContext().rollback();
			handleException("修改Item时出现异常", ex);
		} finally {
			TransactionContext.close();
		}

	}

}
