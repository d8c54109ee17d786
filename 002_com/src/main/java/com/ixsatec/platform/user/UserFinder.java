package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.uri.URIInstance;

import java.util.List;

/**
 * 登录账号的查询器
 * 除bq外还可用参数：includeFrontend=false 不含前台（网站）用户；spaceId 排除已是该空间成员的用户。
 */
public class UserFinder extends DefaultItemFinder {

	public UserFinder() {
		super(User.class, "users");
	}

	@Override
	public String getWhere(URIInstance inst, List<Object> params) {
		StringBuilder where = new StringBuilder(super.getWhere(inst, params));
		String includeFrontend = inst.getString("includeFrontend");
		if ("false".equalsIgnoreCase(includeFrontend)) {
			where.append(where.length() == 0 ? " WHERE " : " AND ").append("col_type = 0");
		}
		String spaceId = inst.getString("spaceId");
		if (spaceId != null && spaceId.trim().length() > 0) {
			where.append(where.length() == 0 ? " WHERE " : " AND ")
					.append("id NOT IN (SELECT col_userid FROM spaceusers WHERE col_workspaceid = ?)");
			params.add(spaceId);
		}
		return where.toString();
	}
}
