package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.DefaultItemPersister;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.util.MessageDigestUtil;

import java.sql.PreparedStatement;

/**
 * 登录账号的持久化器
 * 读取时没有id则按账号读取；新建时检查账号和姓名，密码为空时默认与账号相同；
 * 明文密码（passwordNeedsHash）在保存前摘要；asSpaceUser为"1"时同时加为所有空间的成员；
 * 删除时同时删除其空间成员关系、组成员关系和单独授权。
 */
public class UserPersister extends DefaultItemPersister {

	private static final String[] RESERVED = { "admin", "anonymous", "system", "logon" };

	public UserPersister() {
		super(User.class, "users");
	}

	@Override
	public Item load(Item item) {
		String account = item instanceof User ? ((User) item).getAccount() : null;
		if (item.getId() != null && item.getId().trim().length() > 0) {
			User user = (User) super.load(item);
			if (user.getId() != null || account != null)
				return user;
			//按账号访问（如/users/{账号}）
			account = item.getId();
		}
		if (account == null)
			return new User();
		User user = findByAccount(account);
		return user == null ? new User() : user;
	}

	@Override
	public Item create(Item item) {
		User user = (User) item;
		String account = user.getAccount() == null ? "" : user.getAccount().trim();
		if (account.length() == 0)
			throw new ValidationException("账号不能为空");
		checkAccount(account);
		if (user.getName() == null || user.getName().trim().length() == 0)
			throw new ValidationException("姓名不能为空");
		if (findByAccount(account) != null)
			throw new ValidationException("账号已存在：" + account);
		user.setAccount(account);
		if (user.getPassword() == null || user.getPassword().length() == 0) {
			//默认密码与账号相同（不含.ext）
			user.setPassword(account.endsWith(".ext") ? account.substring(0, account.length() - 4) : account);
			user.setPasswordNeedsHash(true);
		}
		if (user.isPasswordNeedsHash())
			user.setPassword(MessageDigestUtil.encode(user.getPassword()));
		if (user.getLock() == null)
			user.setLock(0);
		if (user.getType() == null)
			user.setType(0);
		if (user.getNeedChangeit() == null)
			user.setNeedChangeit(0);
		user.setId(null);
		super.create(user);
		addToAllSpaces(user);
		return user;
	}

	private static void checkAccount(String account) {
		if (!account.matches("[A-Za-z0-9]+(\\.ext)?"))
			throw new ValidationException("账号只能包含英文字母和数字，可以.ext结尾：" + account);
		for (String r : RESERVED) {
			if (r.equalsIgnoreCase(account))
				throw new ValidationException("不能使用系统保留的账号：" + account);
		}
	}

	@Override
	public Item update(Item item) {
		User user = (User) item;
		User exist = (User) super.load(user);
		if (exist.getId() == null)
			throw new PersistenceException("用户不存在或已被删除");
		if (user.getAccount() == null || user.getAccount().trim().length() == 0) {
			user.setAccount(exist.getAccount());
		} else if (!user.getAccount().trim().equals(exist.getAccount())) {
			String account = user.getAccount().trim();
			checkAccount(account);
			if (findByAccount(account) != null)
				throw new ValidationException("账号已存在：" + account);
			user.setAccount(account);
		}
		if (user.getName() != null && user.getName().trim().length() == 0)
			throw new ValidationException("姓名不能为空");
		if (user.getPassword() == null || user.getPassword().length() == 0)
			user.setPassword(exist.getPassword());
		else if (user.isPasswordNeedsHash())
			user.setPassword(MessageDigestUtil.encode(user.getPassword()));
		//未给出的属性保持原值
		if (user.getName() == null)
			user.setName(exist.getName());
		if (user.getEmail() == null)
			user.setEmail(exist.getEmail());
		if (user.getMobile() == null)
			user.setMobile(exist.getMobile());
		if (user.getDesc() == null)
			user.setDesc(exist.getDesc());
		if (user.getLock() == null)
			user.setLock(exist.getLock());
		if (user.getAttributes() == null)
			user.setAttributes(exist.getAttributes());
		if (user.getType() == null)
			user.setType(exist.getType());
		if (user.getNeedChangeit() == null)
			user.setNeedChangeit(exist.getNeedChangeit());
		super.update(user);
		addToAllSpaces(user);
		return user;
	}

	@Override
	public void delete(Item item) {
		User user = (User) load(item);
		if (user.getId() == null)
			return;
		execute("DELETE FROM spaceusers WHERE col_userid = ?", user.getId());
		execute("DELETE FROM itemacl WHERE col_authorityid IN (SELECT col_authid FROM authority WHERE col_typeid = 2 AND col_digitalid = ?)",
				user.getAccount());
		execute("DELETE FROM itemtypeacl WHERE col_authorityid IN (SELECT col_authid FROM authority WHERE col_typeid = 2 AND col_digitalid = ?)",
				user.getAccount());
		execute("DELETE FROM authority WHERE col_typeid = 2 AND col_digitalid = ?", user.getAccount());
		super.delete(user);
	}

	private User findByAccount(String account) {
		URIInstance inst = new URIInstance();
		inst.addParam("start", "0");
		inst.addParam("limit", "1");
		inst.addParam("bq", "(account,eq," + account + ")");
		ItemFeed feed = new UserFinder().find(inst);
		return feed.getItems().isEmpty() ? null : (User) feed.getItems().get(0);
	}

	/**
	 * 加为所有空间的成员
	 */
	private void addToAllSpaces(User user) {
		if (!"1".equals(user.getAsSpaceUser()))
			return;
		execute("INSERT INTO spaceusers (col_userid, col_workspaceid) SELECT ?, id FROM workspace WHERE id NOT IN "
				+ "(SELECT col_workspaceid FROM spaceusers WHERE col_userid = ?)", user.getId(), user.getId());
	}

	private static void execute(String sql, String... params) {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("保存用户出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}
}
