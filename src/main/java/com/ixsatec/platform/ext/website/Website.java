/*
 * Describes a website item with a label, description, owning space, class, shortcut, encoding,
 * home and login pages, plus a defaulte flag that marks the default site. A static cached id of
 * that default site is shared by all instances and filled lazily by querying the Website
 * directory. WebsiteRedirectServlet loads sites by shortcut through getContext.
 */
package com.ixsatec.platform.ext.website;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

/**
 * 
 * 定义Item类（一个抽象概念，一般对应一个事例）
 * 
 */
public class Website extends Item {
	
	private static final long serialVersionUID = 2L;
	private String label;
	private String desc;
	private String spaceId;
	/**
	 * Shared cache for the default site's id; null means it has not been found yet.
	 */
	private static String defaultWebsiteId;
	private Integer defaulte;
	private String classId;
	private String shortcut;
	private String encoding;
	private String homePage;
	private String loginPage;
	
	
	
	
	public String getLoginPage() {
		return loginPage;
	}
	public void setLoginPage(String loginPage) {
		this.loginPage = loginPage;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getHomePage() {
		return homePage;
	}
	public void setHomePage(String homePage) {
		this.homePage = homePage;
	}
	public String getShortcut() {
		return shortcut;
	}
	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}
	public String getClassId() {
		return classId;
	}
	public void setClassId(String classId) {
		this.classId = classId;
	}
	public Integer getDefaulte() {
		return defaulte;
	}
	public void setDefaulte(Integer defaulte) {
		this.defaulte = defaulte;
	}
	public String getSpaceId() {
		return spaceId;
	}
	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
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
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Website"), new Binding());
	}
	
	/**
	 * Synchronised so that concurrent first calls run the query only once; the filter
	 * (defaulte,eq,1) selects sites flagged 1, and the first match wins. If nothing matches, the
	 * cache stays null and the next call queries again; the context is closed in finally even when
	 * find fails.
	 */
	public static synchronized String getDefaultWebsiteId(){
		if(defaultWebsiteId==null){
			Website w=new Website();
			try{
				URIInstance inst=new URIInstance();
				inst.addParam("bq","(defaulte,eq,1)");
				ItemFeed feed=w.getContext().find(inst);
				if(feed.getItems().size()>0){
					Website oitem=(Website) feed.getItems().get(0);
					defaultWebsiteId=oitem.getId();			
				}
			}finally{
				w.getContext().close();
			}
		}
		return defaultWebsiteId;
	}
	/**
	 * Overwrites the cache; passing null makes the next getter call query again.
	 */
	public static synchronized void setDefaultWebsiteId(String defaultWebsiteId) {
		Website.defaultWebsiteId = defaultWebsiteId;
	}
}
