package com.ixsatec.platform.workspace;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;

import java.util.List;

/**
 * 空间的查询器
 * 参数firstSpaceId：只查当前用户可以进入的空间（默认空间在前）；
 * 空间列表（/spaces/feed）经WorkspaceFeedChecker登记后，下一次查询也只返回当前用户可以看到的空间。
 * 可以看到：超级管理员看到所有空间；其他人按访问范围（本机、局域网）、隐私（public）过滤，
 * 匿名用户只看到允许匿名访问的空间，登录用户看到自己是成员或管理员的空间和允许匿名访问的空间。
 */
public class WorkspaceFinder extends DefaultItemFinder {

	private static final String VISIBLE = "visibleOnly";

	private static final ThreadLocal<Object[]> filters = new ThreadLocal<Object[]>();

	public WorkspaceFinder() {
		super(Workspace.class, "workspace");
	}

	/**
	 * 登记：本线程下一次查询空间时只返回该安全上下文可以看到的空间
	 */
	public static void filterNextFind(SecurityContext sc) {
		filters.set(new Object[] { sc, Long.valueOf(System.currentTimeMillis()) });
	}

	@Override
	public ItemFeed find(URIInstance inst) {
		Object[] filter = filters.get();
		filters.remove();
		SecurityContext sc = TransactionContext.getSecurityContext();
		if (filter != null && System.currentTimeMillis() - ((Long) filter[1]).longValue() < 60000L) {
			URIInstance copy = copy(inst);
			copy.addParam(VISIBLE, "true");
			return find(copy, (SecurityContext) filter[0]);
		}
		//尚未识别的访问者（没有安全上下文）不过滤，由登录过滤器决定匿名访问还是登录
		if (inst.getString("firstSpaceId") != null && sc != null)
			return find(inst, sc);
		return super.find(inst);
	}

	private ItemFeed find(URIInstance inst, SecurityContext sc) {
		current.set(sc);
		try {
			if (inst.getString("bq") == null || inst.getString("bq").trim().length() == 0)
				inst.addParam("bq", "(defaulte,orderby,desc)and(created,orderby,asc)");
			return super.find(inst);
		} finally {
			current.remove();
		}
	}

	private static final ThreadLocal<SecurityContext> current = new ThreadLocal<SecurityContext>();

	@Override
	public String getWhere(URIInstance inst, List<Object> params) {
		String where = super.getWhere(inst, params);
		if (inst.getString(VISIBLE) == null && (inst.getString("firstSpaceId") == null || current.get() == null))
			return where;
		String visible = visibleWhere(current.get(), params);
		if (visible.length() == 0)
			return where;
		return where.length() == 0 ? " WHERE " + visible : where + " AND " + visible;
	}

	/**
	 * 可以看到的空间的条件（不带WHERE），超级管理员为空串
	 */
	static String visibleWhere(SecurityContext sc, List<Object> params) {
		if (sc != null && sc.isSuperAdmin())
			return "";
		StringBuilder sb = new StringBuilder("(1=1");
		if (sc != null && !sc.isRequestFromLocal())
			sb.append(" AND col_acllevel <> 3");
		if (sc != null && !sc.isRequestFromLocal() && !sc.isRequestFromLocalNetwork())
			sb.append(" AND col_acllevel <> 2");
		if (sc == null || sc.isAnonymous() || sc.getAuthorityId() == null) {
			sb.append(" AND col_public = 0 AND col_enableanonymous = 1)");
			return sb.toString();
		}
		StringBuilder admin = new StringBuilder();
		for (String spaceId : sc.getAdminMap().keySet()) {
			if (spaceId == null)
				continue;
			admin.append(admin.length() == 0 ? "?" : ",?");
			params.add(spaceId);
		}
		String adminIn = admin.length() == 0 ? "1=0" : "id IN (" + admin + ")";
		sb.append(" AND (").append(adminIn).append(" OR (col_public = 0 AND (col_enableanonymous = 1");
		if (sc.getCurrentUserUUID() != null) {
			sb.append(" OR id IN (SELECT col_workspaceid FROM spaceusers WHERE col_userid = ?)");
			params.add(sc.getCurrentUserUUID());
		}
		sb.append("))))");
		return sb.toString();
	}

	private static URIInstance copy(URIInstance inst) {
		URIInstance copy = new URIInstance();
		copy.getParams().putAll(inst.getParams());
		copy.setEnableOr(inst.isEnableOr());
		return copy;
	}
}
