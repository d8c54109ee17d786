import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.model.base.uri.URIInstance
import com.ixsatec.platform.model.exception.PersistenceException
import com.ixsatec.platform.ext.preference.CustomFilter
import com.ixsatec.platform.runtime.TransactionContext

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Timestamp

/*
 * 自定义查询（表 customfilter，字段不带前缀：id, created, updated, title, content, userid, formid, defaulte）
 * 公共的自定义查询 userid 为 "publick"；用户的默认查询记在 defaultcustomfilter(filterid, userid, formid) 中。
 * 查询参数：userId、formId（列出该用户在该表单上的和公共的自定义查询）
 */
class CustomFilterStore implements ItemFinder, ItemPersister {

	static final String PUBLICK = "publick"

	Connection con() {
		return TransactionContext.getConnection()
	}

	CustomFilter toItem(ResultSet rs, String userId) {
		CustomFilter cf = new CustomFilter()
		cf.setId(rs.getString("id"))
		cf.setCreated(rs.getTimestamp("created"))
		cf.setUpdated(rs.getTimestamp("updated"))
		cf.setTitle(rs.getString("title"))
		cf.setContent(rs.getString("content"))
		String uid = rs.getString("userid")
		cf.setFormId(rs.getString("formid"))
		cf.setPublick(PUBLICK.equals(uid))
		cf.setUserId(uid)
		int defaulte = rs.getInt("defaulte")
		String forUser = userId != null ? userId : uid
		if (forUser != null && cf.getFormId() != null) {
			defaulte = isDefault(cf.getId(), forUser, cf.getFormId()) ? 1 : (PUBLICK.equals(uid) ? 0 : defaulte)
		}
		cf.setDefaulte(defaulte)
		return cf
	}

	boolean isDefault(String filterId, String userId, String formId) {
		PreparedStatement ps = con().prepareStatement("SELECT filterid FROM defaultcustomfilter WHERE userid = ? AND formid = ?")
		try {
			ps.setString(1, userId)
			ps.setString(2, formId)
			ResultSet rs = ps.executeQuery()
			if (rs.next()) {
				return filterId.equals(rs.getString(1))
			}
			return false
		} finally {
			ps.close()
		}
	}

