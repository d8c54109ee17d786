package com.ixsatec.platform.ext.form.storage;

import com.ixsatec.platform.model.exception.SecurityException;
import com.ixsatec.platform.model.security.AccessChecker;
import com.ixsatec.platform.model.security.SecurityContext;

import org.restlet.data.Request;

/**
 * 数据存储区列表的访问检查：存储区中是导入导出的数据文件，匿名用户不能查看
 */
public class StorageFeedChecker implements AccessChecker {

	public boolean check(Request request, SecurityContext securityContext) {
		if (securityContext == null || securityContext.isAnonymous()) {
			throw new SecurityException("匿名用户无权查看数据存储区");
		}
		return true;
	}
}
