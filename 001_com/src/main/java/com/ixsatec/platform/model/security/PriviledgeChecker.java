/*
 * Decides whether a security context may perform an action on a space, item type or item. The
 * request-level check maps method and URI to an action id. Each check first grants super admins
 * and admins of the space through checkAdmin. Otherwise it branches on the action's group id: 0 is
 * open, with extra workspace limits for item type 1; -2 and -1 need space or super admin; any
 * other group is resolved by checkGroup against the ACL maps held in the context. Exceptions
 * inside check, checkAdmin and checkIgnoreCreator become a denial.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.workspace.Workspace;

import javax.servlet.http.HttpServletRequest;

public class PriviledgeChecker {

	/**
	 * 权限检查器，按请求的方法和URI模板找到动作，检查当前用户在请求的空间中有无该权限
	 * 
	 * @param method
	 * @param uri
	 * @param request
	 * @return
	 */
	public static boolean check(String method, String uri,
			HttpServletRequest request) {
		// A null action id means no mapping for this method and URI, and the && below then returns
		// false. The spaceId parameter serves as both space and parent, and the item id is null,
		// so checkGroup only consults type-level ACLs.
		Integer actionId = ActionMapping.queryActionId(method, uri);
		String spaceId = request.getParameter("spaceId");
		return actionId != null && check(spaceId, null, spaceId, ItemAction.queryItemAction(actionId).getItemTypeId(), actionId,
				(SecurityContext) request.getSession().getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT));
	}

	/**
	 * 权限检查模块
	 * 
	 * @param spaceId
	 * @param itemId
	 * @param parentId
	 * @param itemTypeId
	 * @param actionId
	 * @param ctx
	 * @return
	 */
	public static boolean check(Object spaceId, Object itemId, Object parentId,
			Integer itemTypeId, Integer actionId, SecurityContext ctx) {

		// Any exception, such as a null spaceId reaching toString below, makes the check deny.
		try {
			if (checkAdmin(spaceId, itemId, parentId, itemTypeId, actionId, ctx)) {
				return true;
			}

			ItemAction itemAction = ItemAction.queryItemAction(actionId);
			if (itemAction.getGroupId() == 0) { // 如果行为组为0，直接放行
				// For item type 1 the workspace is loaded by spaceId and access is denied when
				// publick is 1, when the access level is 3 and the request is not from the local
				// host, or when it is 2 and the request is from neither the local host nor the
				// local network.
				if (itemTypeId != null && itemTypeId == 1) {
					Workspace w = new Workspace();
					w.setId(spaceId.toString());
					w = (Workspace) w.getContext().load(w);
					if (w.getPublick() == 1) {
						return false;
					}
					if(w.getAclLevel()==3&&!ctx.isRequestFromLocal()){
						return false;
					}
					if(w.getAclLevel()==2&&!ctx.isRequestFromLocal()&&!ctx.isRequestFromLocalNetwork()){
						return false;
					}
				}
				return true;
			} else if (itemAction.getGroupId() == -2) {
				return ctx.isAdmin(spaceId);
			} else if (itemAction.getGroupId() == -1) {
				return ctx.isSuperAdmin();
			} else {
				// checkGroup receives the group's own item type id and group id, not the caller's
				// itemTypeId and actionId, and creator rights count.
				ItemActionGroup actionGroup = ItemActionGroup
						.queryGroup(itemAction.getGroupId());
				return checkGroup(spaceId, itemId, parentId,
						actionGroup.getItemTypeId(), actionGroup.getGroupId(),
						ctx, false);
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 权限检查模块，只检查用户是否为超级管理员或该空间的管理员。
	 * 
	 * @param spaceId
	 * @param itemId
	 * @param parentId
	 * @param itemTypeId
	 * @param actionId
	 * @param ctx
	 * @return
	 */
	public static boolean checkAdmin(Object spaceId, Object itemId,
			Object parentId, Integer itemTypeId, Integer actionId,
			SecurityContext ctx) {

		// Only ctx and spaceId are read. A super admin passes even with a null spaceId, while
		// anyone else needs spaceId in the context's admin map; a null ctx throws and is caught as
		// a denial.
		try {
			if (ctx.isSuperAdmin()) {
				return true;
			}
			if (spaceId == null) {
				return false;
			} else if (!ctx.isAdmin(spaceId)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 检查权限，与check类似，但不考虑创建者的权限。
	 * 
	 * @param spaceId
	 * @param itemId
	 * @param parentId
	 * @param itemTypeId
	 * @param actionId
	 * @param ctx
	 * @return
	 */
	public static boolean checkIgnoreCreator(Object spaceId, Object itemId,
			Object parentId, Integer itemTypeId, Integer actionId,
			SecurityContext ctx) {
		// Same steps as check, except that group 0 is allowed for every item type without loading
		// the workspace, and creator rights are skipped.
		try {
			if (checkAdmin(spaceId, itemId, parentId, itemTypeId, actionId, ctx)) {
				return true;
			}
			ItemAction itemAction = ItemAction.queryItemAction(actionId);
			if (itemAction.getGroupId() == 0) { // 如果行为组为0，直接放行
				return true;
			} else if (itemAction.getGroupId() == -2) {
				return ctx.isAdmin(spaceId);
			} else if (itemAction.getGroupId() == -1) {
				return ctx.isSuperAdmin();
			} else {
				ItemActionGroup actionGroup = ItemActionGroup
						.queryGroup(itemAction.getGroupId());
				return checkGroup(spaceId, itemId, parentId,
						actionGroup.getItemTypeId(), actionGroup.getGroupId(),
						ctx, true);
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 管理和权限之外的权限控制
	 * 
	 * @param spaceId
	 * @param itemId
	 * @param parentId
	 * @param itemTypeId
	 * @param actionId
	 * @param ctx
	 * @param ignoreCreator
	 * @return
	 */
	protected static boolean checkGroup(Object spaceId, Object itemId,
			Object parentId, Integer itemTypeId, Integer actionId,
			SecurityContext ctx, boolean ignoreCreator) {
		// The string "null" as item id is treated like no item, so only type-level ACLs are used.
		if ("null".equals(itemId)) {
			itemId = null;
		}
		// The coding is a binary string turned into a mask, and every test below grants only when
		// all its bits are also set in the ACL. Example: coding "0010" is 2 and ACL "0110" is 6, 2
		// & 6 is 2, granted; coding "0011" is 3, 3 & 6 is 2, denied.
		int coding = Integer.parseInt(
				ItemActionGroup.queryAclCoding(actionId), 2);
		// Item type 2 with an item id uses the per-item ACL keyed spaceId_itemId_itemTypeId, e.g.
		// "s1_42_2"; without one it uses the type ACL keyed by parentId. A null itemTypeId throws
		// here on unboxing.
		if (itemTypeId == 2) {
			if (itemId != null) {
				ItemAcl acl = (ItemAcl) ctx.getPriviledges().get(
						spaceId + "_" + itemId + "_" + itemTypeId);
				// With no per-item ACL, every user falls back to the fixed mask "0010".
				if (null != acl) {
					if ((coding & Integer.parseInt(acl.getAcl(), 2)) == coding) {
						return true;
					}
				} else if (ctx.isAnonymous()) {
					if ((coding & Integer.parseInt("0010", 2)) == coding) {
						return true;
					}
				} else {
					if ((coding & Integer.parseInt("0010", 2)) == coding) {
						return true;
					}
				}

				// The item's creator may still pass: the item is loaded, its creator number must
				// equal the authority id, the user must not be anonymous, and the coding must fit
				// the creator ACL, or "1111" when there is none.
				ItemAcl creatoracl = (ItemAcl) ctx.getCreatorPriviledges()
						.get(spaceId + "_" + itemId + "_" + itemTypeId);
				if (null != creatoracl) {
					if (!ignoreCreator && itemId != null) {
						Item item = new Item();
						item.setId(itemId.toString());
						item = Item.getContextByItemType(itemTypeId).load(item);
						if (ctx.getAuthorityId().equals(item.getCreatornum())
								&& ((coding & Integer.parseInt(
										creatoracl.getAcl(), 2)) == coding)
								&& !ctx.isAnonymous()) {
							return true;
						}
					}
				} else {
					if (!ignoreCreator && itemId != null) {
						Item item = new Item();
						item.setId(itemId.toString());
						item = Item.getContextByItemType(itemTypeId).load(item);
						if (ctx.getAuthorityId().equals(item.getCreatornum())
								&& ((coding & Integer.parseInt("1111", 2)) == coding)
								&& !ctx.isAnonymous()) {
							return true;
						}
					}
				}
			} else {
				ItemTypeAcl itemTypeAcl = (ItemTypeAcl) ctx
						.getTypePriviledges().get(
								spaceId + "_" + parentId + "_" + itemTypeId);
				if (null != itemTypeAcl) {
					if ((coding & Integer.parseInt(itemTypeAcl.getAcl(), 2)) == coding) {
						return true;
					}
				} else if (ctx.isAnonymous()) {
					if ((coding & Integer.parseInt("010", 2)) == coding) {
						return true;
					}
				} else {
					if ((coding & Integer.parseInt("010", 2)) == coding) {
						return true;
					}
				}
			}
		} else {
			// Other item types use the type ACL keyed spaceId_parentId_itemTypeId. With no stored
			// entry, fixed masks apply per type; types other than 2, 3 and 5 get no default.
			ItemTypeAcl itemTypeAcl = (ItemTypeAcl) ctx.getTypePriviledges()
					.get(spaceId + "_" + parentId + "_" + itemTypeId);
			if (null != itemTypeAcl) {
				if ((coding & Integer.parseInt(itemTypeAcl.getAcl(), 2)) == coding) {
					return true;
				}
			} else if (ctx.isAnonymous()) {
				if (itemTypeId == 2) {
					if ((coding & Integer.parseInt("010", 2)) == coding) {
						return true;
					}
				} else if (itemTypeId == 3) {
					if ((coding & Integer.parseInt("0001100", 2)) == coding) {
						return true;
					}
				} else if (itemTypeId == 5) {
					if ((coding & Integer.parseInt("1100111", 2)) == coding) {
						return true;
					}
				}
			} else {
				if (itemTypeId == 2) {
					if ((coding & Integer.parseInt("010", 2)) == coding) {
						return true;
					}
				} else if (itemTypeId == 3) {
					if ((coding & Integer.parseInt("1001100", 2)) == coding) {
						return true;
					}
				} else if (itemTypeId == 5) {
					if ((coding & Integer.parseInt("1100111", 2)) == coding) {
						return true;
					}
				}
			}
			
			// Creator rights come last unless ignoreCreator is set. With an item id, the item's
			// creator must be the current authority; without one, the creator type ACL alone
			// decides, for logged-in users only. Lacking that ACL, logged-in users get the mask
			// "0111111" for types 3 and 5.
			if (!ignoreCreator) {
				ItemTypeAcl creatorItemTypeAcl = (ItemTypeAcl) ctx
						.getCreatorTypePriviledges().get(
								spaceId + "_" + parentId + "_" + itemTypeId);
				if (null != creatorItemTypeAcl) {
					if (itemId != null) {// 创建者也不是管理员，也没有权限，但是本条数据是自己创建的
						if (checkObjectPriviledge(creatorItemTypeAcl.getAcl(),
								coding, itemTypeId, parentId, itemId, ctx)) {
							return true;
						}
					} else {
						if ((coding & Integer.parseInt(
								creatorItemTypeAcl.getAcl(), 2)) == coding
								&& !ctx.isAnonymous()) {
							return true;
						}
					}
				} else {
					if (!ctx.isAnonymous()) {
						if (itemId != null) {
							if (checkObjectPriviledge(null, coding, itemTypeId,
									parentId, itemId, ctx)) {
								return true;
							}
						} else {
							if (itemTypeId == 3) {
								if ((coding & Integer.parseInt("0111111", 2)) == coding) {
									return true;
								}
							} else if (itemTypeId == 5) {
								if ((coding & Integer.parseInt("0111111", 2)) == coding) {
									return true;
								}
							}
						}
					}
				}
			}
		}

		// Anything no branch granted is denied.
		return false;
	}

	/**
	 * 具体对象的权限检查（由自己的创建的对象）
	 * 
	 * @param creatorItemTypeAcl
	 * @param coding
	 * @param itemTypeId
	 * @param parentId
	 * @param itemId
	 * @param ctx
	 * @return
	 */
	protected static boolean checkObjectPriviledge(String creatorItemTypeAcl,
			int coding, int itemTypeId, Object parentId, Object itemId,
			SecurityContext ctx) {
		// Type 3 loads a Record of the Form named by parentId, type 5 an Item by id; the coding
		// must fit the creator ACL, or "0111111" when it is null, and the creator number must
		// equal the authority id. For type 3 both ids must be Strings or the cast throws.
		if (itemTypeId == 3) {
			Form form = new Form();
			form.setId((String) parentId);
			form = (Form) form.getContext().load(form);
			Record r = new Record(form);
			r.setId((String) itemId);
			r = (Record) r.getContext().load(r);
			if (((coding & Integer.parseInt(
					(creatorItemTypeAcl == null ? "0111111"
							: creatorItemTypeAcl), 2)) == coding)
					&& ctx.getAuthorityId().equals(r.getCreatornum())) {
				return true;
			}
		} else if (itemTypeId == 5) {
			Item item = new Item();
			item.setId(itemId.toString());
			item = Item.getContextByItemType(itemTypeId).load(item);
			if (((coding & Integer.parseInt(
					(creatorItemTypeAcl == null ? "0111111"
							: creatorItemTypeAcl), 2)) == coding)
					&& ctx.getAuthorityId().equals(item.getCreatornum())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 访问权限检查
	 * 
	 * @param spaceId
	 * @param itemId
	 * @param itemTypeId
	 * @param ctx
	 * @return
	 */
	protected static boolean checkAccess(Object spaceId, Object itemId,
			Integer itemTypeId, SecurityContext ctx) {
		// 如果空间id是-1,任何权限
		if ("-1".equals(spaceId)) {
			return true;
		}
		// Without an item there is nothing to restrict, so access is granted.
		if (itemId == null) {
			return true;
		}

		// The access level is tested before the admin check, so level 2 outside the local network
		// or level 3 outside the local host denies even space admins.
		Item item = new Item();
		item.setId(itemId.toString());
		item = Item.getContextByItemType(itemTypeId).load(item);

		// 访问级别：2为仅内网，3为仅本机
		switch (item.getAclLevel()) {
		case 2:
			if (!ctx.isRequestFromLocalNetwork()) {
				return false;
			}
			break;
		case 3:
			if (!ctx.isRequestFromLocal()) {
				return false;
			}
			break;
		}

		// 如果是管理员，任何权限。
		if (ctx.isAdmin(spaceId)) {
			return true;
		}
		// When publick is 1, only the creator passes; admins returned earlier.
		switch (item.getPublick()) {
		case 1:// 私有的只有创建者可以访问
			if (!item.getCreatornum().equals(ctx.getAuthorityId())) {
				return false;
			}
			break;
		}
		return true;
	}

	protected static boolean checkItemTypePriviledge(int coding,
			Integer itemTypeId, Integer actionId, SecurityContext ctx) {
		return true;
	}

}
