/*
 * Restlet filter that authorizes each request before the next Router handles it. It reads the
 * SecurityContext left on the request by LoginSecurityFilter and matches the best route to parse
 * spaceId, formId and item ids from the URI. It then applies fixed route rules, an optional
 * per-pattern AccessChecker, space and form access checks, and finally the action check in
 * PriviledgeChecker.check. Any refusal or exception sets an error status with a plain-text UTF-8
 * message and stops the chain.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.model.exception.PersistenceException;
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
	 * Static, so a checker registered through any instance applies to all; keys are exact route
	 * pattern strings.
	 */
	private static Map<String, AccessChecker> checkers = new HashMap<String, AccessChecker>();

	@Override
	protected int beforeHandle(Request request, Response response) {
		try {
			SecurityContext ctx = (SecurityContext) request.getAttributes()
					.get(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);

			String method = request.getMethod().getName();
			// The next restlet must be a Router; the best route at score 0.5 supplies the template
			// that parses the remaining URI into values.
			Router router = (Router) getNext();
			RouteList rl = router.getRoutes();
			Route route = rl.getBest(request, response, 0.5f);
			Map<String, Object> values = new HashMap<String, Object>();
			String uri = request.getResourceRef().getRemainingPart();
			route.getTemplate().parse(uri, values);
			Object spaceId = values.get("spaceId");
			// A spaceId of "-1" skips every check, the same rule checkAccess applies.
			if ("-1".equals(spaceId)) {
				return Filter.CONTINUE;
			}
			Object formId = values.get("formId");
			request.getAttributes().put("spaceId", spaceId);
			request.getAttributes().put("formId", formId);

			// 只有超级管理员才能保存表单资源和备份空间
			if (route.getTemplate().getPattern().startsWith("/saveToForm")
					|| route.getTemplate().getPattern().startsWith("/backups")) {
				// ctx must be non-null here; a missing context throws, and the catch answers 403
				// with the login message.
				if (ctx.isSuperAdmin()) {
					return Filter.CONTINUE;
				}
				response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
				return Filter.STOP;
			}

			if ("/s/{spaceId}/fulltext?{query}".equals(route.getTemplate()
					.getPattern())) {// 全文搜索不在此处检查权限
				return Filter.CONTINUE;
			}

			if (route.getTemplate().getPattern().startsWith("/backups")) {
				return Filter.CONTINUE;
			}

			if (route.getTemplate().getPattern().startsWith("/favorites")) {
				return Filter.CONTINUE;
			}
			// 自定义权限检查器
			AccessChecker checker = checkers.get(route.getTemplate()
					.getPattern());
			if (checker != null) {// 额外的权限控制
				// The checker's return value is not read; it can only stop the request by throwing
				// into the catch below.
				checker.check(request, ctx);
			}

			// The space is checked as item type 1 with spaceId as its item id, then the form as
			// type 2.
			if (!PriviledgeChecker.checkAccess(spaceId, spaceId,
					1, ctx)) {
				StringRepresentation result = new StringRepresentation(
						"您无权访问该空间", MediaType.TEXT_PLAIN);
				result.setCharacterSet(CharacterSet.UTF_8);
				response.setEntity(result);
				response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
				return Filter.STOP;
			}
			
			// ////////////////检查访问权限\//////////////////////
			if (!PriviledgeChecker.checkAccess(spaceId, formId,
					2, ctx)) {
				StringRepresentation result = new StringRepresentation(
						"您无权访问该表单", MediaType.TEXT_PLAIN);
				result.setCharacterSet(CharacterSet.UTF_8);
				response.setEntity(result);
				response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
				return Filter.STOP;
			}

			// ////////////////检查功能权限\//////////////////////
			Integer actionId = null;
			Integer itemType = null;
			String itemIdName = null;

			// The action id comes from the HTTP method and route pattern. The action's item type
			// names the template variable holding the item id, and the parent is formId for type 3
			// and spaceId otherwise; with no item type both stay null.
			actionId = ActionMapping.queryActionId(method, route.getTemplate()
					.getPattern());
			ItemAction itemAction = ItemAction.queryItemAction(actionId);
			itemType = itemAction.getItemTypeId();

			Object itemId = null;
			Object parentId = null;
			if (itemType != null) {
				itemIdName = ItemType.getItemIdName(itemType);
				itemId = values.get(itemIdName);
				switch (itemType) {
				case 3:
					parentId = formId;
					break;

				default:
					parentId = spaceId;
					break;
				}
			}

			if (PriviledgeChecker.check(spaceId, itemId,
					parentId, itemType, actionId, ctx)) {
				return Filter.CONTINUE;
			} else {
				String priviledgeName = new StringBuilder().append("您无权")
						.append(itemAction.getName()).toString();
				StringRepresentation result = new StringRepresentation(
						priviledgeName, MediaType.TEXT_PLAIN);
				result.setCharacterSet(CharacterSet.UTF_8);
				response.setEntity(result);
				response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
				return Filter.STOP;
			}
		} catch (Exception ex) {
			String info = "您可能还未登录或服务被重启，请重新登录";
			Status status = Status.CLIENT_ERROR_FORBIDDEN;

			// PersistenceException yields 500 with a possibly-deleted message; every other
			// exception yields 403 asking the user to log in again.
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
			return Filter.STOP;
		}
	}

	public SecurityFilter(Context context) {
		super(context);
	}

	public void registerChecker(String uri, AccessChecker checker) {
		checkers.put(uri, checker);
	}
}
