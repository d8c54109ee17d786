/*
 * Works out, for one form and the current user, which fields may have values edited, be queried,
 * modified or created, or have attachments deleted, and keeps each result as a list of names. The
 * constructor first loads privileges into the TransactionContext security context, then runs the
 * per-field checks. Each check reads a binary ACL string from the type privileges under a key
 * built from space id, form id, a number and the field name, and requires every bit of the
 * action's coding to be set in it. When the form has field privileges disabled, only the
 * editable-value list is filled.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.TransactionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段权限信息处理用
 *
 */
public class FieldAclChecker {
	
	private String formId;
	
	private String spaceId;

	/**
	 * Starts false and is set only after the canEdit loop; canQuery, canModify, canCreate and
	 * canDelete return true while it is false.
	 */
	private boolean enableFieldPriviledge = false;
	
	/**
	 * This list and the three "canNot" lists are filled only when field privileges are enabled;
	 * the "canNot" lists hold fields that failed their check.
	 */
	private List<String> canQueryFieldNames = new ArrayList<String>();
	
	private List<String> canNotModifyFieldNames = new ArrayList<String>();
	
	private List<String> canNotCreateFieldNames = new ArrayList<String>();
	
	private List<String> canNotDeleteAttachmentFieldNames = new ArrayList<String>();
	
	private List<String> canEditFieldNames = new ArrayList<String>();
	
	@SuppressWarnings("deprecation")
	public FieldAclChecker(Form form){
		
		this.formId = form.getId();
		this.spaceId = form.getSpaceId();
		
		List<String> fieldNames = form.getFieldNames();
		
		// Field meta privileges are appended before the loop below, where canEdit reads type
		// privileges.
		TransactionContext.getSecurityContext().appendFieldMetaPriviledges(formId);
		for(String fieldName : fieldNames){
			String fieldType = form.fieldType(fieldName);
			// Only tree, dropdown_list and checkbox fields are tested, so no other type ever
			// enters canEditFieldNames.
			if("tree".equals(fieldType) || "dropdown_list".equals(fieldType) || "checkbox".equals(fieldType)){
				if(this.canEdit(fieldName)){
					this.canEditFieldNames.add(fieldName);
				}
			}
		}
		
		this.enableFieldPriviledge = form.isEnableFieldPriviledge();
		//判断是否启用字段权限
		if(enableFieldPriviledge){
			// Field privileges are appended before the four loops so that the checks can find
			// them.
			TransactionContext.getSecurityContext().appendFieldPriviledges(form.getId());
			
			for(String fieldName : fieldNames){
				if(this.canQuery(fieldName)){
					this.canQueryFieldNames.add(fieldName);
				}
			}
			
			for(String fieldName : fieldNames){
				String fieldType = form.fieldType(fieldName);
				// Fields of type system are never listed as unmodifiable or uncreatable.
				if(!this.canModify(fieldName) && !"system".equals(fieldType)){
					this.canNotModifyFieldNames.add(fieldName);
				}
			}
			
			for(String fieldName : fieldNames){
				String fieldType = form.fieldType(fieldName);
				if(!this.canCreate(fieldName) && !"system".equals(fieldType)){
					this.canNotCreateFieldNames.add(fieldName);
				}
			}
			
			for(String fieldName : fieldNames){
				String fieldType = form.fieldType(fieldName);
				// Only attachment and image fields are tested for attachment deletion.
				if(("attachment".equals(fieldType) || "image".equals(fieldType)) && !this.canDelete(fieldName)){
					this.canNotDeleteAttachmentFieldNames.add(fieldName);
				}
			}
		}
	}

