package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemPersister;
import com.ixsatec.platform.model.base.ItemTable;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 备份文件的持久化（备份数据库中的表backupfile）
 */
public class BackupFilePersister implements ItemPersister {

	public Item load(Item item) {
		Connection con = BackupFileTable.getConnection();
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("SELECT * FROM " + BackupFileTable.TABLE + " WHERE id = ?");
			ps.setString(1, item.getId());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				return BackupFileTable.toItem(rs, con);
			throw new PersistenceException("备份文件不存在：" + item.getId());
		} catch (PersistenceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PersistenceException("读取备份文件出错", ex);
		} finally {
			BackupFileTable.close(ps);
			BackupFileTable.close(con);
		}
	}

	public Item create(Item item) {
		if (item.getId() == null || item.getId().trim().length() == 0)
			item.setId(UUID.randomUUID().toString());
		Date now = new Date();
		if (item.getCreated() == null)
			item.setCreated(now);
		item.setUpdated(now);
		Connection con = BackupFileTable.getConnection();
		PreparedStatement ps = null;
		try {
			List<String> cols = new ArrayList<String>(BackupFileTable.getMappedProperties(con).keySet());
			StringBuilder sql = new StringBuilder("INSERT INTO " + BackupFileTable.TABLE + " (");
			StringBuilder values = new StringBuilder();
			for (int i = 0; i < cols.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(cols.get(i));
				values.append(i == 0 ? "?" : ", ?");
			}
			sql.append(") VALUES (").append(values).append(")");
			ps = con.prepareStatement(sql.toString());
			BackupFileTable.setParameters(ps, (BackupFile) item, cols, con);
			ps.executeUpdate();
			return item;
		} catch (Exception ex) {
			throw new PersistenceException("保存备份文件出错", ex);
		} finally {
			BackupFileTable.close(ps);
			BackupFileTable.close(con);
		}
	}

	public Item update(Item item) {
		item.setUpdated(new Date());
		Connection con = BackupFileTable.getConnection();
		try {
			List<String> cols = new ArrayList<String>(BackupFileTable.getMappedProperties(con).keySet());
			cols.remove("id");
			cols.remove("created");
			cols.remove("creatorname");
			cols.remove("creatornum");
			update(con, (BackupFile) item, cols);
			return item;
		} finally {
			BackupFileTable.close(con);
		}
	}

	public void partialUpdate(Item item, String propertyName) {
		item.setUpdated(new Date());
		Connection con = BackupFileTable.getConnection();
		try {
			List<String> cols = new ArrayList<String>();
			cols.add(ItemTable.column(propertyName));
			cols.add("updated");
			update(con, (BackupFile) item, cols);
		} finally {
			BackupFileTable.close(con);
		}
	}

	private void update(Connection con, BackupFile bf, List<String> cols) {
		PreparedStatement ps = null;
		try {
			StringBuilder sql = new StringBuilder("UPDATE " + BackupFileTable.TABLE + " SET ");
			for (int i = 0; i < cols.size(); i++)
				sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
			sql.append(" WHERE id = ?");
			ps = con.prepareStatement(sql.toString());
			int i = BackupFileTable.setParameters(ps, bf, cols, con);
			ps.setString(i, bf.getId());
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("保存备份文件出错", ex);
		} finally {
			BackupFileTable.close(ps);
		}
	}

	/**
	 * 删除备份文件记录，并删除它在备份区（或一键备份目录）中的文件
	 */
	public void delete(Item item) {
		Connection con = BackupFileTable.getConnection();
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("SELECT col_file, col_copytopath FROM " + BackupFileTable.TABLE + " WHERE id = ?");
			ps.setString(1, item.getId());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				String file = rs.getString(1);
				String copyToPath = rs.getString(2);
				if (copyToPath != null && copyToPath.length() > 0)
					new File(copyToPath).delete();
				else if (file != null && file.length() > 0)
					new File(SystemConfig.getInstance().getProperty("backup.path"), file).delete();
			}
			rs.close();
			BackupFileTable.close(ps);
			ps = con.prepareStatement("DELETE FROM " + BackupFileTable.TABLE + " WHERE id = ?");
			ps.setString(1, item.getId());
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("删除备份文件出错", ex);
		} finally {
			BackupFileTable.close(ps);
			BackupFileTable.close(con);
		}
	}

	public void lock(Item item) {
	}

	public void unlock(Item item) {
	}

	public void bulkUpdate(Item item, URIInstance inst) {
		throw new PersistenceException("不支持批量修改备份文件");
	}

	public void bulkDelete(URIInstance inst) {
		Connection con = BackupFileTable.getConnection();
		PreparedStatement ps = null;
		try {
			List<Object> params = new ArrayList<Object>();
			String where = new BackupFileFinder().getWhere(inst, params, con);
			ps = con.prepareStatement("DELETE FROM " + BackupFileTable.TABLE + where);
			for (int i = 0; i < params.size(); i++)
				ps.setObject(i + 1, params.get(i));
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new PersistenceException("删除备份文件出错", ex);
		} finally {
			BackupFileTable.close(ps);
			BackupFileTable.close(con);
		}
	}
}
