/*
 * Builds, per request, the security context the privilege checks read: request origin, the
 * caller's authority id, the spaces the caller administers and four ACL maps. buildFromRequest
 * sets the origin flags and authority id first, then loads the caller's authorities to fill the
 * admin map and the direct and type ACL maps, then loads creator authorities to fill the creator
 * maps. Several ACLs on one key are merged by bitwise OR.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SecurityContext {

	public static final String ROLE_ANONYMOUS = "anonymous";
	public static final String ROLE_USERS = "users";

	private boolean requestFromLocal; // 请求来自本地
	private boolean requestFromLocalNetwork; // 请求来自内网
	private boolean anonymous; // 请求是否未登录
	private String authorityId; // 请求者的认证id
	/**
	 * Keyed spaceId_itemId_itemTypeId; each ACL is a binary string.
	 */
	private Map<String, ItemAcl> priviledges = new HashMap<String, ItemAcl>(); // 直接为某用户添加权限
	/**
	 * Keyed spaceId_parentId_itemTypeId.
	 */
	private Map<String, ItemTypeAcl> typePriviledges = new HashMap<String, ItemTypeAcl>();// 为某类别添加权限
	private Map<String, ItemAcl> creatorPriviledges = new HashMap<String, ItemAcl>(); // 为创建者添加权限
	private Map<String, ItemTypeAcl> creatorTypePriviledges = new HashMap<String, ItemTypeAcl>();// 给创建者类别添加权限
	private boolean superAdmin;// 是否为超级管理员

	/**
	 * 是否为超级管理员
	 * 
	 * @return
	 */
	public boolean isSuperAdmin() {
		// True when the configured ownerId property equals the authority id, checked on every
		// call.
		return SystemConfig.getInstance().getProperty("ownerId")
				.equals(getAuthorityId());
	}

	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}

	private boolean admin;// 是否为管理员

	/**
	 * 判断是否为管理员
	 * 
	 * @param spaceId
	 * @return
	 */
	public boolean isAdmin(Object spaceId) {
		// Super admins administer every space; anyone else needs the space id as a key of
		// adminMap, which buildFromRequest fills.
		if (isSuperAdmin()) {
			return true;
		}
		if (spaceId == null) {
			return false;
		}
		if (adminMap.get(spaceId) != null)
			return true;
		else
			return false;
	}

	/**
	 * Space id to the administrator authority that grants admin rights there.
	 */
	private Map<String, Authority> adminMap = new HashMap<String, Authority>();// 管理员

	/**
	 * 从request中加载信息
	 * 
	 * @param request
	 * @return
	 */
	public synchronized static SecurityContext buildFromRequest(
			HttpServletRequest request) {
		// Being static synchronized, builds from all requests run one at a time. On any failure
		// the stack trace is printed and null is returned.
		try {
			SecurityContext ctx = new SecurityContext();

			String clientAddr = request.getRemoteAddr();// 远程主机的ip地址
			ctx.setRequestFromLocal(PlatformUtil.isFromLocalhost(clientAddr)); // 判断是否是本地
			ctx.setRequestFromLocalNetwork(PlatformUtil.isFromLocalNetwork(clientAddr)); // 判断内网地址

			// isAnonymous and isSuperAdmin both derive from this id, so it must be set before the
			// query below is chosen.
			ctx.setAuthorityId((String) request.getSession().getAttribute("CURRENT_USER_DIGITALID"));

			// Loads matching authorities unpaged: the anonymous type for anonymous callers, the
			// administrator type for the super admin, otherwise the caller's own digital id or the
			// logged-on type.
			URIInstance inst = new URIInstance();
			inst.addParam("start", "0"); // 默认0开始
			inst.addParam("limit", "-1"); // 不分页
			if (ctx.isAnonymous()) {
				inst.addParam(
						"bq",
						new StringBuilder().append("(typeId,eq,")
								.append(Authority.TYPE_ANONYMOUS).append(")")
								.toString());
			} else if (ctx.isSuperAdmin()) {
				inst.addParam(
						"bq",
						new StringBuilder().append("(typeId,eq,")
								.append(Authority.TYPE_ADMINISTRATOR)
								.append(")").toString());
			} else {
				inst.setEnableOr(true);
				inst.addParam(
						"bq",
						new StringBuilder().append("(digitalId,eq,")
								.append(ctx.getAuthorityId()).append(")or")
								.append("(typeId,eq,")
								.append(Authority.TYPE_LONON).append(")")
								.toString());
			}
			Authority authHolder = new Authority();
			ItemFeed feed = null;
			try {
				feed = authHolder.getContext().find(inst);
			} finally {
				authHolder.getContext().close();
			}

			Item item = null;
			String bq = "";
			// Administrator authorities go to adminMap by space and add no ACLs. A user authority
			// whose parent is not "-1" loads that parent: an administrator parent makes the caller
			// admin of its space, any other parent adds its id. Ids collect as ",a,b", whose
			// leading comma completes the "(authorityId,in" filter in setPriviledges.
			for (Iterator it = feed.getItems().iterator(); it.hasNext();) {
				item = (Item) it.next();
				Authority auth = (Authority) item;
				// 如果是管理员
				if (auth.getTypeId().equals(Authority.TYPE_ADMINISTRATOR)) {
					ctx.getAdminMap().put(auth.getSpaceId(), auth);
					continue;
				} else if (!auth.getParentId().equals("-1")
						&& auth.getTypeId().equals(Authority.TYPE_USER)) {
					Authority a = new Authority();
					a.setAuthId(auth.getParentId());
					Authority parentHolder = new Authority();
					try {
						a = (Authority) parentHolder.getContext().load(a);
					} finally {
						parentHolder.getContext().close();
					}
					if (a.getTypeId().equals(Authority.TYPE_ADMINISTRATOR)) {
						ctx.getAdminMap().put(a.getSpaceId(), a);
					} else {
						bq += "," + a.getAuthId();
					}
				}
				bq += "," + auth.getAuthId();
			}
			// 将权限加入权限中
			if (!bq.equals("")) {
				setPriviledges(bq, ctx.getPriviledges(),
						ctx.getTypePriviledges());
			}

			// The same query instance is reused with bq set to the creator type, and its ACLs go
			// to the creator maps.
			inst.addParam(
					"bq",
					new StringBuilder().append("(typeId,eq,")
							.append(Authority.TYPE_CREATOR).append(")")
							.toString());
			Authority creatorHolder = new Authority();
			try {
				feed = creatorHolder.getContext().find(inst);
			} finally {
				creatorHolder.getContext().close();
			}
			// Resets the id list so creator ACLs are kept apart from the caller's own.
			bq = "";
			for (Iterator it = feed.getItems().iterator(); it.hasNext();) {
				item = (Item) it.next();
				Authority auth = (Authority) item;
				bq += "," + auth.getAuthId();
			}
			// 将权限加入权限中
			if (!bq.equals("")) {
				setPriviledges(bq, ctx.getCreatorPriviledges(),
						ctx.getCreatorTypePriviledges());
			}
			return ctx;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置用户的权限<br>
	 * 该用户既是张三又是市民，都设置上权限，如果重叠则按位或计算
	 * 
	 * @param bq
	 * @param priviledges
	 * @param typePriviledges
	 */
	protected static void setPriviledges(String bq,
			Map<String, ItemAcl> priviledges,
			Map<String, ItemTypeAcl> typePriviledges) {
		// One filter loads the item ACLs, then the type ACLs, of the listed ids: bq ",7,9" gives
		// "(authorityId,in,7,9)". The first ACL on a key is stored; later ones are OR'ed into it,
		// so "0101" and "0011" become 7, written back as "111".
		ItemAcl aclHolder = new ItemAcl();
		ItemTypeAcl typeAclHolder = new ItemTypeAcl();
		Item item = null;
		try {
			URIInstance inst1 = new URIInstance();
			inst1.addParam("start", "0");
			inst1.addParam("limit", "-1");
			inst1.addParam(
					"bq",
					new StringBuilder().append("(authorityId,in").append(bq)
							.append(")").toString());
			ItemFeed feed = aclHolder.getContext().getFinder()
					.find(inst1);
			for (Iterator it = feed.getItems().iterator(); it.hasNext();) {
				item = (Item) it.next();
				ItemAcl acl = (ItemAcl) item;
				String aclId = new StringBuilder()
						.append(acl.getSpaceId()).append("_")
						.append(acl.getItemId()).append("_")
						.append(acl.getItemTypeId()).toString();
				ItemAcl exist = null;
				if ((exist = priviledges.get(aclId)) == null) {
					priviledges.put(aclId, acl);
				} else {
					int aclv1 = Integer.parseInt(acl.getAcl(), 2);
					int aclv2 = Integer.parseInt(exist.getAcl(), 2);
					exist.setAcl(Integer.toBinaryString(aclv1 | aclv2));
				}
			}

			feed = typeAclHolder.getContext().getFinder()
					.find(inst1);
			for (Iterator it = feed.getItems().iterator(); it.hasNext();) {
				item = (Item) it.next();
				ItemTypeAcl acl = (ItemTypeAcl) item;
				Integer itemTypeId = acl.getItemTypeId();
				String parentId = acl.getItemParentId();
				ItemTypeAcl exist = null;
				String aclId = new StringBuilder()
						.append(acl.getSpaceId()).append("_").append(parentId)
						.append("_").append(itemTypeId).toString();
				if ((exist = typePriviledges.get(aclId)) == null) {
					typePriviledges.put(aclId, acl);
				} else {
					int aclv1 = Integer.parseInt(acl.getAcl(), 2);
					int aclv2 = Integer.parseInt(exist.getAcl(), 2);
					exist.setAcl(Integer.toBinaryString(aclv1 | aclv2));
				}
			}
		} finally {
			// Both contexts are closed even when a query throws; the exception still reaches
			// buildFromRequest.
			aclHolder.getContext().close();
			typeAclHolder.getContext().close();
		}
	}

	public boolean isRequestFromLocal() {
		return requestFromLocal;
	}

	public void setRequestFromLocal(boolean requestFromLocal) {
		this.requestFromLocal = requestFromLocal;
	}

	/**
	 * Compares the authority id with the literal "anonymous", so a null id is not anonymous.
	 */
	public boolean isAnonymous() {
		return "anonymous".equals(authorityId);
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public String getAuthorityId() {
		return authorityId;
	}

	public void setAuthorityId(String authorityId) {
		this.authorityId = authorityId;
	}

	public boolean isRequestFromLocalNetwork() {
		return requestFromLocalNetwork;
	}

	public void setRequestFromLocalNetwork(boolean requestFromLocalNetwork) {
		this.requestFromLocalNetwork = requestFromLocalNetwork;
	}

	public Map<String, ItemAcl> getPriviledges() {
		return priviledges;
	}

	public void setPriviledges(Map<String, ItemAcl> priviledges) {
		this.priviledges = priviledges;
	}

	public Map<String, Authority> getAdminMap() {
		return adminMap;
	}

	public void setAdminMap(Map<String, Authority> adminMap) {
		this.adminMap = adminMap;
	}

	public Map<String, ItemTypeAcl> getTypePriviledges() {
		return typePriviledges;
	}

	public void setTypePriviledges(Map<String, ItemTypeAcl> typePriviledges) {
		this.typePriviledges = typePriviledges;
	}

	public Map<String, ItemAcl> getCreatorPriviledges() {
		return creatorPriviledges;
	}

	public void setCreatorPriviledges(Map<String, ItemAcl> creatorPriviledges) {
		this.creatorPriviledges = creatorPriviledges;
	}

	public Map<String, ItemTypeAcl> getCreatorTypePriviledges() {
		return creatorTypePriviledges;
	}

	public void setCreatorTypePriviledges(
			Map<String, ItemTypeAcl> creatorTypePriviledges) {
		this.creatorTypePriviledges = creatorTypePriviledges;
	}

}
