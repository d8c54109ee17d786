/*
 * Decides whether the current user may view a form's charts. Workspace admins and the form's
 * creator are always allowed. Otherwise, if a type ACL exists under the key workspaceId_formId_9,
 * it must hold every bit of the action-group code for 45. Without such an ACL, any non-anonymous
 * user is allowed.
 */
package com.ixsatec.platform.ext.form.chart;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.security.ItemActionGroup;
import com.ixsatec.platform.model.security.ItemTypeAcl;
import com.ixsatec.platform.runtime.TransactionContext;

import java.math.BigInteger;

public class ChartPriviledgeChecker {

	public static boolean canViewChart(String formId, String workspaceId) {
		if(TransactionContext.getSecurityContext().isAdmin(workspaceId)){
			return true;
		} else {
			Form form = Form.load(formId);
			if(form.getCreatornum().equals(TransactionContext.getSecurityContext().getUserId())) {
				return true;
			} else {
				// queryAclCoding returns a binary string, parsed here with radix 2.
				int coding = Integer.parseInt(ItemActionGroup.queryAclCoding(45), 2);
				ItemTypeAcl typeAcl = TransactionContext.getSecurityContext().getTypePriviledges().get(workspaceId + "_" + formId + "_" + 9);
				if(typeAcl != null) {
					try {
						BigInteger codingBits = BigInteger.valueOf(coding);
						// Subset test: with coding 5 (101), an ACL "111" gives 5 AND 7 = 5, so
						// access is granted; an ACL "100" gives 4, which is not 5, so it is
						// denied.
						if(codingBits.and(new BigInteger(typeAcl.getAcl(), 2)).equals(codingBits)) {
							return true;
						} else {
							return false;
						}						
					} catch(Exception ex) {
						// An ACL string that is not valid binary lands here and denies access.
						return false;
					}				
				} else {
					if(!TransactionContext.getSecurityContext().isAnonymous()){
						//没有单独配置权限时，非匿名用户可以查看图表
						return true;
					} else {
						return false;
					}
				}
			}
		}
	}
}
