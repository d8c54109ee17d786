package com.ixsatec.platform.ext.form.security;

import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.SecurityException;
import com.ixsatec.platform.model.security.AccessChecker;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;

import org.apache.commons.codec.binary.Base64;
import org.restlet.data.Request;

/**
 * 记录的数据权限验证与数据过滤
 * 没有查看记录权限的用户不能查询表单的记录；只能查看自己记录的用户，查询条件上加上创建人为自己。
 */
public class RecordFeedChecker implements AccessChecker {

	/** 查看记录的操作 */
	public static final int VIEW_RECORD_ACTION = 29;

	/** 记录（实例）的对象类型 */
	public static final int RECORD_ITEM_TYPE = 3;

	/** 已加过数据过滤的标记参数 */
	private static final String FILTERED = "_dataFiltered";

	public boolean check(Request request, SecurityContext securityContext) {
		String method = request.getMethod() == null ? "GET" : request.getMethod().getName();
		String uri = request.getResourceRef() == null ? "" : request.getResourceRef().getRemainingPart();
		// 添加记录的权限由操作权限检查，这里只检查查询类的请求
		if ("POST".equals(method) && uri != null && uri.indexOf("/records/") < 0 && uri.indexOf("/records?") < 0) {
			return true;
		}
		Object spaceId = request.getAttributes().get("spaceId");
		Object formId = request.getAttributes().get("formId");
		if (formId == null) {
			return true;
		}
		if (!canView(spaceId, formId, securityContext)) {
			throw new SecurityException("您无权查看该表单的记录");
		}
		return true;
	}

	/**
	 * 验证当前用户能否查询该表单的记录，只能查看自己的记录时在inst的bq上加上创建人条件
	 */
	public static void check(URIInstance inst, String formId, String spaceId, SecurityContext ctx) {
		if (ctx == null || inst == null || ctx.isAdmin(spaceId)) {
			return;
		}
		if (PriviledgeChecker.checkIgnoreCreator(spaceId, null, formId, RECORD_ITEM_TYPE, VIEW_RECORD_ACTION, ctx)) {
			return;
		}
		if (!PriviledgeChecker.check(spaceId, null, formId, RECORD_ITEM_TYPE, VIEW_RECORD_ACTION, ctx)) {
			throw new SecurityException("您无权查看该表单的记录");
		}
		String authId = ctx.getAuthorityId() == null ? "" : ctx.getAuthorityId();
		String value;
		try {
			value = "_" + new String(Base64.encodeBase64(authId.getBytes("UTF-8")), "UTF-8");
		} catch (Exception ex) {
			value = authId;
		}
		String condition = "creatornum(eq):" + value;
		String bq = inst.getString("bq");
		inst.getParams().put("bq", bq == null || bq.trim().length() == 0 ? condition : condition + "&&" + bq);
		inst.getParams().put(FILTERED, "true");
	}

	private static boolean canView(Object spaceId, Object formId, SecurityContext ctx) {
		if (ctx == null) {
			return false;
		}
		if (ctx.isAdmin(spaceId)) {
			return true;
		}
		return PriviledgeChecker.check(spaceId, null, formId, RECORD_ITEM_TYPE, VIEW_RECORD_ACTION, ctx);
	}
}
