package com.ixsatec.platform.ext.exchange.mfdsig;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.uri.URIInstance;

import java.util.List;

/**
 * 查询MFD签名（表mfdsig）：参数spaceId限定所在空间（"-1"或不给出表示全部空间），
 * bq形如(col_productid,eq,产品ID)，其余同DefaultItemFinder
 */
public class MFDSigFinder extends DefaultItemFinder {

	public MFDSigFinder() {
		super(MFDSig.class, "mfdsig");
	}

	@Override
	public String getWhere(URIInstance inst, List<Object> params) {
		String where = super.getWhere(inst, params);
		String spaceId = inst.getString("spaceId");
		if (spaceId == null || spaceId.trim().length() == 0 || "-1".equals(spaceId))
			return where;
		params.add(spaceId);
		return where.length() == 0 ? " WHERE col_workspaceid = ?" : " WHERE (" + where.substring(7) + ") AND col_workspaceid = ?";
	}

	/**
	 * 满足条件的签名个数
	 */
	public int totalCount(URIInstance inst) {
		URIInstance q = new URIInstance();
		q.getParams().putAll(inst.getParams());
		q.setEnableOr(inst.isEnableOr());
		q.addParam("start", 0);
		q.addParam("limit", 0);
		return find(q).getTotalCount();
	}
}
