package com.ixsatec.platform.workspace.user;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.List;

/**
 * 空间成员（表spaceusers）
 * 提交时为一个空间的一组用户（userIds）；查询结果每条为一个成员（userId及其账号、姓名）。
 */
public class SpaceUser extends Item {

	private static final long serialVersionUID = 1L;

	private String spaceId;
	private String userId;
	private String account;
	private String name;
	private List<String> userIds = new ArrayList<String>();

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<String> userIds) {
		this.userIds = userIds;
	}

	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("SpaceUser"), new Binding());
	}
}
