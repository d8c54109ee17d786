/*
 * Groups a main form with lists of embedded, referenced and many-to-many forms and the ids of
 * forms changed during an update. The lists start empty and the getters return them directly, so
 * callers fill them by adding to the returned lists.
 */
package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;

import java.util.ArrayList;
import java.util.List;

public class VirtualForm {
	private Form mainForm;
	private List<Form> embeddedForms=new ArrayList<Form>();
	private List<Form> referencedForms=new ArrayList<Form>();
	private List<Form> manyToManyForms=new ArrayList<Form>();
	private List<String> changedFormIds=new ArrayList<String>();
	public VirtualForm(){
	}
	public boolean isEmbedded(String fieldName){
		return false;
	}
	public boolean isReferenced(String fieldName){
		return false;
	}
	public Form getMainForm() {
		return mainForm;
	}
	public void setMainForm(Form mainForm) {
		this.mainForm = mainForm;
	}
	public List<Form> getEmbeddedForms() {
		return embeddedForms;
	}
	public List<Form> getReferencedForms() {
		return referencedForms;
	}
	public List<Form> getManyToManyForms() {
		return manyToManyForms;
	}
	public void clearThreadLocal(){
		// clearAllVars runs on every embedded, referenced and many-to-many form; the main form is
		// not included.
		for(Form f:this.embeddedForms){
			f.clearAllVars();
		}
		for(Form f:referencedForms){
			f.clearAllVars();
		}
		for(Form f:manyToManyForms){
			f.clearAllVars();
		}
	}
	public List<String> getChangedFormIds() {
		return changedFormIds;
	}
}
