/*
 * Holds one access-control entry: an acl string for an item type within a space, tied to an
 * authority, along with default acl codes kept as static string constants. Instances are loaded
 * through the ItemTypeAcl item context. FieldAclChecker parses getAcl() with radix 2, so a usable
 * acl holds only 0 and 1 characters. The default constants are also strings of 0 and 1. The form
 * codes have three digits, the record and data-file codes seven, and each single-flag code is "0"
 * or "1".
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.List;

public class ItemTypeAcl extends Item {
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * 匿名用户操作表单Acl编码
	 */
	public static final String ANONYMOUS_FORM_PRIVILEDGE = "010";
	
	/**
	 * 匿名用户操作记录Acl编码
	 */
	public static final String ANONYMOUS_RECORD_PRIVILEDGE = "0001100";
	
	/**
	 * 匿名用户操作数据文件Acl编码
	 */
	public static final String ANONYMOUS_DATAFILE_PRIVILEDGE = "1100111";
	
	/**
	 * 登录用户（非创建者）操作表单Acl编码
	 */
	public static final String LOGON_FORM_PRIVILEDGE = "010";
	
	/**
	 * 登录用户（非创建者）操作记录Acl编码
	 */
	public static final String LOGON_RECORD_PRIVILEDGE = "1001100";
	
	/**
	 * 登录用户（非创建者）操作数据文件Acl编码
	 */
	public static final String LOGON_DATAFILE_PRIVILEDGE = "1100111";
	
	/**
	 * 记录创建者操作记录Acl编码
	 */
	public static final String CREATOR_RECORD_PRIVILEDGE = "0111111";
	
	/**
	 * 记录创建者操作数据文件Acl编码
	 */
	public static final String CREATOR_DATAFILE_PRIVILEDGE = "0111111";
	
	/**
	 * 匿名用户是否可以全文检索
	 */
	public static final String ANONYMOUS_FULLTEXT_PRIVILEDGE = "0";
	
	/**
	 * 登录用户是否可以全文检索
	 */
	public static final String LOGON_FULLTEXT_PRIVILEDGE = "1";
	
	/**
	 * 匿名用户是否可以生成报表
	 */
	public static final String ANONYMOUS_GENERATEREPORT_PRIVILEDGE = "0";
	
	/**
	 * 登录用户是否可以生成报表
	 */
	public static final String LOGON_GENERATEREPORT_PRIVILEDGE = "0";
	
	/**
	 * 匿名用户是否可以查看图表
	 */
	public static final String ANONYMOUS_VIEWCHART_PRIVILEDGE = "0";
	
	/**
	 * 登录用户是否可以查看图表
	 */
	public static final String LOGON_VIEWCHART_PRIVILEDGE = "1";
	
	/**
	 * 匿名用户是否可以执行脚本
	 */
	public static final String ANONYMOUS_RUNTRIGGER_PRIVILEDGE = "0";
	
	/**
	 * 登录用户是否可以执行脚本
	 */
	public static final String LOGON_RUNTRIGGER_PRIVILEDGE = "0";

	/**
	 * 匿名用户是否可以编辑字典
	 */
	public static final String ANONYMOUS_FIELDMETA_PRIVILEDGE = "0";
	
	/**
	 * 登录用户是否可以编辑字典
	 */
	public static final String LOGON_FIELDMETA_PRIVILEDGE = "0";

	private Integer itemTypeId;
	
	/**
	 * FieldAclChecker requires every bit of an action coding to be set in this string; a null or
	 * non-binary value makes its parsing fail.
	 */
	private String acl;	
	
	private String authorityId;
	
	private String authorityName;
	
	private String digitalId;
	
	private Integer authorityType;

	private String spaceId;
	
	private String itemParentId;
	
	/**
	 * Defaults to the four-letter string "NULL", not to a null reference.
	 */
	private String itemTypeValue = "NULL";
	
	public String getItemTypeValue() {
		return itemTypeValue;
	}

	public void setItemTypeValue(String itemTypeValue) {
		this.itemTypeValue = itemTypeValue;
	}

	/**
	 * Starts as an empty list, so getAuthorities returns null only after setAuthorities(null).
	 */
	private List<Authority> authorities = new ArrayList<Authority>();
	
	public List<Authority> getAuthorities() {
		return authorities;
	}

	public void setAuthorities(List<Authority> authorities) {
		this.authorities = authorities;
	}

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
	 * Each call builds a new context from the "ItemTypeAcl" directory with a fresh, empty Groovy
	 * Binding.
	 */
	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("ItemTypeAcl"), new Binding());
	}

}
