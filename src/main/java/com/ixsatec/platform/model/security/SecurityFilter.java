/*
 * Restlet filter that authorizes each request before the next Router handles it. It takes the
 * SecurityContext from the request attributes, picks the best route, parses the path variables,
 * and runs a fixed sequence of checks: bypasses for space "-1" and a matching session key,
 * super-admin-only routes, open routes, any registered AccessChecker, space access, form access,
 * and finally the permission for the action mapped from the HTTP method and route pattern. Any
 * failure stops the request with a plain-text message, and the transaction context is closed on
 * every path.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.model.base.ItemType;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;

import java.util.HashMap;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Filter;
import org.restlet.Route;
import org.restlet.Router;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.StringRepresentation;
import org.restlet.util.RouteList;

public class SecurityFilter extends Filter {

	/**
	 * Static, so checkers registered through any filter instance are shared by all of them, keyed
	 * by route pattern.
	 */
	private static Map<String, AccessChecker> checkers = new HashMap<>();

	@Override
	protected int beforeHandle(Request request, Response response) {
		try {
			SecurityContext ctx = (SecurityContext)request.getAttributes().get(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
			if (ctx == null){
				// A fresh context has a null authority id and an empty session key, so it never
				// matches the bypasses below.
				ctx = new SecurityContext();
				ctx.setAnonymous(true);
			}
			
			String method = request.getMethod().getName();
			RouteList rl = ((Router) getNext()).getRoutes();
			// With no route scoring at least 0.5 this is null, and the resulting exception is
			// answered by the catch block.
			Route route = rl.getBest(request, response, 0.5F);
			Map<String, Object> values = new HashMap<String, Object>();
			String uri = request.getResourceRef().getRemainingPart();
			route.getTemplate().parse(uri, values);
			Object spaceId = values.get("spaceId");
			if ("-1".equals(spaceId)) {
				return CONTINUE;
			}
			Object formId = values.get("formId");
			request.getAttributes().put("spaceId", spaceId);
			request.getAttributes().put("formId", formId);

			Object sessionKey = values.get("sessionKey");
			// A path sessionKey equal to the context's key skips every remaining check; a missing
			// variable gives null and never matches.
			if (ctx.getSessionKey().equals(sessionKey)) {
				return CONTINUE;
			}

			// 这些操作只有超级管理员可以执行
			if (route.getTemplate().getPattern().startsWith("/saveToForm")
					|| route.getTemplate().getPattern().startsWith("/backups")
					|| route.getTemplate().getPattern()
							.startsWith("/install/mfd")) {
				if (ctx.isSuperAdmin())
					return CONTINUE;
				else {
					response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
					return STOP;
				}
			}

			if ("/s/{spaceId}/fulltext?{query}"
					.equals(route.getTemplate().getPattern())) {
				return CONTINUE;
			}

			if (route.getTemplate().getPattern().startsWith("/backups"))
				return CONTINUE;
			if (route.getTemplate().getPattern().startsWith("/favorites"))
				return CONTINUE;

			AccessChecker checker = checkers.get(route.getTemplate()
					.getPattern());
			if (checker != null) {
				// Any exception it throws is turned into an error response by the catch block.
				checker.check(request, ctx);
			}

			// 检查空间权限
			if (!PriviledgeChecker.checkAccess(spaceId, spaceId, 1, ctx)) {
				StringRepresentation result = new StringRepresentation(
						"您无权访问该空间", MediaType.TEXT_PLAIN);
				result.setCharacterSet(CharacterSet.UTF_8);
				response.setEntity(result);
				response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
				return STOP;
			}
			// 检查表单权限
			if (!PriviledgeChecker.checkAccess(spaceId, formId, 2, ctx)) {
				StringRepresentation result = new StringRepresentation(
						"您无权访问该表单", MediaType.TEXT_PLAIN);
				result.setCharacterSet(CharacterSet.UTF_8);
				response.setEntity(result);
				response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
				return STOP;
			}

			Integer actionId = null;
			Integer itemType = null;
			String itemIdName = null;
			actionId = ActionMapping.queryActionId(method, route.getTemplate()
					.getPattern());

			ItemAction itemAction = ItemAction.queryItemAction(actionId);

			itemType = itemAction.getItemTypeId();
			Object itemId = null;
			Object parentId = null;
			if (itemType != null) {
				itemIdName = ItemType.getItemIdName(itemType);
				itemId = values.get(itemIdName);
				// Instances are checked against their form, after first requiring the view-form
				// action (23) on that form; other item types are checked against the space.
				switch (itemType.intValue()) {
				case 3: // Instance
					parentId = formId;
					ItemAction viewFormAction = ItemAction
							.queryItemAction(23);
					if (!PriviledgeChecker.check(spaceId, formId, spaceId, 2,
							viewFormAction.getActionId(), ctx)) {
						String priviledgeName = "您无权"
								+ itemAction.getName();
						StringRepresentation result = new StringRepresentation(
								priviledgeName, MediaType.TEXT_PLAIN);
						result.setCharacterSet(CharacterSet.UTF_8);
						response.setEntity(result);
						response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
						return STOP;
					}
					break;
				default:
					parentId = spaceId;
				}

			}
			// 检查操作权限
			if (PriviledgeChecker.check(spaceId, itemId, parentId, itemType,
					actionId, ctx))
				return CONTINUE;
			String priviledgeName = "您无权" + itemAction.getName();
			StringRepresentation result = new StringRepresentation(
					priviledgeName, MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
			response.setEntity(result);
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
			return STOP;
		} catch (Exception ex) {
			String info = "您可能还未登录或服务被重启，请重新登录";
			Status status = Status.CLIENT_ERROR_FORBIDDEN;
			// A persistence error gets a server error and a deleted-object message; every other
			// exception gets a forbidden status and a please-log-in message.
			if (ex instanceof PersistenceException) {
				info = "您访问的对象可能已被删除";
				status = Status.SERVER_ERROR_INTERNAL;
			}
			StringRepresentation result = new StringRepresentation(info,
					MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
			response.setEntity(result);
			response.setStatus(status);
			ex.printStackTrace();
			return STOP;
		} finally{
			// Runs after every return, including CONTINUE, so the transaction context is closed
			// before the next handler runs.
			TransactionContext.close();
		}
	}

	public SecurityFilter(Context ctx) {
		super(ctx);
	}

	public void registerChecker(String uri, AccessChecker checker) {
		checkers.put(uri, checker);
	}
}
