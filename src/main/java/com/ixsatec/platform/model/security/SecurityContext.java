/*
 * Builds and holds one caller's security state: where the request came from, the authority id and
 * session key, the spaces it administers, and merged item and item-type ACL maps. buildFromRequest
 * fills all of it in order: it classifies the client address, finds the caller's authorities,
 * loads their ACLs and the creator ACLs, generates a session key, looks up the user record, then
 * registers the context with TransactionContext. The append methods later load extra item-type
 * ACLs per form on demand, using the group id list or temp table that buildFromRequest stored.
 * ACLs found for several authorities are merged by OR-ing their bit strings.
 */
package com.ixsatec.platform.model.security;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.record.TempTableOperator;
import com.ixsatec.platform.ext.fulltext.FormFilter;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.priviledge.ItemTypeAclFinder;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.user.User;
import com.ixsatec.platform.util.PlatformUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;

public class SecurityContext {

	public final static String ROLE_ANONYMOUS = "anonymous";
	public final static String ROLE_USERS = "users";

	private boolean requestFromLocal;
	private boolean requestFromLocalNetwork;
	private boolean requestFromInternet;
	private boolean anonymous;
	private String authorityId;
	/**
	 * Item ACLs keyed "spaceId_itemId_itemTypeId", each value OR-merged across all of the caller's
	 * group authorities.
	 */
	private Map<String, ItemAcl> priviledges = new HashMap<>();
	/**
	 * Item-type ACLs keyed "spaceId_parentId_itemTypeId" from setPriviledges, plus four-part keys
	 * ending in the item type value from the append methods.
	 */
	private Map<String, ItemTypeAcl> typePriviledges = new HashMap<>();
	private Map<String, ItemAcl> creatorPriviledges = new HashMap<>();
	private Map<String, ItemTypeAcl> creatorTypePriviledges = new HashMap<>();
	/**
	 * Per-form checker caches, keyed by form id and filled lazily by the getters below.
	 */
	private ConcurrentMap<String, FieldAclChecker> fieldPriviledges = new ConcurrentHashMap<String, FieldAclChecker>();
	private ConcurrentMap<String, TriggerAclChecker> triggerPriviledges = new ConcurrentHashMap<String, TriggerAclChecker>();
	private boolean superAdmin;
	private boolean admin;
	/**
	 * Space id to the administrator authority that makes this caller an admin of that space.
	 */
	private Map<String, Authority> adminMap = new HashMap<>();
	private String userId = ROLE_ANONYMOUS;
	private String userName = MessageBundle.getMessage("role.anonymous", SystemConfig.getLocale());
	private String sessionKey = "";
	/**
	 * Per-space full-text form filters; a space with no entry yields null from the getter.
	 */
	private Map<String, Set<FormFilter>> fullTextFormFilters = new HashMap<String, Set<FormFilter>>();
	private Set<String> fullTextSpaceFilters;
	private String groupTempTableName;
	private String locale;
	private boolean changeIt;
	private String currentUserUUID;
	private String groupBq;

	public String getCurrentUserUUID() {
		return currentUserUUID;
	}

	public void setCurrentUserUUID(String currentUserUUID) {
		this.currentUserUUID = currentUserUUID;
	}

	public boolean isChangeIt() {
		return changeIt;
	}

