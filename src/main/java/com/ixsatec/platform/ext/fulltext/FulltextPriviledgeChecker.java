/*
 * Decides whether the current user may run a full-text search on one form in one workspace, based
 * on the security context's type privilege for that form.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.model.security.ItemActionGroup;
import com.ixsatec.platform.model.security.ItemTypeAcl;
import com.ixsatec.platform.runtime.TransactionContext;

/**
 * 全文检索权限检查器
 */
public class FulltextPriviledgeChecker {
	
	public static boolean canFulltext(String formId, String spaceId){
			
			//admin
			if(TransactionContext.getSecurityContext().isAdmin(spaceId))
				return true;
			
			//check the priviliged
			
			int coding = Integer.parseInt(ItemActionGroup.queryAclCoding(43), 2);
			// The privilege is looked up under spaceId_formId_7, and its acl is read as a binary
			// string.
			ItemTypeAcl typeAcl = (ItemTypeAcl)TransactionContext.getSecurityContext().getTypePriviledges().get(spaceId + "_" + formId + "_" + 7);
			if(typeAcl!= null){
				try{
					int entryCoding = Integer.parseInt(typeAcl.getAcl(), 2);
					// Every bit of the required coding must be present. Required 100 (4) with
					// entry 110 (6) gives 4 and passes; entry 010 (2) gives 0 and fails.
					if((coding & entryCoding) == coding ){
						return true;
					}else{
						return false;
					}
				}catch(Exception ex){
					// Any other exception denies access.
					if(ex instanceof NumberFormatException){
						//配置项错误，允许用户执行
						return true;
					}else
						return false;
				}
			}else{
				//未配置权限，默认允许注册用户访问
				if(TransactionContext.getSecurityContext().isAnonymous())
					return false;
				else
					return true;
			}
		}
}
