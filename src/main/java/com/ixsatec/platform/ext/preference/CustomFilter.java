/*
 * Stored custom filter record belonging to a user for one form, carrying a defaulte marker and a
 * publick flag. Items of this type are stored and loaded through the CustomFilter context
 * directory.
 */
package com.ixsatec.platform.ext.preference;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

public class CustomFilter extends Item {

	private static final long serialVersionUID = 1L;

	private String formId;
	private String userId;
	/**
	 * CustomFiltersResource sets this to 1 for its "defaulte" action and to 0 for
	 * "canceldefaulte".
	 */
	private int defaulte;
	private boolean publick;
	
	
	public boolean isPublick() {
		return publick;
	}

	public void setPublick(boolean publick) {
		this.publick = publick;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getDefaulte() {
		return defaulte;
	}

	public void setDefaulte(int defaulte) {
		this.defaulte = defaulte;
	}

	/**
	 * Builds a new context on each call instead of caching one.
	 */
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("CustomFilter"), new Binding());
	}

}
