package com.ixsatec.platform.model.security;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限主体：用户组、组成员、系统组（匿名用户、登录用户、创建者、管理员）
 * 对应表authority，以authId为键。
 */
public class Authority extends Item {

	private static final long serialVersionUID = 1L;

	/**
	 * 用户组
	 */
	public static final int TYPE_GROUP = 1;

	/**
	 * 用户（组成员或单独授权的用户），digitalId为用户账号，parentId为所属组
	 */
	public static final int TYPE_USER = 2;

	/**
	 * 匿名用户
	 */
	public static final int TYPE_ANONYMOUS = 3;

	/**
	 * 管理员组
	 */
	public static final int TYPE_ADMINISTRATOR = 4;

	/**
	 * 登录用户
	 */
	public static final int TYPE_LONON = 5;

	/**
	 * 创建者
	 */
	public static final int TYPE_CREATOR = 6;

	private String authId;
	private String parentId;
	private String spaceId;
	private Integer typeId;
	private String name;
	private String description;
	private String digitalId;
	//组成员（序列化用）
	private List<Authority> members = new ArrayList<Authority>();

	public String getAuthId() {
		return authId;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDigitalId() {
		return digitalId;
	}

	public void setDigitalId(String digitalId) {
		this.digitalId = digitalId;
	}

	public List<Authority> getMembers() {
		return members;
	}

	public void setMembers(List<Authority> members) {
		this.members = members;
	}

	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Authority"), new Binding());
	}
}