	ItemFeed find(URIInstance inst) {
		String userId = inst.getString("userId")
		String formId = inst.getString("formId")
		List<Object> params = new ArrayList<Object>()
		String where = where(inst, params)
		int start = inst.getInteger("start") == null ? 0 : inst.getInteger("start")
		int limit = inst.getInteger("limit") == null ? -1 : inst.getInteger("limit")
		ItemFeed feed = new ItemFeed()
		PreparedStatement ps = null
		try {
			ps = con().prepareStatement("SELECT * FROM customfilter" + where + " ORDER BY created")
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i))
			}
			ResultSet rs = ps.executeQuery()
			int row = 0
			while (rs.next()) {
				row++
				if (row <= start || (limit >= 0 && row > start + limit)) {
					continue
				}
				Item item = toItem(rs, userId)
				item.setNo(row)
				feed.getItems().add(item)
			}
			feed.setTotalCount(row)
			return feed
		} catch (Exception ex) {
			throw new PersistenceException("查询自定义查询出错", ex)
		} finally {
			if (ps != null) ps.close()
		}
	}

	String where(URIInstance inst, List<Object> params) {
		List<String> terms = new ArrayList<String>()
		String userId = inst.getString("userId")
		String formId = inst.getString("formId")
		if (formId != null) {
			terms.add("formid = ?")
			params.add(formId)
		}
		if (userId != null) {
			terms.add("(userid = ? OR userid = '" + PUBLICK + "')")
			params.add(userId)
		}
		String id = inst.getString("id")
		if (id != null) {
			terms.add("id = ?")
			params.add(id)
		}
		return terms.size() == 0 ? "" : " WHERE " + terms.join(" AND ")
	}

	ItemFeed report(URIInstance inst) {
		return find(inst)
	}

	String getQuerySql(URIInstance inst) {
		List<Object> params = new ArrayList<Object>()
		return "SELECT * FROM customfilter" + where(inst, params) + " ORDER BY created"
	}

	Item load(Item item) {
		CustomFilter cf = (CustomFilter) item
		PreparedStatement ps = con().prepareStatement("SELECT * FROM customfilter WHERE id = ?")
		try {
			ps.setString(1, item.getId())
			ResultSet rs = ps.executeQuery()
			if (rs.next()) {
				return toItem(rs, cf.getUserId())
			}
			throw new PersistenceException("自定义查询不存在：" + item.getId())
		} finally {
			ps.close()
		}
	}

	String ownerOf(CustomFilter cf) {
		return cf.isPublick() ? PUBLICK : cf.getUserId()
	}

	Item create(Item item) {
		CustomFilter cf = (CustomFilter) item
		if (cf.getId() == null || cf.getId().trim().length() == 0) {
			cf.setId(UUID.randomUUID().toString())
		}
		Date now = new Date()
		cf.setCreated(now)
		cf.setUpdated(now)
		PreparedStatement ps = con().prepareStatement("INSERT INTO customfilter (id, created, updated, title, content, userid, formid, defaulte) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")
		try {
			ps.setString(1, cf.getId())
			ps.setTimestamp(2, new Timestamp(now.getTime()))
			ps.setTimestamp(3, new Timestamp(now.getTime()))
			ps.setString(4, cf.getTitle() == null ? "" : cf.getTitle())
			ps.setString(5, cf.getContent() == null ? "" : cf.getContent())
			ps.setString(6, ownerOf(cf))
			ps.setString(7, cf.getFormId())
			ps.setInt(8, cf.isPublick() ? 0 : cf.getDefaulte())
			ps.executeUpdate()
		} finally {
			ps.close()
		}
		if (cf.getDefaulte() == 1) {
			setDefault(cf.getId(), cf.getUserId(), cf.getFormId(), true)
		}
		return cf
	}

	/**
	 * 设置或取消用户在表单上的默认自定义查询
	 */
	void setDefault(String filterId, String userId, String formId, boolean defaulte) {
		if (userId == null || formId == null) return
		PreparedStatement ps = con().prepareStatement("DELETE FROM defaultcustomfilter WHERE userid = ? AND formid = ?" + (defaulte ? "" : " AND filterid = ?"))
		try {
			ps.setString(1, userId)
			ps.setString(2, formId)
			if (!defaulte) ps.setString(3, filterId)
			ps.executeUpdate()
		} finally {
			ps.close()
		}
		ps = con().prepareStatement("UPDATE customfilter SET defaulte = ? WHERE userid = ? AND formid = ?" + (defaulte ? "" : " AND id = ?"))
		try {
			ps.setInt(1, 0)
			ps.setString(2, userId)
			ps.setString(3, formId)
			if (!defaulte) ps.setString(4, filterId)
			ps.executeUpdate()
		} finally {
			ps.close()
		}
		if (defaulte) {
			ps = con().prepareStatement("INSERT INTO defaultcustomfilter (filterid, userid, formid) VALUES (?, ?, ?)")
			try {
				ps.setString(1, filterId)
				ps.setString(2, userId)
				ps.setString(3, formId)
				ps.executeUpdate()
			} finally {
				ps.close()
			}
			ps = con().prepareStatement("UPDATE customfilter SET defaulte = 1 WHERE id = ? AND userid = ?")
			try {
				ps.setString(1, filterId)
				ps.setString(2, userId)
				ps.executeUpdate()
			} finally {
				ps.close()
			}
		}
	}

	Item update(Item item) {
		CustomFilter cf = (CustomFilter) item
		// 只设置默认（defaulte / canceldefaulte）
		if (cf.getTitle() == null && cf.getContent() == null) {
			setDefault(cf.getId(), cf.getUserId(), cf.getFormId(), cf.getDefaulte() == 1)
			return cf
		}
		Date now = new Date()
		cf.setUpdated(now)
		PreparedStatement ps = con().prepareStatement("UPDATE customfilter SET updated = ?, title = ?, content = ?, userid = ?, formid = ? WHERE id = ?")
		try {
			ps.setTimestamp(1, new Timestamp(now.getTime()))
			ps.setString(2, cf.getTitle() == null ? "" : cf.getTitle())
			ps.setString(3, cf.getContent() == null ? "" : cf.getContent())
			ps.setString(4, ownerOf(cf))
			ps.setString(5, cf.getFormId())
			ps.setString(6, cf.getId())
			ps.executeUpdate()
		} finally {
			ps.close()
		}
		return cf
	}

	void delete(Item item) {
		PreparedStatement ps = con().prepareStatement("DELETE FROM customfilter WHERE id = ?")
		try {
			ps.setString(1, item.getId())
			ps.executeUpdate()
		} finally {
			ps.close()
		}
		ps = con().prepareStatement("DELETE FROM defaultcustomfilter WHERE filterid = ?")
		try {
			ps.setString(1, item.getId())
			ps.executeUpdate()
		} finally {
			ps.close()
		}
	}

	void partialUpdate(Item item, String propertyName) {
		update(load(item).with { CustomFilter cf ->
			if ("content".equals(propertyName)) cf.setContent(item.getContent())
			if ("title".equals(propertyName)) cf.setTitle(item.getTitle())
			cf
		})
	}

	void lock(Item item) {
	}

	void unlock(Item item) {
	}

	void bulkUpdate(Item item, URIInstance inst) {
		throw new PersistenceException("不支持批量修改自定义查询")
	}

	void bulkDelete(URIInstance inst) {
		for (Item item : find(inst).getItems()) {
			delete(item)
		}
	}
}

def store = new CustomFilterStore()
def ctx = new ItemContext()
ctx.finder = store
ctx.persister = store
ctx.serializer = new DefaultItemSerializer(CustomFilter, "customfilter")
return ctx
