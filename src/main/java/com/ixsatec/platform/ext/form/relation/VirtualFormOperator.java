/*
 * Creates, updates, reads and deletes a VirtualForm, a main form plus its related forms, each
 * saved and committed through its own context. Create and update save the main form first, then
 * each referenced, embedded and many-to-many form flagged as needing update. On failure they store
 * null in FormCache for each related form and rethrow as ItemException, and in every case they
 * clear the related forms' vars in finally. Create, update, delete and clearCache are synchronized
 * on the class; readForm is not.
 */
package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.model.exception.ItemException;

import java.util.Map;

public class VirtualFormOperator {
	public static synchronized void createForm(VirtualForm vform)throws ItemException{
		try{
			Form mainForm=vform.getMainForm();
			// create returns the stored form, which replaces the one in the VirtualForm.
			mainForm=(Form)mainForm.getContext().create(mainForm);
			mainForm.getContext().commit();
			vform.setMainForm(mainForm);
			for(Form form:vform.getReferencedForms()){
				// Only flagged forms are saved; for referenced and embedded forms the flag is
				// cleared after the commit.
				if(form.isNeedsUpdate()){
					form=(Form)form.getContext().update(form);
					form.getContext().commit();
					form.clearNeedsUpdateVar();
				}
			}
			for(Form form:vform.getEmbeddedForms()){
				if(form.isNeedsUpdate()){
					form=(Form)form.getContext().update(form);
					form.getContext().commit();
					form.clearNeedsUpdateVar();
				}
			}
			for(Form form:vform.getManyToManyForms()){
				if(form.isNeedsUpdate()){
					form=(Form)form.getContext().update(form);
					form.getContext().commit();
				}
			}
		}catch(Exception ex){
			clearCache(vform);
			throw new ItemException(ex.getMessage(),ex);
		}finally{
			clearThreadLocal(vform);
		}
	}
	private static synchronized void clearCache(VirtualForm vform){
		for(Form form:vform.getReferencedForms()){
			FormCache.put(form.getId(), null);
		}
		for(Form form:vform.getEmbeddedForms()){
			FormCache.put(form.getId(), null);
		}
		for(Form form:vform.getManyToManyForms()){	
			FormCache.put(form.getId(), null);
		}
	}
	public static synchronized VirtualForm updateForm(VirtualForm vform)throws ItemException{
		try{
			Form mainForm=vform.getMainForm();
			// Ids are added before each save, so a main "A" and a flagged referenced "B" give [A,
			// B], even if B's commit then fails.
			vform.getChangedFormIds().add(mainForm.getId());
			mainForm=(Form)mainForm.getContext().update(mainForm);
			mainForm.getContext().commit();
			vform.setMainForm(mainForm);
			for(Form form:vform.getReferencedForms()){
				if(form.isNeedsUpdate()){
					vform.getChangedFormIds().add(form.getId());
					form=(Form)form.getContext().update(form);
					form.getContext().commit();
				}
			}
			for(Form form:vform.getEmbeddedForms()){
				if(form.isNeedsUpdate()){
					vform.getChangedFormIds().add(form.getId());
					form=(Form)form.getContext().update(form);
					form.getContext().commit();
				}
			}
			for(Form form:vform.getManyToManyForms()){
				if(form.isNeedsUpdate()){
					vform.getChangedFormIds().add(form.getId());
					form=(Form)form.getContext().update(form);
					form.getContext().commit();
				}
			}
			return vform;
		}catch(Exception ex){
			clearCache(vform);
			throw new ItemException(ex.getMessage(),ex);
		}finally{
			clearThreadLocal(vform);
		}
	}
	public static VirtualForm readForm(String formId)throws ItemException{
		try{
			Form mainForm=(Form)Form.load(formId);
			// VirtualFormBuilder fills the related-form lists from the freshly loaded main form.
			return (new VirtualFormBuilder()).build(mainForm);
		}catch(Exception ex){
			throw new ItemException(ex.getMessage(),ex);
		}
	}

	public static synchronized void deleteForm(Form form)throws ItemException{
		try{
			Form mainForm=Form.load(form.getId());
			// The freshly loaded form takes the updater name and number from the form passed in.
			mainForm.setUpdatorname(form.getUpdatorname());
			mainForm.setUpdatornum(form.getUpdatornum());
			RelatedForms rf=new RelatedForms();
			Map<String,String> labels=rf.getRelatedFormLabels(mainForm);
			// Any related label stops the delete; each label is added after a space, so "A" and
			// "B" give " A B" after the message prefix.
			if(labels.size()>0){
				StringBuffer sb=new StringBuffer();
				for(String label:labels.values()){
					sb.append(" "+label);
				}
				throw new ItemException("下列表单引用或嵌入了该表单：" +sb.toString());
			}
			// Reference fields are cleared through ReferenceFieldRemover before the main form is
			// deleted and committed.
			ReferenceFieldRemover.clear(mainForm);
			mainForm.getContext().delete(mainForm);
			mainForm.getContext().commit();
		}catch(Exception ex){
			// The VirtualForm is rebuilt with readForm to find the related forms to clear; if
			// readForm also fails, its own ItemException is thrown instead.
			clearCache(readForm(form.getId()));
			throw new ItemException(ex.getMessage(),ex);
		}
	}
	/**
	 * Clears the per-thread vars of every referenced, embedded and many-to-many form, the same
	 * loops as VirtualForm.clearThreadLocal.
	 */
	private static void clearThreadLocal(VirtualForm vform){
		for(Form form:vform.getReferencedForms()){
			form.clearAllVars();
		}
		for(Form form:vform.getEmbeddedForms()){
			form.clearAllVars();
		}
		for(Form form:vform.getManyToManyForms()){
			form.clearAllVars();
		}
	}
}
