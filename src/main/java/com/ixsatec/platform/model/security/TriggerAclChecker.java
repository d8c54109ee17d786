/*
 * Works out which hand-run trigger groups of a form the current user may run. The constructor
 * first loads the form's trigger privileges into the transaction's security context, then tests
 * each of the form's hand-trigger group ids with canRun and keeps the ones that pass in
 * canRunTriggerGroupIds. canRun passes space admins outright and otherwise compares binary-string
 * ACL codes bit by bit.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.ArrayList;
import java.util.List;

public class TriggerAclChecker {

    private String formId;
    private String spaceId;

    private List<String> canRunTriggerGroupIds = new ArrayList<String>();

    public TriggerAclChecker(Form formDef) {
        formId = formDef.getId();
        spaceId = formDef.getSpaceId();

        long tt1 = System.currentTimeMillis();

        // This must run before the loop below, because canRun reads the privileges it adds to the
        // security context.
        TransactionContext.getSecurityContext().appendTriggerPriviledges(formDef.getId());

        long tt2 = System.currentTimeMillis();

        List<String> groupIds = formDef.getHandTriggerGroupIds();
        for (String groupId : groupIds) {
            if (canRun(groupId)) {
                canRunTriggerGroupIds.add(groupId);
            }
        }

        long tt3 = System.currentTimeMillis();
    }

    public boolean canRun(String groupId) {
        try {
            if (TransactionContext.getSecurityContext().isAdmin(spaceId)) {
                return true;
            }
            // Both codes are binary strings parsed in radix 2. A malformed string throws, and the
            // catch turns that into false.
            int coding = Integer.parseInt(ItemActionGroup.queryAclCoding(46), 2);

            ItemTypeAcl typeAcl = TransactionContext.getSecurityContext().getTypePriviledges().get(spaceId + "_" + formId + "_" + 10 + "_" + groupId);
            if (typeAcl == null) return false;

            int aclCoding = Integer.parseInt(typeAcl.getAcl(), 2);

            // Every bit in the required code must also be set in the ACL. For example, required
            // 0101 (5) against ACL 0111 (7) gives 5, so the check passes; against ACL 0110 (6) it
            // gives 4, so it fails.
            if ((coding & aclCoding) != coding) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
            return false;
        }
    }
}