	/**
	 * 判断字段是否可查询
	 * @param fieldName
	 * @return
	 */
	public boolean canQuery(String fieldName){
		// Space admins pass. Example: coding "100" is 4 and acl "110" is 6; 4 & 6 = 4, which
		// equals coding, so the field passes, while acl "010" gives 0 and fails.
		if(enableFieldPriviledge  && !TransactionContext.getSecurityContext().isAdmin(spaceId)){
			int coding = Integer.parseInt(ItemActionGroup.queryAclCoding(37), 2);
			@SuppressWarnings("deprecation")
			ItemTypeAcl typeAcl = TransactionContext.getSecurityContext().getTypePriviledges().get(spaceId + "_" + formId + "_" + 6 + "_" + fieldName);
			// A field with no entry under key part 6 is allowed.
			if(typeAcl == null){
				return true;
			}
			// An acl that is not a binary string makes parseInt throw NumberFormatException out of
			// this method.
			if((coding & Integer.parseInt(typeAcl.getAcl(), 2)) == coding){
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 判断字段是否可编辑
	 * @param fieldName
	 * @return
	 */
	public boolean canModify(String fieldName){
		if(enableFieldPriviledge  && !TransactionContext.getSecurityContext().isAdmin(spaceId)){
			// Same rule as canQuery, with action code 39 instead of 37.
			int coding = Integer.parseInt(ItemActionGroup.queryAclCoding(39), 2);
			@SuppressWarnings("deprecation")
			ItemTypeAcl typeAcl = TransactionContext.getSecurityContext().getTypePriviledges().get(spaceId + "_" + formId + "_" + 6 + "_" + fieldName);
			if(typeAcl == null){
				return true;
			}
			if((coding & Integer.parseInt(typeAcl.getAcl(), 2)) == coding){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * 判断字段是否可创建
	 * @param fieldName
	 * @return
	 */
	public boolean canCreate(String fieldName){
		if(enableFieldPriviledge  && !TransactionContext.getSecurityContext().isAdmin(spaceId)){
			// Same rule as canQuery, with action code 36.
			int coding = Integer.parseInt(ItemActionGroup.queryAclCoding(36), 2);
			@SuppressWarnings("deprecation")
			ItemTypeAcl typeAcl = TransactionContext.getSecurityContext().getTypePriviledges().get(spaceId + "_" + formId + "_" + 6 + "_" + fieldName);
			if(typeAcl == null){
				return true;
			}
			if((coding & Integer.parseInt(typeAcl.getAcl(), 2)) == coding){
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 判断字段是否可删除附件
	 * @param fieldName
	 * @return
	 */
	public boolean canDelete(String fieldName){
		if(enableFieldPriviledge  && !TransactionContext.getSecurityContext().isAdmin(spaceId)){
			// Same rule as canQuery, with action code 40.
			int coding = Integer.parseInt(ItemActionGroup.queryAclCoding(40), 2);
			@SuppressWarnings("deprecation")
			ItemTypeAcl typeAcl = TransactionContext.getSecurityContext().getTypePriviledges().get(spaceId + "_" + formId + "_" + 6 + "_" + fieldName);
			if(typeAcl == null){
				return true;
			}
			if((coding & Integer.parseInt(typeAcl.getAcl(), 2)) == coding){
				return true;
			}
			return false;
		}
		return true;
	}
	

	/**
	 * 判断字段值是否可修改
	 * @param fieldName
	 * @return
	 */
	public boolean canEdit(String fieldName){
		// Space admins, and users passing PriviledgeChecker.check for the form with arguments 2
		// and 24, may edit every field value without any field-level entry.
		if(TransactionContext.getSecurityContext().isAdmin(spaceId) ||
		   PriviledgeChecker.check(spaceId, formId, null, 2, 24, TransactionContext.getSecurityContext())){
			return true;
		}else{
			int coding = Integer.parseInt(ItemActionGroup.queryAclCoding(47), 2);
			@SuppressWarnings("deprecation")
			ItemTypeAcl typeAcl = TransactionContext.getSecurityContext().getTypePriviledges().get(spaceId + "_" + formId + "_" + 11 + "_" + fieldName);
			if(typeAcl == null){
				return false;
			}else{
				try{
					if((coding & Integer.parseInt(typeAcl.getAcl(), 2)) == coding){
						return true;
					}else{
						return false;
					}
				}catch(Exception ex){
					// A malformed acl is printed to standard output and treated as not editable.
					System.out.println("FieldAclChecker/canEdit: " + ex.getMessage());
				}
				return false;
			}
		}
	}
	
	/**
	 * Each getter returns the list itself, so a caller that changes it changes this checker's
	 * state.
	 */
	public List<String> getCanQueryFieldNames() {
		return this.canQueryFieldNames;
	}

	public List<String> getCanNotModifyFieldNames() {
		return canNotModifyFieldNames;
	}

	public List<String> getCanNotCreateFieldNames() {
		return canNotCreateFieldNames;
	}

	public List<String> getCanNotDeleteAttachmentFieldNames() {
		return canNotDeleteAttachmentFieldNames;
	}

	public List<String> getCanEditFieldNames() {
		
		return canEditFieldNames;
	}
	
}
