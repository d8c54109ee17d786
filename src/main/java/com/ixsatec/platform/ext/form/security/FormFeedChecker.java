package com.ixsatec.platform.ext.form.security;

import com.ixsatec.platform.model.exception.SecurityException;
import com.ixsatec.platform.model.security.AccessChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.workspace.Workspace;

import org.restlet.data.Request;

/**
 * 表单列表的访问检查：匿名用户只能查看允许匿名访问的空间中的表单
 * （非管理员能看到哪些表单由FormFinder按表单权限视图formacl过滤）
 */
public class FormFeedChecker implements AccessChecker {

	public boolean check(Request request, SecurityContext securityContext) {
		if (securityContext == null) {
			throw new SecurityException("您可能还未登录");
		}
		Object spaceId = request.getAttributes().get("spaceId");
		if (spaceId == null || "-1".equals(spaceId) || securityContext.isAdmin(spaceId)) {
			return true;
		}
		if (securityContext.isAnonymous()) {
			Workspace ws = Workspace.load(spaceId.toString());
			if (ws == null || ws.getId() == null || !ws.enableAnonymous()) {
				throw new SecurityException("匿名用户无权查看该空间的表单");
			}
		}
		return true;
	}
}
