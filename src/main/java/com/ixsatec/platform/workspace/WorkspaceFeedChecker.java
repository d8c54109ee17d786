package com.ixsatec.platform.workspace;

import com.ixsatec.platform.model.security.AccessChecker;
import com.ixsatec.platform.model.security.SecurityContext;

import org.restlet.data.Request;

/**
 * 空间列表（/spaces/feed）的访问检查：列表只包含当前用户可以看到的空间（见WorkspaceFinder）
 */
public class WorkspaceFeedChecker implements AccessChecker {

	public boolean check(Request request, SecurityContext securityContext) {
		WorkspaceFinder.filterNextFind(securityContext);
		return true;
	}
}
