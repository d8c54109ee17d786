/*
 * Decides whether the current user may generate reports for a form in a space. Space admins and
 * the form's creator pass outright; otherwise the user's type ACL for the form must contain every
 * bit of the coding from ItemActionGroup.queryAclCoding(44).
 */
package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.security.ItemActionGroup;
import com.ixsatec.platform.model.security.ItemTypeAcl;
import com.ixsatec.platform.runtime.TransactionContext;

public class ReportPriviledgeChecker {

	public static boolean canGenerateReport(String formId,String spaceId) {

		if (TransactionContext.getSecurityContext().isAdmin(spaceId))
			return true;

		Form form = Form.load(formId);

		if (form.getCreatornum().equals(
				TransactionContext.getSecurityContext().getUserId()))
			return true;

		int coding = Integer.parseInt(ItemActionGroup.queryAclCoding(44), 2);

		ItemTypeAcl typeAcl = (ItemTypeAcl) TransactionContext.getSecurityContext()
		.getTypePriviledges().get(
				spaceId + "_" + formId + "_" + 8);

		if (typeAcl != null) {
			try {
				// Both strings are read as binary. For example, coding 0100 (4) with ACL 0110 (6)
				// gives 4 & 6 = 4 and is allowed, while ACL 0010 gives 0 and is refused. An ACL
				// that is not binary text throws NumberFormatException and is allowed.
				if ((coding & Integer.parseInt(typeAcl.getAcl(), 2)) != coding) { // 无生成报表权限
					return false;
				}
			} catch (Exception ex) {
				if(ex instanceof NumberFormatException)
					return true;
				else
					return false;
			}
		} 
		else {
			return false;
		}
		return true;

	}

}
