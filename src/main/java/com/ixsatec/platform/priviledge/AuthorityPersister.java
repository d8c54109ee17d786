package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.model.security.Authority;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

/**
 * 权限主体的持久化器（以authId为键）
 * 组和管理员组读取时带出其成员；修改组时可同时添加成员；删除时可用逗号分隔多个authId，
 * 删除组同时删除其成员，删除主体同时删除其权限设置；系统组不能删除。
 */
public class AuthorityPersister extends KeyedItemPersister {

	public AuthorityPersister() {
		super(Authority.class, "authority", "authId");
	}

	@Override
	public Item load(Item item) {
		Authority auth = toAuthority(item);
		if (auth.getAuthId() == null)
			auth.setAuthId(item.getId());
		Authority result = (Authority) super.load(auth);
		if (result.getAuthId() != null && isGroup(result))
			result.setMembers(findMembers(result.getAuthId()));
		return result;
	}

	@Override
	public Item create(Item item) {
		Authority auth = toAuthority(item);
		if (isEmpty(auth.getAuthId()))
			auth.setAuthId(isEmpty(auth.getId()) ? UUID.randomUUID().toString() : auth.getId());
		if (isEmpty(auth.getParentId()))
			auth.setParentId("-1");
		if (auth.getTypeId() == null)
			auth.setTypeId(Authority.TYPE_GROUP);
		if (auth.getTypeId().intValue() == Authority.TYPE_GROUP) {
			if (isEmpty(auth.getName()))
				throw new ValidationException("组名不能为空");
			checkGroupName(auth);
		}
		super.create(auth);
		addMembers(auth);
		return auth;
	}

	@Override
	public Item update(Item item) {
		Authority auth = toAuthority(item);
		if (isEmpty(auth.getAuthId()))
			auth.setAuthId(auth.getId());
		Authority exist = (Authority) load(auth);
		if (exist.getAuthId() == null)
			return create(auth);
		//修改名称和描述
		if (!isEmpty(auth.getName()))
			exist.setName(auth.getName());
		if (auth.getDescription() != null)
			exist.setDescription(auth.getDescription());
		if (exist.getTypeId() != null && exist.getTypeId().intValue() == Authority.TYPE_GROUP)
			checkGroupName(exist);
		super.update(exist);
		if (!auth.getMembers().isEmpty()) {
			//添加成员
			exist.setMembers(auth.getMembers());
			addMembers(exist);
		}
		return exist;
	}

	@Override
	public void delete(Item item) {
		Authority auth = toAuthority(item);
		String ids = isEmpty(auth.getAuthId()) ? auth.getId() : auth.getAuthId();
		if (ids == null)
			return;
		for (String authId : ids.split(",")) {
			if (authId.trim().length() == 0)
				continue;
			Authority a = new Authority();
			a.setAuthId(authId.trim());
			a = (Authority) super.load(a);
			if (a.getAuthId() == null)
				continue;
			int type = a.getTypeId() == null ? 0 : a.getTypeId().intValue();
			if (type == Authority.TYPE_ANONYMOUS || type == Authority.TYPE_ADMINISTRATOR || type == Authority.TYPE_LONON
					|| type == Authority.TYPE_CREATOR)
				throw new ValidationException("不能删除系统组：" + a.getName());
			if (type == Authority.TYPE_GROUP) {
				for (Authority m : findMembers(a.getAuthId()))
					remove(m.getAuthId());
			}
			remove(a.getAuthId());
		}
	}

	/**
	 * 删除主体及其权限设置
	 */
	static void remove(String authId) {
		execute("DELETE FROM itemacl WHERE col_authorityid = ?", authId);
		execute("DELETE FROM itemtypeacl WHERE col_authorityid = ?", authId);
		execute("DELETE FROM authority WHERE col_authid = ?", authId);
	}

	/**
	 * 为单独授权的用户新建权限主体（类型为用户、不属于任何组）
	 */
	static void createAclAuthorities(List<Authority> authorities, String spaceId) {
		AuthorityPersister persister = new AuthorityPersister();
		for (Authority auth : authorities) {
			if (auth.getTypeId() == null)
				auth.setTypeId(Authority.TYPE_USER);
			if (isEmpty(auth.getSpaceId()))
				auth.setSpaceId(spaceId);
			auth.setParentId("-1");
			persister.create(auth);
		}
	}

