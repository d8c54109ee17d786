package com.ixsatec.platform.workspace;

import com.ixsatec.platform.model.base.DefaultItemPersister;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.model.security.Authority;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

/**
 * 空间的持久化器
 * 读取时没有id则按快捷地址（shortcut）读取；新建时检查名称和快捷地址，并为空间建立系统组
 * （管理员、匿名用户、登录用户、创建者）；设为默认空间时取消原默认空间；
 * 修改不改变空间变量（由partialUpdate(item, "variables")修改）；删除见WorkspaceCleaner。
 */
public class WorkspacePersister extends DefaultItemPersister {

	public WorkspacePersister() {
		super(Workspace.class, "workspace");
	}

	@Override
	public Item load(Item item) {
		if ((item.getId() == null || item.getId().trim().length() == 0) && item instanceof Workspace
				&& ((Workspace) item).getShortcut() != null) {
			String id = queryString("SELECT id FROM workspace WHERE col_shortcut = ?", ((Workspace) item).getShortcut());
			Workspace w = new Workspace();
			if (id == null)
				return w;
			w.setId(id);
			return super.load(w);
		}
		return super.load(item);
	}

	@Override
	public Item create(Item item) {
		Workspace w = (Workspace) item;
		check(w);
		if (w.getDefaulte() == null)
			w.setDefaulte(0);
		if (w.getAclLevel() == null)
			w.setAclLevel(0);
		if (w.getPublick() == null)
			w.setPublick(0);
		w.setId(null);
		super.create(w);
		if (w.getDefaulte().intValue() == 1)
			resetDefault(w.getId());
		createSystemAuthorities(w.getId());
		Workspace.clearCache();
		return w;
	}

	@Override
	public Item update(Item item) {
		Workspace w = (Workspace) item;
		Workspace exist = (Workspace) super.load(w);
		if (exist.getId() == null)
			throw new PersistenceException("空间不存在或已被删除");
		if (w.getLabel() == null)
			w.setLabel(exist.getLabel());
		if (w.getDesc() == null)
			w.setDesc(exist.getDesc());
		if (w.getDefaulte() == null)
			w.setDefaulte(exist.getDefaulte());
		if (w.getShortcut() == null)
			w.setShortcut(exist.getShortcut());
		if (w.getAclLevel() == null)
			w.setAclLevel(exist.getAclLevel());
		if (w.getPublick() == null)
			w.setPublick(exist.getPublick());
		if (w.getClassId() == null)
			w.setClassId(exist.getClassId());
		w.setCreated(exist.getCreated());
		//空间变量只由partialUpdate修改
		w.setVariables(exist.getVariables());
		check(w);
		super.update(w);
		if (w.getDefaulte() != null && w.getDefaulte().intValue() == 1)
			resetDefault(w.getId());
		else if (exist.getDefaulte() != null && exist.getDefaulte().intValue() == 1)
			Workspace.setDefaultWorkspaceId(null);
		Workspace.clearCache();
		return w;
	}

	@Override
	public void partialUpdate(Item item, String propertyName) {
		super.partialUpdate(item, propertyName);
		Workspace.clearCache();
	}

	@Override
	public void delete(Item item) {
		WorkspaceCleaner.clean(item.getId());
	}

	/**
	 * 检查名称（不能为空、不能重复）和快捷地址（不能重复）
	 */
	private void check(Workspace w) {
		if (w.getLabel() == null || w.getLabel().trim().length() == 0)
			throw new ValidationException("空间名称不能为空");
		w.setLabel(w.getLabel().trim());
		String other = queryString("SELECT id FROM workspace WHERE col_label = ?", w.getLabel());
		if (other != null && !other.equals(w.getId()))
			throw new ValidationException("空间名称已存在：" + w.getLabel());
		if (w.getShortcut() != null && w.getShortcut().trim().length() > 0) {
			w.setShortcut(w.getShortcut().trim());
			if (!w.getShortcut().matches("[A-Za-z0-9_\\-.]+"))
				throw new ValidationException("快捷地址只能包含英文字母、数字、下划线、减号和点：" + w.getShortcut());
			other = queryString("SELECT id FROM workspace WHERE col_shortcut = ?", w.getShortcut());
			if (other != null && !other.equals(w.getId()))
				throw new ValidationException("快捷地址已被其他空间使用：" + w.getShortcut());
		} else {
			w.setShortcut(null);
		}
	}

	/**
	 * 设为默认空间：其他空间不再是默认空间
	 */
	private void resetDefault(String spaceId) {
		execute("UPDATE workspace SET col_defaulte = 0 WHERE id <> ? AND col_defaulte = 1", spaceId);
		Workspace.setDefaultWorkspaceId(spaceId);
	}

	/**
	 * 为新空间建立系统组：管理员、匿名用户、登录用户、创建者
	 */
	static void createSystemAuthorities(String spaceId) {
		String[][] roles = { { "管理员", String.valueOf(Authority.TYPE_ADMINISTRATOR) },
				{ "匿名用户", String.valueOf(Authority.TYPE_ANONYMOUS) }, { "登录用户", String.valueOf(Authority.TYPE_LONON) },
				{ "创建者", String.valueOf(Authority.TYPE_CREATOR) } };
		for (String[] role : roles) {
			Authority a = new Authority();
			a.setAuthId(UUID.randomUUID().toString());
			a.setParentId("-1");
			a.setSpaceId(spaceId);
			a.setName(role[0]);
			a.setDescription(role[0]);
			a.setTypeId(Integer.valueOf(role[1]));
			a.getContext().create(a);
		}
	}

	private static String queryString(String sql, String param) {
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception ex) {
			throw new PersistenceException("查询空间出错", ex);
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
			throw new PersistenceException("保存空间出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}
}
