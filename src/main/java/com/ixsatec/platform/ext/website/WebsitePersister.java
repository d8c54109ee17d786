package com.ixsatec.platform.ext.website;

import com.ixsatec.platform.model.base.DefaultItemPersister;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.model.exception.ValidationException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 网站的持久化：没有ID时按快捷地址（shortcut）读取；新建时补上首页、登录页、编码的默认值，
 * 快捷地址在全系统中唯一
 */
public class WebsitePersister extends DefaultItemPersister {

	public WebsitePersister() {
		super(Website.class, "website");
	}

	@Override
	public Item load(Item item) {
		if ((item.getId() == null || item.getId().trim().length() == 0) && item instanceof Website
				&& ((Website) item).getShortcut() != null) {
			String id = findIdByShortcut(((Website) item).getShortcut());
			if (id == null)
				throw new PersistenceException("网站不存在：" + ((Website) item).getShortcut());
			item.setId(id);
		}
		return super.load(item);
	}

	@Override
	public Item create(Item item) {
		Website w = (Website) item;
		if (w.getLabel() == null || w.getLabel().trim().length() == 0)
			throw new ValidationException("网站名称不能为空");
		if (w.getShortcut() == null || w.getShortcut().trim().length() == 0)
			throw new ValidationException("网站快捷地址不能为空");
		if (findIdByShortcut(w.getShortcut()) != null)
			throw new ValidationException("快捷地址“" + w.getShortcut() + "”已被使用");
		fillDefaults(w);
		return super.create(w);
	}

	@Override
	public Item update(Item item) {
		Website w = (Website) item;
		if (w.getShortcut() != null) {
			String id = findIdByShortcut(w.getShortcut());
			if (id != null && !id.equals(w.getId()))
				throw new ValidationException("快捷地址“" + w.getShortcut() + "”已被使用");
		}
		fillDefaults(w);
		return super.update(w);
	}

	private void fillDefaults(Website w) {
		if (w.getHomePage() == null || w.getHomePage().trim().length() == 0)
			w.setHomePage("index.html");
		if (w.getLoginPage() == null || w.getLoginPage().trim().length() == 0)
			w.setLoginPage("login.html");
		if (w.getEncoding() == null || w.getEncoding().trim().length() == 0)
			w.setEncoding("UTF-8");
		if (w.getDefaulte() == null)
			w.setDefaulte(0);
		if (w.getAclLevel() == null)
			w.setAclLevel(0);
		if (w.getPublick() == null)
			w.setPublick(0);
	}

	private String findIdByShortcut(String shortcut) {
		PreparedStatement ps = null;
		try {
			ps = getTable().getConnection().prepareStatement("SELECT id FROM website WHERE col_shortcut = ?");
			ps.setString(1, shortcut);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception ex) {
			throw new PersistenceException("读取网站出错", ex);
		} finally {
			ItemTable.close(ps);
		}
	}
}
