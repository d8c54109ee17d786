package com.ixsatec.platform.ext.form;

import java.io.Serializable;

/**
 * 表单检索配置属性
 */
public class FormProperty implements Serializable {
	public static final long serialVersionUID = 1L; 
	
	String showtype="normal";//普通模板normal 只显示字段normalField
	
	String displayRecordInfo = "false";  //是否显示记录信息
	String expandFilter = "true";  //是否展开搜素过滤
	String displayNumber = "true"; //是否显示记录行号
	String hideProperty = "false"; //是否隐藏属性
	String displayLine="false"; //是否显示分块线
	                               
	/**
	 * @return Returns the showtype.
	 */
	public String getShowtype() {
		return showtype;
	}
	/**
	 * @param showtype The showtype to set.
	 */
	public void setShowtype(String showtype) {
		this.showtype = showtype;
	}
	/**
	 * @return Returns the displayRecordInfo.
	 */
	public String getDisplayRecordInfo() {
		return displayRecordInfo;
	}
	/**
	 * @param displayRecordInfo The displayRecordInfo to set.
	 */
	public void setDisplayRecordInfo(String displayRecordInfo) {
		this.displayRecordInfo = displayRecordInfo;
	}
	/**
	 * @return Returns the expandFilter.
	 */
	public String getExpandFilter() {
		return expandFilter;
	}
	/**
	 * @param expandFilter The expandFilter to set.
	 */
	public void setExpandFilter(String expandFilter) {
		this.expandFilter = expandFilter;
	}
	/**
	 * @return Returns the displayNumber.
	 */
	public String getDisplayNumber() {
		return displayNumber;
	}
	/**
	 * @param displayNumber The displayNumber to set.
	 */
	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}
	/**
	 * @return Returns the hideProperty.
	 */
	public String getHideProperty() {
		return hideProperty;
	}
	/**
	 * @param hideProperty The hideProperty to set.
	 */
	public void setHideProperty(String hideProperty) {
		this.hideProperty = hideProperty;
	}
	/**
	 * @return Returns the displayLine.
	 */
	public String getDisplayLine() {
		return displayLine;
	}
	/**
	 * @param displayLine The displayLine to set.
	 */
	public void setDisplayLine(String displayLine) {
		this.displayLine = displayLine;
	}
}
