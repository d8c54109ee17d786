package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.uri.URIInstance;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 登录账号的查询器
 * 除bq外还可用参数：includeFrontend=false 不含前台（网站）用户；spaceId 排除已是该空间成员的用户。
 * 登录时账号和密码直接拼入bq，bq中除(属性,操作,值)外还有其他内容（如账号中的括号）时什么也查不到。
 */
public class UserFinder extends DefaultItemFinder {

	private static final Pattern TERMS = Pattern.compile("(\\s*\\([^()]*\\)\\s*(and|or)?)*\\s*", Pattern.CASE_INSENSITIVE);

	public UserFinder() {
		super(User.class, "users");
	}

	@Override
	public String getWhere(URIInstance inst, List<Object> params) {
		String bq = inst.getString("bq");
		if (bq != null && !TERMS.matcher(bq).matches())
			return " WHERE 1 = 0";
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