	public void setChangeIt(boolean changeIt) {
		this.changeIt = changeIt;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Set<String> getFullTextSpaceFilters() {
		return fullTextSpaceFilters;
	}

	public void setFullTextSpaceFilters(Set<String> fullTextSpaceFilters) {
		this.fullTextSpaceFilters = fullTextSpaceFilters;
	}

	public Set<FormFilter> getFullTextFormFilters(String spaceId) {
		return fullTextFormFilters.get(spaceId);
	}

	public void setFullTextFormFilters(String spaceId,
			Set<FormFilter> ftFormFilters) {
		this.fullTextFormFilters.put(spaceId, ftFormFilters);
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setGroupBq(String bq) {
		this.groupBq = bq;
	}

	public String getGroupBq() {
		return this.groupBq;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isSuperAdmin() {
		// Derived only from the authority id being "admin"; the superAdmin field set below is not
		// consulted here.
		return "admin".equals(getAuthorityId());
	}

	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}

	public void setGroupTempTableName(String tempTableName) {
		this.groupTempTableName = tempTableName;
	}

	/**
	 * Super admins pass for any space, including a null one; otherwise the space must have an
	 * entry in adminMap.
	 */
	public boolean isAdmin(Object spaceId) {
		if (this.isSuperAdmin())
			return true;
		if (spaceId == null)
			return false;
		return this.adminMap.get(spaceId) != null;
	}

	public FieldAclChecker getFieldAclChecker(Form form) {
		// Creates the checker on the first request for a form id and returns the cached one
		// afterwards.
		if (!this.fieldPriviledges.containsKey(form.getId())) {
			this.fieldPriviledges.put(form.getId(), new FieldAclChecker(form));
		}
		return this.fieldPriviledges.get(form.getId());
	}

	public TriggerAclChecker getTriggerAclChecker(Form form) {
		if (!this.triggerPriviledges.containsKey(form.getId())) {
			this.triggerPriviledges.put(form.getId(), new TriggerAclChecker(
					form));
		}
		return this.triggerPriviledges.get(form.getId());
	}

	/**
	 * Any exception at any step is printed and null is returned, so callers must handle a null
	 * context; on success the context is also registered with TransactionContext.
	 */
	public static SecurityContext buildFromRequest(HttpServletRequest request) {
		try {
			SecurityContext sc = new SecurityContext();
			String clientAddr = request.getRemoteAddr();
			
			sc.setRequestFromLocal(PlatformUtil.isFromLocalhost(clientAddr));
			sc.setRequestFromLocalNetwork(PlatformUtil
					.isFromLocalNetwork(clientAddr));
			// Internet means neither localhost nor local network, so exactly one of the three
			// origin flags is set.
			sc.setRequestFromInternet(!sc.isRequestFromLocal()
					&& !sc.isRequestFromLocalNetwork());

			// isAnonymous and isSuperAdmin below read this value, so it must be set before the
			// authority query is built.
			sc.setAuthorityId((String) request.getSession().getAttribute("CURRENT_USER_DIGITALID"));
			
			URIInstance inst = new URIInstance();
			
			inst.addParam("start", "0");
			inst.addParam("limit", "-1");
			// Anonymous callers get the anonymous-type authorities, super admins the administrator
			// type, and everyone else their own authority plus every TYPE_LONON authority, which
			// needs OR matching.
			if (sc.isAnonymous())
				inst.addParam("bq", "(typeId,eq," + Authority.TYPE_ANONYMOUS
						+ ")");

			else if (sc.isSuperAdmin())
				inst.addParam("bq", "(typeId,eq," + Authority.TYPE_ADMINISTRATOR
						+ ")");

			else {
				inst.setEnableOr(true);
				inst.addParam("bq",
						"(digitalId,eq," + sc.getAuthorityId() + ")" + "or"
								+ "(typeId,eq," + Authority.TYPE_LONON
								+ ")");
			}
			Authority authHolder = new Authority();
			ItemFeed feed = null;
			try {
				feed = authHolder.getContext().find(inst);
			} finally {
				// Each holder's context is closed in finally even when find throws; the exception
				// then reaches the outer catch.
				authHolder.getContext().close();
			}
			// Collected as a comma-led list, for example authorities 7 and 9 give ",7,9";
			// setPriviledges depends on that leading comma.
			String bq = "";
			for (Item item : feed.getItems()) {
				Authority auth = (Authority) item;
				if (auth.getTypeId().equals(Authority.TYPE_ADMINISTRATOR)) {
					sc.getAdminMap().put(auth.getSpaceId(), auth);
				} else {
					// A user authority with a parent pulls the parent in: an administrator parent
					// grants admin of its space, any other parent's ACLs join the group.
					if (!auth.getParentId().equals("-1")
							&& auth.getTypeId().equals(Authority.TYPE_USER)) {
						Authority parent = new Authority();
						parent.setAuthId(auth.getParentId());
						Authority parentHolder = new Authority();
						try {
							parent = (Authority) parentHolder.getContext().load(parent);
						} finally {
							parentHolder.getContext().close();
						}
						if (parent.getTypeId() != null) {
							if (parent.getTypeId().equals(
									Authority.TYPE_ADMINISTRATOR))
								sc.getAdminMap().put(parent.getSpaceId(),
										parent);
							else
								bq = (bq + "," + parent.getAuthId());
						}
					}
					bq = (bq + "," + auth.getAuthId());
				}
			}
			if (!bq.equals("")) {
				sc.setGroupBq(new String(bq));
				String[] bqs = bq.split(",");
				// The leading comma makes split yield an empty first element, so ",7,9" counts as
				// 3; past 50 entries the ids go into a temp table and the IN clause selects from
				// it.
				if (bqs.length > 50) {
					String tempTableName = TempTableOperator
							.createForWhereIn(bqs);
					// The group temp table name is kept, unlike the creator one below, because the
					// append methods query it later.
					sc.setGroupTempTableName(tempTableName);
					setPriviledges(",SELECT V FROM " + tempTableName,
							sc.getPriviledges(), sc.getTypePriviledges());
				} else {
					setPriviledges(bq, sc.getPriviledges(),
							sc.getTypePriviledges());
				}
			}

			// Reuses inst with the creator type so the second query keeps the start and limit
			// already set.
			inst.addParam("bq", "(typeId,eq," + Authority.TYPE_CREATOR+ ")");
			Authority creatorHolder = new Authority();
			try {
				feed = creatorHolder.getContext().find(inst);
			} finally {
				creatorHolder.getContext().close();
			}
			bq = "";
			for (Item item : feed.getItems()) {
				Authority auth = (Authority) item;
				bq = (bq + "," + auth.getAuthId());
			}
			if (!bq.equals("")) {
				String[] bqs = bq.split(",");
				if (bqs.length > 50) {
					String tempTableName = TempTableOperator
							.createForWhereIn(bqs);
					setPriviledges(",SELECT V FROM " + tempTableName,
							sc.getCreatorPriviledges(),
							sc.getCreatorTypePriviledges());
					TempTableOperator.drop(tempTableName);
				} else {
					setPriviledges(bq, sc.getCreatorPriviledges(),
							sc.getCreatorTypePriviledges());
				}

			}

			// A random 64-bit value in hex; SecurityFilter lets a request through when its
			// sessionKey path value equals it.
			sc.setSessionKey(Long.toHexString(new SecureRandom().nextLong()));
			
			URIInstance inst1 = new URIInstance();
			inst1.addParam("start", "0");
			inst1.addParam("limit", "1");
			// Looks up the user record whose account equals the authority id, taking at most one.
			inst1.addParam("bq", "(account,eq," + sc.getAuthorityId() + ")");
			User user = new User();
			// The holder keeps the original instance so its context is the one closed in finally,
			// even after load replaces user.
			User userHolder = user;
			try {
				ItemFeed feed1 = user.getContext().find(inst1);
				if (feed1.getTotalCount() > 0) {
					user.setId(feed1.getItems().get(0).getId());
					user = (User) user.getContext().load(user);
					sc.setCurrentUserUUID(user.getId());
					// A changeit value above zero marks the context so callers can require a
					// password change.
					if (user.getChangeit() > 0) {
						sc.setChangeIt(true);
					}
				}
			} finally {
				userHolder.getContext().close();
			}
			
			TransactionContext.setSecurityContext(sc);
			
			return sc;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads item type 6 ACLs for one form; groupBq and groupTempTableName must already be set by
	 * buildFromRequest, and errors are swallowed, printed only in debug mode.
	 */
	public void appendFieldPriviledges(String formId) {
		try {
			ItemFeed feed = ItemTypeAclFinder.specialFind(this.groupBq,
					this.groupTempTableName, 6, formId);
			for (Item item : feed.getItems()) {
				ItemTypeAcl acl = (ItemTypeAcl) item;
				Integer itemTypeId = acl.getItemTypeId();
				String parentId = acl.getItemParentId();

				ItemTypeAcl exist = null;
				// The key adds the item type value, so it never overwrites the three-part keys
				// that setPriviledges stores.
				String aclId = Form.load(formId).getSpaceId() + "_" + parentId
						+ "_" + itemTypeId + "_" + acl.getItemTypeValue();
				if ((exist = this.typePriviledges.get(aclId)) == null)
					this.typePriviledges.put(aclId, acl);
				else {
					// ACLs are binary strings: "0101" and "0011" parse to 5 and 3, OR to 7, and
					// are stored as "111", dropping leading zeros.
					int aclv1 = Integer.parseInt(acl.getAcl(), 2);
					int aclv2 = Integer.parseInt(exist.getAcl(), 2);

					exist.setAcl(Integer.toBinaryString(aclv1 | aclv2));
				}
			}
		} catch (Exception ex) {
			if(SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
		}
	}

	/**
	 * Same merge as appendFieldPriviledges, for item type 10.
	 */
	public void appendTriggerPriviledges(String formId) {
		try {
			ItemFeed feed = ItemTypeAclFinder.specialFind(this.groupBq,
					this.groupTempTableName, 10, formId);
			for (Item item : feed.getItems()) {
				ItemTypeAcl acl = (ItemTypeAcl) item;
				Integer itemTypeId = acl.getItemTypeId();
				String parentId = acl.getItemParentId();

				ItemTypeAcl exist = null;
				String aclId = Form.load(formId).getSpaceId() + "_" + parentId
						+ "_" + itemTypeId + "_" + acl.getItemTypeValue();
				if ((exist = this.typePriviledges.get(aclId)) == null)
					this.typePriviledges.put(aclId, acl);
				else {
					int aclv1 = Integer.parseInt(acl.getAcl(), 2);
					int aclv2 = Integer.parseInt(exist.getAcl(), 2);

					exist.setAcl(Integer.toBinaryString(aclv1 | aclv2));
				}
			}
		} catch (Exception ex) {
			if(SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
		}
	}

	/**
	 * Same merge as appendFieldPriviledges, for item type 11.
	 */
	public void appendFieldMetaPriviledges(String formId) {
		try {

			ItemFeed feed = ItemTypeAclFinder.specialFind(this.groupBq,
					this.groupTempTableName, 11, formId);
			for (Item item : feed.getItems()) {
				ItemTypeAcl acl = (ItemTypeAcl) item;
				Integer itemTypeId = acl.getItemTypeId();
				String parentId = acl.getItemParentId();

				ItemTypeAcl exist = null;
				String aclId = Form.load(formId).getSpaceId() + "_" + parentId
						+ "_" + itemTypeId + "_" + acl.getItemTypeValue();
				if ((exist = this.typePriviledges.get(aclId)) == null)
					this.typePriviledges.put(aclId, acl);
				else {
					int aclv1 = Integer.parseInt(acl.getAcl(), 2);
					int aclv2 = Integer.parseInt(exist.getAcl(), 2);

					exist.setAcl(Integer.toBinaryString(aclv1 | aclv2));
				}
			}
		} catch (Exception ex) {
			if(SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
		}
	}

	/**
	 * bq must start with a comma, either ",7,9" or ",SELECT V FROM table", because it is appended
	 * directly after "in" to form the filter.
	 */
	protected static void setPriviledges(String bq,
			Map<String, ItemAcl> priviledges,
			Map<String, ItemTypeAcl> typePriviledges) {
		ItemAcl aclHolder = new ItemAcl();
		ItemTypeAcl typeAclHolder = new ItemTypeAcl();
		
		try {
			URIInstance inst1 = new URIInstance();
			inst1.addParam("start", "0");
			inst1.addParam("limit", "-1");
			inst1.addParam("bq", "(authorityId,in" + bq + ")");
			
			// Both finders use the same filter, so item ACLs and item-type ACLs come from the same
			// authority set.
			ItemFeed feed = aclHolder.getContext().getFinder().find(inst1);
			for (Item item : feed.getItems()) {
				ItemAcl acl = (ItemAcl) item;

				String aclId = acl.getSpaceId() + "_" + acl.getItemId() + "_"
						+ acl.getItemTypeId();
				ItemAcl exist = null;
				if ((exist = priviledges.get(aclId)) == null)
					priviledges.put(aclId, acl);
				else {
					int aclv1 = Integer.parseInt(acl.getAcl(), 2);
					int aclv2 = Integer.parseInt(exist.getAcl(), 2);

					exist.setAcl(Integer.toBinaryString(aclv1 | aclv2));
				}

			}

			feed = typeAclHolder.getContext().getFinder().find(inst1);
			for (Item item : feed.getItems()) {
				ItemTypeAcl acl = (ItemTypeAcl) item;
				Integer itemTypeId = acl.getItemTypeId();
				// Type 6 ACLs are skipped here and loaded per form by appendFieldPriviledges.
				if (itemTypeId.intValue() == 6)
					continue;
				String parentId = acl.getItemParentId();

				ItemTypeAcl exist = null;
				String aclId = acl.getSpaceId() + "_" + parentId+ "_" + itemTypeId;
				if ((exist = typePriviledges.get(aclId)) == null)
					typePriviledges.put(aclId, acl);
				else {

					String s = acl.getAcl();
					// An empty ACL string on a duplicate key adds nothing and is skipped; an
					// unparseable existing ACL counts as 0.
					if(s.equals(""))
						continue;
					int aclv1 = Integer.parseInt(s, 2);
					int aclv2 = 0;
					try {
						String e = exist.getAcl();
						aclv2 = Integer.parseInt(e, 2);
					} catch (Exception ex) {
						if(SystemConfig.getInstance().isDebug())
							ex.printStackTrace();
					}

					exist.setAcl(Integer.toBinaryString(aclv1 | aclv2));
				}
			}
		} finally {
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

	public boolean isAnonymous() {
		// Derived from the authority id, so a null authority id is not anonymous; the anonymous
		// field is not read here.
		return ROLE_ANONYMOUS.equals(authorityId);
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

	public boolean isRequestFromInternet() {
		return requestFromInternet;
	}

	public void setRequestFromInternet(boolean requestFromInternet) {
		this.requestFromInternet = requestFromInternet;
	}
}
