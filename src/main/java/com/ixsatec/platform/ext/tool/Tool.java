/*
 * Holds a configurable tool item, adding a label, description, version, config flag and config
 * label, and protect and recursive flags to what ItemType keeps. ToolsResource loads it through
 * the context from getContext. It reads recursive to decide how much of the stored content to
 * strip when it serves form XML.
 */
package com.ixsatec.platform.ext.tool;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemType;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

/**
 * 
 * 定义可配置工具类
 * 
 */
public class Tool extends ItemType {
	
	private String label;
	
	private String desc;
	
	private Integer version;
	
	private Integer hasConfig=0;
	private String configLabel;
	
	private Integer protect=0;
	
	/**
	 * Zero by default; ToolsResource strips two layers of content when this is 0 and one layer
	 * when it is positive, and serialises the whole item when it is negative.
	 */
	private Integer recursive=0;
	
	
	
	

	public Integer getRecursive() {
		return recursive;
	}

	public void setRecursive(Integer recursive) {
		this.recursive = recursive;
	}

	public Integer getProtect() {
		return protect;
	}

	public void setProtect(Integer protect) {
		this.protect = protect;
	}

	public Integer getHasConfig() {
		return hasConfig;
	}

	public void setHasConfig(Integer hasConfig) {
		this.hasConfig = hasConfig;
	}

	public String getConfigLabel() {
		return configLabel;
	}

	public void setConfigLabel(String configLabel) {
		this.configLabel = configLabel;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	

	
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Any exception from the parent setter is printed and swallowed, so callers never see a failed
	 * content assignment.
	 */
	public void setContent(String content){
		try{
			super.setContent(content);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Tool"), new Binding());
	}

}
