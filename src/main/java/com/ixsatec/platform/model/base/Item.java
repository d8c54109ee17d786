package com.ixsatec.platform.model.base;

import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 企业级对象（Item）
 * 所有持久化对象的基类，相当于Atom中的一个entry。
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String content;
	private Date created;
	private Date updated;
	private String creatorname;
	private String creatornum;
	private String updatorname;
	private String updatornum;
	private String classId;
	private Integer aclLevel = 0; //2：仅局域网访问 3：仅本机访问
	private Integer publick = 0; //1：仅创建者可见
	private int no; //在Feed中的序号
	private Map<String, String> attachments = new HashMap<String, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public String getCreatorname() {
		return creatorname;
	}

	public void setCreatorname(String creatorname) {
		this.creatorname = creatorname;
	}

	public String getCreatornum() {
		return creatornum;
	}

	public void setCreatornum(String creatornum) {
		this.creatornum = creatornum;
	}

	public String getUpdatorname() {
		return updatorname;
	}

	public void setUpdatorname(String updatorname) {
		this.updatorname = updatorname;
	}

	public String getUpdatornum() {
		return updatornum;
	}

	public void setUpdatornum(String updatornum) {
		this.updatornum = updatornum;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public Integer getAclLevel() {
		return aclLevel;
	}

	public void setAclLevel(Integer aclLevel) {
		this.aclLevel = aclLevel;
	}

	public Integer getPublick() {
		return publick;
	}

	public void setPublick(Integer publick) {
		this.publick = publick;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public Map<String, String> getAttachments() {
		return attachments;
	}

	public void setAttachments(Map<String, String> attachments) {
		this.attachments = attachments == null ? new HashMap<String, String>() : attachments;
	}

	/**
	 * 获取该对象的上下文，由具体的对象类型提供
	 */
	public ItemContext getContext() {
		return null;
	}

	/**
	 * 根据对象类型ID（1：空间 2：表单 5：数据存储区）获取上下文
	 */
	public static ItemContext getContextByItemType(Integer itemTypeId) {
		String type = null;
		switch (itemTypeId.intValue()) {
		case 1:
			type = "Workspace";
			break;
		case 2:
			type = "Form";
			break;
		case 5:
			type = "Storage";
			break;
		default:
			throw new IllegalArgumentException("未知的对象类型：" + itemTypeId);
		}
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory(type), new Binding());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		Item other = (Item) obj;
		return getId() != null && getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}
}