	/**
	 * 单独授权的用户在其权限都被删除后，删除其权限主体
	 */
	static void dropIfOrphan(String authId) {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(
					"SELECT col_typeid, col_parentid FROM authority WHERE col_authid = ?");
			ps.setString(1, authId);
			ResultSet rs = ps.executeQuery();
			if (!rs.next() || rs.getInt(1) != Authority.TYPE_USER || !"-1".equals(rs.getString(2)))
				return;
			ps.close();
			ps = TransactionContext.getConnection().prepareStatement(
					"SELECT (SELECT COUNT(*) FROM itemacl WHERE col_authorityid = ?) + "
							+ "(SELECT COUNT(*) FROM itemtypeacl WHERE col_authorityid = ?) FROM authority WHERE col_authid = ?");
			ps.setString(1, authId);
			ps.setString(2, authId);
			ps.setString(3, authId);
			rs = ps.executeQuery();
			if (rs.next() && rs.getInt(1) == 0)
				execute("DELETE FROM authority WHERE col_authid = ?", authId);
		} catch (Exception ex) {
			throw new PersistenceException("删除权限主体出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	/**
	 * 主体的空间：取自表authority
	 */
	static Authority lookup(String authId) {
		Authority a = new Authority();
		a.setAuthId(authId);
		return (Authority) new AuthorityPersister().loadOnly(a);
	}

	private Item loadOnly(Authority a) {
		return super.load(a);
	}

	private List<Authority> findMembers(String groupId) {
		URIInstance inst = new URIInstance();
		inst.addParam("start", "0");
		inst.addParam("limit", "-1");
		inst.addParam("bq", "(parentId,eq," + groupId + ")and(typeId,eq," + Authority.TYPE_USER + ")and(name,orderby,asc)");
		ItemFeed feed = new AuthorityFinder().find(inst);
		List<Authority> members = new java.util.ArrayList<Authority>();
		for (Item i : feed.getItems())
			members.add((Authority) i);
		return members;
	}

	/**
	 * 把用户（member的id为账号）加入组，同时把用户加为该空间的成员
	 */
	private void addMembers(Authority group) {
		if (group.getMembers() == null || group.getMembers().isEmpty() || !isGroup(group))
			return;
		List<Authority> exists = findMembers(group.getAuthId());
		for (Authority m : group.getMembers()) {
			String account = isEmpty(m.getDigitalId()) ? m.getAuthId() : m.getDigitalId();
			if (isEmpty(account))
				continue;
			boolean found = false;
			for (Authority e : exists) {
				if (account.equals(e.getDigitalId()))
					found = true;
			}
			if (found)
				continue;
			Authority member = new Authority();
			member.setAuthId(UUID.randomUUID().toString());
			member.setParentId(group.getAuthId());
			member.setSpaceId(group.getSpaceId());
			member.setTypeId(Authority.TYPE_USER);
			member.setDigitalId(account);
			member.setName(isEmpty(m.getName()) ? account : m.getName());
			member.setDescription("");
			super.create(member);
			addSpaceUser(account, group.getSpaceId());
		}
	}

	private static void addSpaceUser(String account, String spaceId) {
		if (spaceId == null)
			return;
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(
					"INSERT INTO spaceusers (col_userid, col_workspaceid) SELECT id, ? FROM users WHERE col_account = ? "
							+ "AND id NOT IN (SELECT col_userid FROM spaceusers WHERE col_workspaceid = ?)");
			ps.setString(1, spaceId);
			ps.setString(2, account);
			ps.setString(3, spaceId);
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("添加空间成员出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	private void checkGroupName(Authority auth) {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(
					"SELECT COUNT(*) FROM authority WHERE col_name = ? AND col_typeid = ? AND col_authid <> ? AND "
							+ (auth.getSpaceId() == null ? "col_workspaceid IS NULL" : "col_workspaceid = ?"));
			ps.setString(1, auth.getName());
			ps.setInt(2, Authority.TYPE_GROUP);
			ps.setString(3, auth.getAuthId());
			if (auth.getSpaceId() != null)
				ps.setString(4, auth.getSpaceId());
			ResultSet rs = ps.executeQuery();
			rs.next();
			if (rs.getInt(1) > 0)
				throw new ValidationException("组名已存在：" + auth.getName());
		} catch (ValidationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("检查组名出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	private static void execute(String sql, String param) {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(sql);
			ps.setString(1, param);
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("删除权限主体出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}

	private static boolean isGroup(Authority a) {
		return a.getTypeId() != null
				&& (a.getTypeId().intValue() == Authority.TYPE_GROUP || a.getTypeId().intValue() == Authority.TYPE_ADMINISTRATOR);
	}

	private static Authority toAuthority(Item item) {
		if (item instanceof Authority)
			return (Authority) item;
		Authority a = new Authority();
		a.setId(item.getId());
		a.setAuthId(item.getId());
		return a;
	}

	static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
