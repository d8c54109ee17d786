/*
 * Decides whether a security context may perform a numbered action on a workspace, item, form
 * record or item type, answering only true or false. The public check methods first grant super
 * admins and space admins, then look up the action's group. Group 0 is open, with check also
 * applying workspace access gates for item type 1. Group -2 needs a space admin, group -1 a super
 * admin, and any other group goes to checkGroup. checkGroup compares the group's binary ACL coding
 * with per-user, per-type and creator ACL strings held in the context, and falls back to built-in
 * default masks when no entry exists.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.workspace.Workspace;

import javax.servlet.http.HttpServletRequest;

public class PriviledgeChecker {

    public PriviledgeChecker() {
    }

    /**
     * Uses the request's spaceId as both space and parent, fixes the item type at 2 and reads the
     * context from the session attribute that LoginSecurityFilter names. Integer.valueOf runs
     * before the inner try, so a non-numeric action throws NumberFormatException to the caller
     * rather than returning false.
     */
    public static boolean check(String action, String formId, HttpServletRequest request) {
        String spaceId = request.getParameter("spaceId");
        return check(spaceId, formId, spaceId, 2, Integer.valueOf(action),
                (SecurityContext) request.getSession().getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT));
    }

    /**
     * Any exception inside, such as a missing action or group, a failed load or a null context,
     * ends in false.
     */
    public static boolean check(Object spaceId, Object itemId, Object parentId, Integer itemType, Integer actionId, SecurityContext context) {
        try {
            if (checkAdmin(spaceId, itemId, parentId, itemType, actionId, context)) {
                return true;
            }

            ItemAction itemAction = ItemAction.queryItemAction(actionId);
            if (itemAction.getGroupId().intValue() == 0) {
                // Only item type 1 gets these workspace gates; other types in group 0 pass
                // unconditionally.
                if (itemType != null && itemType.intValue() == 1) {
                    Workspace w = new Workspace();
                    w.setId(spaceId.toString());
                    w = (Workspace) w.getContext().load(w);
                    // A workspace with publick set to 1 is refused outright here. The checks run
                    // in order: publick 1 first, then ACL level 3 needs a local request, and level
                    // 2 needs a local or local-network request.
                    if (w.getPublick().intValue() == 1) {
                        return false;
                    }
                    if (w.getAclLevel().intValue() == 3 && !context.isRequestFromLocal()) {
                        return false;
                    }
                    if (w.getAclLevel().intValue() == 2 && !context.isRequestFromLocal() && !context.isRequestFromLocalNetwork()) {
                        return false;
                    }
                }

                return true;
            } else if (itemAction.getGroupId().intValue() == -2) {
                return context.isAdmin(spaceId);
            } else if (itemAction.getGroupId().intValue() == -1) {

                return context.isSuperAdmin();

            } else {
                ItemActionGroup actionGroup = ItemActionGroup.queryGroup(itemAction.getGroupId());
                // The group's own item type and group id replace the caller's itemType and
                // actionId, so the ACL coding is looked up by group id.
                return checkGroup(spaceId, itemId, parentId, actionGroup.getItemTypeId(), actionGroup.getGroupId(), context, false);
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Only spaceId and context are consulted. A super admin passes even with a null spaceId, while
     * anyone else needs a non-null spaceId plus space-admin rights.
     */
    public static boolean checkAdmin(Object spaceId, Object itemId, Object parentId, Integer itemType, Integer actionId,
            SecurityContext context) {
        try {
            if (context.isSuperAdmin()) {
                return true;
            }
            if (spaceId == null) {
                return false;
            }
            if (context.isAdmin(spaceId)) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Same dispatch as check, but group 0 skips the workspace gates and checkGroup is told to
     * ignore creator rights.
     */
    public static boolean checkIgnoreCreator(Object spaceId, Object itemId, Object parentId, Integer itemType, Integer actionId, SecurityContext context) {
        try {
            if (checkAdmin(spaceId, itemId, parentId, itemType, actionId, context)) {
                return true;
            }

            ItemAction itemAction = ItemAction.queryItemAction(actionId);
            if (itemAction.getGroupId().intValue() == 0) {

                return true;
            } else if (itemAction.getGroupId().intValue() == -2) {
                return context.isAdmin(spaceId);
            } else if (itemAction.getGroupId().intValue() == -1) {

                return context.isSuperAdmin();

            } else {
                ItemActionGroup actionGroup = ItemActionGroup.queryGroup(itemAction.getGroupId());
                return checkGroup(spaceId, itemId, parentId, actionGroup.getItemTypeId(), actionGroup.getGroupId(), context, true);
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Exceptions from parsing or loading are not caught here; the public callers turn them into
     * false.
     */
    protected static boolean   checkGroup(Object spaceId, Object itemId, Object parentId, Integer itemType,
            Integer actionId, SecurityContext context, boolean ignoreCreator) {
        // Callers may pass the literal text "null" for an absent item, and it is treated as no
        // item.
        if ("null".equals(itemId)) {
            itemId = null;
        }
        String str = ItemActionGroup.queryAclCoding(actionId);

        // ACL codings are binary strings
        int coding = Integer.parseInt(str, 2);

        // Type 2 with an id is checked against the item itself; type 2 without an id, and every
        // other type, is checked against the type-level ACL of the parent.
        if (itemType.intValue() == 2) {
            if (itemId != null) {
                Item item = new Item();
                item.setId(itemId.toString());
                item = Item.getContextByItemType(itemType).load(item);
                // A public item is refused to everyone but its creator before any ACL lookup.
                if (item.getPublick().intValue() == 1 && !item.getCreatornum().equals(context.getAuthorityId())) {
                    return false;
                }
                if (item.getAclLevel().intValue() == 3 && !context.isRequestFromLocal()) {
                    return false;
                }
                if (item.getAclLevel().intValue() == 2 && !context.isRequestFromLocal() && !context.isRequestFromLocalNetwork()) {
                    return false;
                }
                // Per-user item ACLs are keyed "spaceId_itemId_itemType", so a context for space
                // 7, item 42 and type 2 is queried with "7_42_2".
                ItemAcl itemAcl = (ItemAcl) context.getPriviledges().get(spaceId + "_" + itemId + "_" + itemType);
                if (itemAcl != null) {
                    if ((coding & Integer.parseInt(itemAcl.getAcl(), 2)) == coding) {
                        return true;
                    }
                } else {
                    // With no entry for this item, anonymous and signed-in users both get the
                    // default mask "0010".
                    if (context.isAnonymous()) {
                        if ((coding & Integer.parseInt("0010", 2)) == coding) {
                            return true;
                        }
                    } else {
                        if ((coding & Integer.parseInt("0010", 2)) == coding) {
                            return true;
                        }
                    }
                }
                // If the per-user ACL did not grant access, creator rights are tried next. When
                // the creator map has no entry, the creator gets "1111", so any coding within the
                // low four bits passes. This applies only when creator rights are not ignored and
                // the user is not anonymous.
                ItemAcl creatorItemAcl = (ItemAcl) context.getCreatorPriviledges().get(spaceId + "_" + itemId + "_" + itemType);
                if (creatorItemAcl != null) {
                    if (!ignoreCreator && context.getAuthorityId().equals(item.getCreatornum())
                            && (coding & Integer.parseInt(creatorItemAcl.getAcl(), 2)) == coding && !context.isAnonymous()) {
                        return true;
                    }
                } else {
                    if (!ignoreCreator && context.getAuthorityId().equals(item.getCreatornum())
                            && (coding & Integer.parseInt("1111", 2)) == coding && !context.isAnonymous()) {
                        return true;
                    }
                }

            } else {
                // Without an item id, type-level rights are read under the parent, keyed
                // "spaceId_parentId_itemType".
                ItemTypeAcl itemTypeAcl = (ItemTypeAcl) context.getTypePriviledges().get(spaceId + "_" + parentId + "_" + itemType);
                if (itemTypeAcl != null) {
                    if ((coding & Integer.parseInt(itemTypeAcl.getAcl(), 2)) == coding) {
                        return true;
                    }
                } else {
                    if (context.isAnonymous()) {
                        if ((coding & Integer.parseInt("010", 2)) == coding) {
                            return true;
                        }
                    } else {
                        if ((coding & Integer.parseInt("010", 2)) == coding) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // Type-level lookup for item types other than 2; if no entry exists, the default masks
            // below depend on the type and on whether the user is anonymous.
            ItemTypeAcl itemTypeAcl = (ItemTypeAcl) context.getTypePriviledges().get(spaceId + "_" + parentId + "_" + itemType);
            if (itemTypeAcl != null) {
                if ((coding & Integer.parseInt(itemTypeAcl.getAcl(), 2)) == coding) {
                    return true;
                }
            } else {
                if (context.isAnonymous()) {
                    if (itemType.intValue() == 2) {
                        if ((coding & Integer.parseInt("010", 2)) == coding) {
                            return true;
                        }
                    } else if (itemType.intValue() == 3) {
                        // For type 3, anonymous users get "0001100" while signed-in users get
                        // "1001100", which adds the highest of the seven bits.
                        if ((coding & Integer.parseInt("0001100", 2)) == coding) {
                            return true;
                        }
                    } else if (itemType.intValue() == 5) {
                        if ((coding & Integer.parseInt("1100111", 2)) == coding) {
                            return true;
                        }
                    }
                } else {
                    if (itemType.intValue() == 2) {
                        if ((coding & Integer.parseInt("010", 2)) == coding) {
                            return true;
                        }
                    } else if (itemType.intValue() == 3) {
                        if ((coding & Integer.parseInt("1001100", 2)) == coding) {
                            return true;
                        }
                    } else if (itemType.intValue() == 5) {
                        if ((coding & Integer.parseInt("1100111", 2)) == coding) {
                            return true;
                        }
                    }
                }
            }
            // Creator rights are the last chance before refusal and are skipped entirely by
            // checkIgnoreCreator.
            if (!ignoreCreator) {
                ItemTypeAcl creatorItemTypeAcl = (ItemTypeAcl) context.getCreatorTypePriviledges().get(spaceId + "_" + parentId + "_" + itemType);
                if (creatorItemTypeAcl != null) {
                    // With a concrete item, checkObjectPriviledge also confirms that the user
                    // created it. Without one, the creator type ACL alone decides, but anonymous
                    // users are still excluded.
                    if (itemId != null) {
                        if (checkObjectPriviledge(creatorItemTypeAcl.getAcl(), coding, itemType, parentId, itemId, context)) {
                            return true;
                        }
                    } else {
                        if ((coding & Integer.parseInt(creatorItemTypeAcl.getAcl(), 2)) == coding
                                && !context.isAnonymous()) {
                            return true;
                        }
                    }
                } else {
                    // With no creator type entry, signed-in users fall back to the default creator
                    // mask "0111111" for types 3 and 5.
                    if (!context.isAnonymous()) {
                        if (itemId != null) {
                            if (checkObjectPriviledge(null, coding, itemType, parentId, itemId, context)) {
                                return true;
                            }
                        } else {
                            if (itemType.intValue() == 3) {
                                if ((coding & Integer.parseInt("0111111", 2)) == coding) {
                                    return true;
                                }
                            } else if (itemType.intValue() == 5) {
                                if ((coding & Integer.parseInt("0111111", 2)) == coding) {
                                    return true;
                                }
                            }
                        }
                    }

                }
            }
        }
        return false;
    }

    /**
     * When acl is null, the mask "0111111" is used. Access needs both the mask test and the
     * current authority id matching the stored creator number. Type 3 loads the form named by
     * parentId and then its record; type 5 loads an item. Any other type returns false.
     */
    protected static boolean checkObjectPriviledge(String acl, int coding, int itemType, Object parentId, Object itemId, SecurityContext context) {
        if (itemType == 3) {
            // parentId and itemId are cast to String here, so callers must pass string ids for
            // type 3.
            Form form = Form.load((String) parentId);
            Record r = new Record(form);
            r.setId((String) itemId);
            r = (Record) r.getContext().load(r);
            if ((coding & Integer.parseInt(acl == null ? "0111111" : acl, 2)) == coding && context.getAuthorityId().equals(r.getCreatornum())) {
                return true;
            }
        } else if (itemType == 5) {
            Item item = new Item();
            item.setId(itemId.toString());
            item = Item.getContextByItemType(itemType).load(item);
            if ((coding & Integer.parseInt(acl == null ? "0111111" : acl, 2)) == coding && context.getAuthorityId().equals(item.getCreatornum())) {
                return true;
            }

        }
        return false;
    }

    /**
     * Checks reachability rather than action rights. Space "-1", a null item id and an item that
     * cannot be found all pass, but a load that throws is refused.
     */
    protected static boolean checkAccess(Object spaceId, Object itemId, Integer itemType, SecurityContext context) {
        if("-1".equals(spaceId)){
            return true;
        }
        if (itemId == null) {
            return true;
        }
        Item item = new Item();
        item.setId(itemId.toString());
        try {
            item = Item.getContextByItemType(itemType).load(item);
        } catch (Exception ex) {
            return false;
        }
        if (item == null || item.getId() == null) {
            return true;
        }
        // Level 2 here needs isRequestFromLocalNetwork alone, and level 3 needs
        // isRequestFromLocal; other levels do not restrict access.
        switch (item.getAclLevel()) {
        case 2:
            if (!context.isRequestFromLocalNetwork()) {
                return false;
            }
            break;
        case 3:
            if (!context.isRequestFromLocal()) {
                return false;
            }
            break;
        default:
            break;
        }

        // Space admins pass only after the network gates, so they are still bound by the item's
        // ACL level.
        if (context.isAdmin(spaceId)) {
            return true;
        }
        // A public item (publick 1) is open only to its creator; every other value falls through
        // to true.
        switch (item.getPublick()) {
        case 1:
            if (!item.getCreatornum().equals(context.getAuthorityId())) {
                return false;
            }
        default:
            break;
        }
        return true;
    }

    protected static boolean checkItemTypePriviledge(int coding, Integer itemType, Integer actionId, SecurityContext context) {
        return true;
    }

}
