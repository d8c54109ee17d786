package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.util.List;

/**
 * 登录账号，对应表users
 * 密码保存为SHA摘要的Base64编码；passwordNeedsHash为true时由持久化器在保存前摘要。
 */
public class User extends Item {

	private static final long serialVersionUID = 1L;

	private String account;
	private String password;
	private String oldPassword;
	private String name;
	private String email;
	private String mobile;
	private String desc;
	private Integer lock; //1：已禁用
	private String attributes; //用户属性XML，如发送邮件设置<sendmail>
	private Integer type; //0：平台用户 1：前台（网站）用户
	private Integer needChangeit; //1：登录后须修改密码
	private boolean passwordNeedsHash = false;
	private String asSpaceUser; //"1"：同时加为所有空间的成员

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * 设置（已摘要的）密码
	 */
	public void setPassword(String password) {
		this.password = password;
		this.passwordNeedsHash = false;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Integer getLock() {
		return lock;
	}

	public void setLock(Integer lock) {
		this.lock = lock;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getNeedChangeit() {
		return needChangeit;
	}

	public void setNeedChangeit(Integer needChangeit) {
		this.needChangeit = needChangeit;
	}

	/**
	 * 大于0表示登录后须修改密码
	 */
	public int getChangeit() {
		return needChangeit == null ? 0 : needChangeit.intValue();
	}

	public boolean isPasswordNeedsHash() {
		return passwordNeedsHash;
	}

	/**
	 * 密码为明文，保存前需要摘要
	 */
	public void setPasswordNeedsHash(boolean passwordNeedsHash) {
		this.passwordNeedsHash = passwordNeedsHash;
	}

	public String getAsSpaceUser() {
		return asSpaceUser;
	}

	public void setAsSpaceUser(String asSpaceUser) {
		this.asSpaceUser = asSpaceUser;
	}

	/**
	 * 按表users的字段顺序（导出的CSV行）设置属性：
	 * id、created、updated、creatorname、creatornum、updatorname、updatornum、账号、密码（已摘要）、
	 * 姓名、电子邮件、手机号码、备注、状态、属性、类型、须修改密码
	 */
	public void initByList(List<String> row) {
		setId(null);
		setCreated(null);
		setUpdated(null);
		setCreatorname(get(row, 3));
		setCreatornum(get(row, 4));
		setUpdatorname(get(row, 5));
		setUpdatornum(get(row, 6));
		setAccount(get(row, 7));
		setPassword(get(row, 8));
		setName(get(row, 9));
		setEmail(get(row, 10));
		setMobile(get(row, 11));
		setDesc(get(row, 12));
		setLock(toInteger(get(row, 13)));
		setAttributes(get(row, 14));
		setType(toInteger(get(row, 15)));
		setNeedChangeit(toInteger(get(row, 16)));
		setAsSpaceUser(null);
	}

	private static String get(List<String> row, int i) {
		if (row == null || i >= row.size())
			return null;
		String v = row.get(i);
		return v == null || v.length() == 0 ? null : v;
	}

	private static Integer toInteger(String v) {
		try {
			return v == null ? null : Integer.valueOf(v.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("User"), new Binding());
	}
}
