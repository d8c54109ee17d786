package com.ixsatec.platform.ext.website;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.uri.URIInstance;

import java.util.List;

/**
 * 查询空间中的网站：参数workspaceId（或spaceId）限定所在空间，其余同DefaultItemFinder
 */
public class WebsiteFinder extends DefaultItemFinder {

	public WebsiteFinder() {
		super(Website.class, "website");
	}

	@Override
	public String getWhere(URIInstance inst, List<Object> params) {
		String where = super.getWhere(inst, params);
		String spaceId = inst.getString("workspaceId");
		if (spaceId == null || spaceId.trim().length() == 0)
			spaceId = inst.getString("spaceId");
		if (spaceId == null || spaceId.trim().length() == 0 || "-1".equals(spaceId))
			return where;
		params.add(spaceId);
		return where.length() == 0 ? " WHERE col_workspaceid = ?" : " WHERE (" + where.substring(7) + ") AND col_workspaceid = ?";
	}
}
