/*
 * Holds one class-level permission row for an item type: the type id, an acl string, the authority
 * it is granted to (id, name, digital id and numeric type), a space id and a parent item id. The
 * static codes are fixed-width digit strings in which each position grants (1) or denies (0) one
 * kind of access. For example, the three-digit form code "010" allows the document interface only.
 * The seven-digit datafile code "1100111" splits into the write part "1100" and the read part
 * "111". Anonymous and logged-on users share the same form and datafile codes and differ only in
 * the first digit of the record code.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

/**
 * 企业级对象的类级权限表定义
 * 
 *
 */
public class ItemTypeAcl extends Item {
	
	/**
	 * 匿名用户访问功能接口的通用访问权限码，共3位
	 * 第一位为是否视图接口，1为有权访问，0为无权访问;
	 * 第二位为是否文档接口，1为有权访问，0为无权访问;
	 * 第三位为是否数据接口，1为有权访问，0为无权访问;
	 */
	public static final String ANONYMOUS_FORM_PRIVILEDGE = "010";
	
	/**
	 * 匿名用户访问每条记录的通用访问权限码，共7位
	 * 第1，2位：用户或直接部分的创建、其它信息更新权限
	 * 第3位：用户或直接部分的查询权限
	 * 第4位：用户或直接部分的状态变更（发布、关闭等等）
	 * 第5位：用户或直接部分的转交、指派等节点流转权限
	 * 第6,7位：用户或直接部分的删除权限
	 */
	public static final String ANONYMOUS_RECORD_PRIVILEDGE = "0001100";
	
	/**
	 * 匿名用户访问每个数据文件的通用使用权限码，共7位
	 * 前4位：匿名用户对其内容的写入权限
	 * 后3位：匿名用户对其内容的读取权限
	 */
	public static final String ANONYMOUS_DATAFILE_PRIVILEDGE = "1100111";
	
	/**
	 * 注册用户访问视图接口的通用访问权限码，共3位
	 * 第一位为是否视图接口，1为有权访问，0为无权访问;
	 * 第二位为是否文档接口，1为有权访问，0为无权访问;
	 * 第三位为是否数据接口，1为有权访问，0为无权访问;
	 */
	public static final String LOGON_FORM_PRIVILEDGE = "010";
	
	/**
	 * 注册用户访问每条记录的通用访问权限码，共7位
	 * 第1，2位：用户或直接部分的创建、其它信息更新权限
	 * 第3位：用户或直接部分的查询权限
	 * 第4位：用户或直接部分的状态变更（发布、关闭等等）
	 * 第5位：用户或直接部分的转交、指派等节点流转权限
	 * 第6,7位：用户或直接部分的删除权限
	 */
	public static final String LOGON_RECORD_PRIVILEDGE = "1001100";
	
	/**
	 * 注册用户访问每个数据文件的通用使用权限码，共7位
	 * 前4位：注册用户对其内容的写入权限
	 * 后3位：注册用户对其内容的读取权限
	 */
	public static final String LOGON_DATAFILE_PRIVILEDGE = "1100111";

	/**
	 * 记录创建者访问每条记录的通用访问权限码
	 */
	public static final String CREATOR_RECORD_PRIVILEDGE = "0111111";
	
	/**
	 * 记录创建者访问每个数据文件的通用使用权限码
	 */
	public static final String CREATOR_DATAFILE_PRIVILEDGE = "0111111";

	private Integer itemTypeId;
	
	private String acl;
	
	private String authorityId;
	
	private String authorityName;
	
	private String digitalId;
	
	private Integer authorityType;
	
	private String spaceId;
	
	private String itemParentId;

	public String getItemParentId() {
		return itemParentId;
	}

	public void setItemParentId(String itemParentId) {
		this.itemParentId = itemParentId;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public String getAuthorityId() {
		return authorityId;
	}

	public void setAuthorityId(String authorityId) {
		this.authorityId = authorityId;
	}

	public String getAuthorityName() {
		return authorityName;
	}

	public void setAuthorityName(String authorityName) {
		this.authorityName = authorityName;
	}

	public String getDigitalId() {
		return digitalId;
	}

	public void setDigitalId(String digitalId) {
		this.digitalId = digitalId;
	}

	public Integer getAuthorityType() {
		return authorityType;
	}

	public void setAuthorityType(Integer authorityType) {
		this.authorityType = authorityType;
	}

	public Integer getItemTypeId() {
		return itemTypeId;
	}

	public void setItemTypeId(Integer itemTypeId) {
		this.itemTypeId = itemTypeId;
	}

	public String getAcl() {
		return acl;
	}

	public void setAcl(String acl) {
		this.acl = acl;
	}

	/**
	 * 获取企业基本业务信息的支撑上下文
	 */
	public ItemContext getContext() {
		// Each call builds a fresh context from the "ItemTypeAcl" directory entry with an empty
		// Groovy Binding, so calls share nothing through the binding.
		return ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("ItemTypeAcl"),new Binding());
	}

}
