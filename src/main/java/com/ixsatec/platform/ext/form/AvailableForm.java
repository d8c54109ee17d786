/*
 * Pairs a Form with its Workspace. Equality compares form ids, and ordering puts the most recently
 * updated form first.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.workspace.Workspace;

/**
 * 可用表单，包含表单及其所在的工作区
 */
public class AvailableForm implements Comparable<AvailableForm> {

	private Form form;
	private Workspace space;
	
	public AvailableForm() {	
	}
	
	
	public Form getForm() {
		return form;
	}


	public void setForm(Form form) {
		this.form = form;
	}


	/**
	 * setSpace must be called first.
	 */
	public String getSpaceLabel() {
		return space.getLabel();
	}


	public void setSpace(Workspace space) {
		this.space = space;
	}
	
	
	@Override
	public boolean equals(Object o){
		return getForm().getId().equals(((AvailableForm)o).getForm().getId());
	}
	
	
	/**
	 * The form kind decides which config key to check: defaultWebpageForm or defaultNormalForm.
	 */
	public boolean isDefault(){
		if(form.isHasWebpage()){
			return getForm().getId().equals(SystemConfig.getInstance().getProperty("defaultWebpageForm"));
		}
		else{
			return getForm().getId().equals(SystemConfig.getInstance().getProperty("defaultNormalForm"));
		}
	}


	@Override
	public int compareTo(AvailableForm af) {
		// The operands are swapped, so sorting puts newer forms first: a form updated later
		// compares as smaller.
		return af.getForm().getUpdated().compareTo(getForm().getUpdated());
	}
}
