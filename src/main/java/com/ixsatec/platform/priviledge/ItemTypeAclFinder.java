package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.security.ItemTypeAcl;

import java.util.ArrayList;
import java.util.List;

/**
 * 类级权限设置（表itemtypeacl）的查询器
 */
public class ItemTypeAclFinder extends AclFinder {

	public ItemTypeAclFinder() {
		super(ItemTypeAcl.class, "itemtypeacl", "itemParentId", "itemTypeId", "authorityId", "itemTypeValue");
	}

	/**
	 * 查询一组权限主体对某表单下某类对象（6：字段 10：回写公式 11：字典）的权限设置
	 * @param groupBq 逗号分隔的权限主体（以逗号开头）
	 * @param groupTempTableName 权限主体较多时存放其id的临时表，可为null
	 */
	public static ItemFeed specialFind(String groupBq, String groupTempTableName, int itemTypeId, String formId) {
		List<Object> params = new ArrayList<Object>();
		StringBuilder where = new StringBuilder(" WHERE col_itemtypeid = ? AND col_itemparentid = ? AND col_authorityid IN (");
		params.add(itemTypeId);
		params.add(formId);
		if (groupTempTableName != null && groupTempTableName.matches("[A-Za-z0-9_]+")) {
			where.append("SELECT V FROM ").append(groupTempTableName);
		} else {
			int n = 0;
			if (groupBq != null) {
				for (String id : groupBq.split(",")) {
					if (id.trim().length() == 0)
						continue;
					where.append(n++ == 0 ? "?" : ",?");
					params.add(id.trim());
				}
			}
			if (n == 0)
				return new ItemFeed();
		}
		where.append(")");
		return new ItemTypeAclFinder().query(where.toString(), "", params, 0, -1);
	}
}
