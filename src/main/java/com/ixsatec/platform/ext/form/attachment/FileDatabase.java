/*
 * Stores form attachments, thumbnails and HTML field content in a separate database, reached
 * through one lazily created instance returned by get(). The constructor picks a DataSource from
 * the configured database type, and every method then works on two tables, attachment and
 * thumbnail, through plain JDBC. Methods that take a Connection leave opening, committing and
 * closing it to the caller. Methods without one borrow a connection from get() and close it in
 * finally. The async methods queue their work on BackgroundExecutor unless saveFileCopyToDB is
 * "false", and they discard any failure.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource;
import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource40;

public class  FileDatabase {
	/**
	 * Set once in the constructor; getConnection draws every connection from it.
	 */
	private DataSource MDS;
		
	/**
	 * Held by get() so that every caller shares the one data source.
	 */
	private static FileDatabase filedb;
	
	/**
	 * databaseType "Derby" gives an embedded pooled source and a schema check, and "Oracle" reuses
	 * the platform's ConnectionFactory source. Any other value, null included, falls through to
	 * SQL Server.
	 */
	private FileDatabase() {
		if ("Derby".equals(SystemConfig.getInstance().getProperty("databaseType"))) {
			MDS = new EmbeddedConnectionPoolDataSource40();
			((EmbeddedConnectionPoolDataSource40)MDS).setDatabaseName("magicflufile");
			((EmbeddedConnectionPoolDataSource40)MDS).setUser("app");		
			((EmbeddedConnectionPoolDataSource40)MDS).setPassword(SystemConfig.getInstance().getProperty("adminPassword"));
			((EmbeddedConnectionPoolDataSource40)MDS).setConnectionAttributes("encryptedPassword=true");
			// Runs after the Derby source is configured but uses its own DriverManager connection,
			// so the database and its schema exist before the pool hands out connections.
			setupDerby();
		} else if ("Oracle".equals(SystemConfig.getInstance().getProperty("databaseType"))) {
			MDS = ConnectionFactory.getInstance().getDataSource();
		} else {
			MDS = new SQLServerConnectionPoolDataSource();
			((SQLServerConnectionPoolDataSource)MDS).setDatabaseName(SystemConfig.getInstance().getProperty("mssql.databaseName") + "file"); 
			
			String host = SystemConfig.getInstance().getProperty("mssql.serverName");
			((SQLServerConnectionPoolDataSource)MDS).setServerName(host);
			
			String port = SystemConfig.getInstance().getProperty("mssql.portNumber");
			// When the port is blank or absent, setPortNumber is not called and the driver's
			// default port applies. A non-numeric value throws NumberFormatException out of the
			// constructor and out of get().
			if (port != null && !port.trim().equals("")) {
				((SQLServerConnectionPoolDataSource)MDS).setPortNumber(Integer.parseInt((port == null || port.trim().equals("")) ? "1433" : port));
			}
			
			String instanceName = SystemConfig.getInstance().getProperty("mssql.instanceName");
			// The instance name is set only when it is not blank.
			if (instanceName != null && !instanceName.trim().equals("")) {
				((SQLServerConnectionPoolDataSource)MDS).setInstanceName(instanceName);
			}
			
			// Only the exact string "true" turns on integrated security; any other value, null
			// included, uses the configured user and password.
			if ("true".equals(SystemConfig.getInstance().getProperty("mssql.integratedSecurity"))) {
				((SQLServerConnectionPoolDataSource)MDS).setIntegratedSecurity(true);
			} else {
				((SQLServerConnectionPoolDataSource)MDS).setUser(SystemConfig.getInstance().getProperty("mssql.user"));
				((SQLServerConnectionPoolDataSource)MDS).setPassword(SystemConfig.getInstance().getProperty("mssql.password"));
			}
		}
	}
	
	/**
	 * 新安装时在derby.system.home下建立附件数据库magicflufile（脚本scripts/fileschema.sql）
	 */
	private void setupDerby() {
		Connection con = null;
		try {
			// create=true makes Derby create the database if it does not exist yet.
			con = java.sql.DriverManager.getConnection("jdbc:derby:magicflufile;create=true");
			// Derby stores unquoted identifiers in upper case, so the check looks for
			// "ATTACHMENT". The script runs only when that table is missing, which keeps restarts
			// from running it again.
			if (!con.getMetaData().getTables(null, null, "ATTACHMENT", null).next()) {
				// Auto-commit is off so the script's statements take effect together at commit.
				con.setAutoCommit(false);
				org.apache.derby.tools.ij.runScript(con, new FileInputStream(SystemConfig.getInstance().getProperty("derby.system.home")
						+ "/scripts/fileschema.sql"), "UTF-8", System.out, "UTF-8");
				con.commit();
			}
		} catch (Exception ex) {
			// Setup failures are only printed, so the instance is still built and later queries
			// fail on their own.
			ex.printStackTrace();
		} finally {
			close(con);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public synchronized static FileDatabase get() {
		if (filedb == null) {
			filedb = new FileDatabase();
		}
		return filedb;
	}
	
	/**
	 * Any failure is wrapped in PersistenceException. Each connection must be returned through
	 * close().
	 */
	public Connection getConnection() {
		try {
			return MDS.getConnection();
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库获取连接", ex);
		}
	}
	
	/**
	 * Exceptions from close() are dropped. A null connection throws NullPointerException inside
	 * the try, so passing null is harmless.
	 */
	public void close(Connection con) {
		try {
			con.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Holds an attachment row's metadata without its content.
	 */
	public static class AttachmentInfo {
		private String id;
		private String name;
		private String mime;
		private long size;
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getMime() {
			return mime;
		}
		public void setMime(String mime) {
			this.mime = mime;
		}
		public long getSize() {
			return size;
		}
		public void setSize(long size) {
			this.size = size;
		}
	}
	
	/**
	 * Opens and closes its own connection, and returns an empty list on any failure as well as
	 * when no rows match. recordId is bound here with setString, while the other methods parse it
	 * to an int.
	 */
	public List<AttachmentInfo> findAttachmentInfo(String formId, String recordId, String fieldName) {
		Connection con = null;
		List<AttachmentInfo> list = new ArrayList<AttachmentInfo>();
		try {
			con = FileDatabase.get().getConnection();
			PreparedStatement s = con.prepareStatement("select id, filename, filesize, mime from attachment where formid = ? and recordid = ? and fieldname= ?");
			s.setString(1, formId);
			s.setString(2, recordId);
			s.setString(3, fieldName);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				AttachmentInfo ai = new AttachmentInfo();
				ai.setId(rs.getString(1));
				ai.setName(rs.getString(2));
				ai.setSize(rs.getLong(3));
				ai.setMime(rs.getString(4));
				list.add(ai);
			}
			rs.close();
			s.close();
		} catch (Exception ex) {
		} finally {
			FileDatabase.get().close(con);
		}
		return list;
	}
	
	/**
	 * The stream reads from the open result set, so the caller must consume it before closing con.
	 * Returns null when no row has this id.
	 */
	public InputStream load(String id, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("select content from attachment where id = ?");
			s.setString(1, id);
			ResultSet rs = s.executeQuery();
			if (rs.next()) {
				return rs.getBinaryStream(1);
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库读取附件", ex);
		}
	}
	
	/**
	 * recordId must parse as an int, or the NumberFormatException comes back wrapped in
	 * PersistenceException. The caller owns both con and stream.
	 */
	public void save(String id, String formId, String recordId, String fieldName, String fileName, long fileSize, String mime, InputStream stream, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("insert into attachment(id, formid, recordid, fieldname, filename, filesize, mime, content) values(?, ?, ?, ?, ?, ?, ?, ?)");
			s.setString(1, id);
			s.setString(2, formId);
			s.setInt(3, Integer.parseInt(recordId));
			s.setString(4, fieldName);
			s.setString(5, fileName);
			s.setLong(6, fileSize);
			s.setString(7, mime);
			s.setBinaryStream(8, stream);
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法向附件数据库写入附件", ex);
		}
	}
	
	/**
	 * Pairs fieldNames and contents by position, so contents needs at least as many entries. For
	 * each field, existing rows are deleted and a new one is inserted under a fresh UUID. The
	 * filename is the field name plus "#html", so "notes" becomes "notes#html".
	 */
	public void saveHtml(String formId, String recordId, List<String> fieldNames, List<String> contents) {
		Connection con = null;
		try {
			con = FileDatabase.get().getConnection();
			int index = 0;
			for (String fieldName : fieldNames) {
				deleteHtmlByRecordId(formId, recordId, fieldName, con);
				
				String id = UUID.randomUUID().toString();
				PreparedStatement s = con.prepareStatement("insert into attachment(id, formid, recordid, fieldname, filename, filesize, mime, content) values(?, ?, ?, ?, ?, ?, ?, ?)");
				s.setString(1, id);
				s.setString(2, formId);
				s.setInt(3, Integer.parseInt(recordId));
				s.setString(4, fieldName);
				s.setString(5, fieldName + "#html");
				// filesize records contents.length(), which is a character count, while the bytes
				// written are the UTF-8 encoding.
				s.setLong(6, contents.get(index).length());
				s.setString(7, "text/html");
				s.setBinaryStream(8, new ByteArrayInputStream(contents.get(index).getBytes("UTF-8")));
				s.executeUpdate();
				s.close();
				index++;
			}
		} catch (Exception ex) {
			throw new PersistenceException("无法向附件数据库写入HTML字段内容", ex);
		} finally {
			FileDatabase.get().close(con);
		}
	}
	
	/**
	 * Reads only the first matching row, copying its whole stream in 8 KB chunks and decoding it
	 * as UTF-8. Returns null when no row matches.
	 */
	public String loadHtml(String formId, String recordId, String fieldName) {
		Connection con = null;
		try {
			con = FileDatabase.get().getConnection();
			PreparedStatement s = con.prepareStatement("select content from attachment where formid = ? and recordid = ? and fieldname = ?");
			s.setString(1, formId);
			s.setInt(2, Integer.parseInt(recordId));
			s.setString(3, fieldName);
			ResultSet rs = s.executeQuery();
			if (rs.next()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedInputStream bis = new BufferedInputStream(rs.getBinaryStream(1));
				byte[] buf = new byte[8192];
				int len = -1;
				// read returns -1 at end of stream. A return of 0 keeps the loop going.
				while ((len = bis.read(buf)) > -1) {
					baos.write(buf, 0, len);
				}
				return new String(baos.toByteArray(), "UTF-8");
			} else {
				rs.close();
				s.close();
				return null;
			}
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库读取附件", ex);
		} finally {
			FileDatabase.get().close(con);
		}
	}
	
	/**
	 * Public form that borrows its own connection and closes it.
	 */
	public void deleteHtmlByRecordId(String formId, String recordId, String fieldName) {
		Connection con = null;
		try {
			con = FileDatabase.get().getConnection();
			deleteHtmlByRecordId(formId, recordId, fieldName, con);
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除HTML字段内容", ex);
		} finally {
			FileDatabase.get().close(con);
		}
	}
	
	/**
	 * Deletes every row for this form, record and field, not only the "#html" ones.
	 */
	private void deleteHtmlByRecordId(String formId, String recordId, String fieldName, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("delete from attachment where formid = ? and recordid = ? and fieldname = ?");
			s.setString(1, formId);
			s.setInt(2, Integer.parseInt(recordId));
			s.setString(3, fieldName);
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除HTML字段内容", ex);
		}
	}
	
	/**
	 * Returns at once only when saveFileCopyToDB is exactly "false"; an absent setting still
	 * saves. The task reads the file at filePath, and any failure is dropped.
	 */
	public void asyncSave(final String id, final String formId, final String recordId, final String fieldName, final String fileName, final long fileSize, final String mime, final String filePath) {
		if ("false".equals(SystemConfig.getInstance().getProperty("saveFileCopyToDB"))) {
			return;
		}
		
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				Connection con = null;
				BufferedInputStream bis = null;
				try {
					// The file is opened before a connection is borrowed, so a missing file never
					// takes a connection.
					bis = new BufferedInputStream(new FileInputStream(filePath));
					con = FileDatabase.get().getConnection();
					FileDatabase.get().save(id, formId, recordId, fieldName, fileName, fileSize, mime, bis, con);
				} catch (Exception ex) {
				} finally {
					FileDatabase.get().close(con);
					CloseHelper.closeInputStream(bis);
				}
			}
		});
	}
	
	/**
	 * Removes attachment rows only. Thumbnails for the form remain.
	 */
	public void asyncDeleteByFormId(final String formId) {
		if ("false".equals(SystemConfig.getInstance().getProperty("saveFileCopyToDB"))) {
			return;
		}
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				Connection con = null;
				try {
					con = FileDatabase.get().getConnection();
					FileDatabase.get().deleteByFormId(formId, con);
				} catch (Exception ex) {
				} finally {
					FileDatabase.get().close(con);
				}
			}
		});
	}
	
	public void asyncDeleteByFieldName(final String formId, final String fieldName) {
		if ("false".equals(SystemConfig.getInstance().getProperty("saveFileCopyToDB"))) {
			return;
		}
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				Connection con = null;
				try {
					con = FileDatabase.get().getConnection();
					FileDatabase.get().deleteByFieldName(formId, fieldName, con);
				} catch (Exception ex) {
				} finally {
					FileDatabase.get().close(con);
				}
			}
		});
	}
	
	/**
	 * All deletes share one connection, and the first failure skips the remaining field names.
	 */
	public void asyncDeleteByFieldNames(final String formId, final List<String> fieldNames) {
		if ("false".equals(SystemConfig.getInstance().getProperty("saveFileCopyToDB"))) {
			return;
		}
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				Connection con = null;
				try {
					con = FileDatabase.get().getConnection();
					for (String fieldName : fieldNames) {
						FileDatabase.get().deleteByFieldName(formId, fieldName, con);
					}
				} catch (Exception ex) {
				} finally {
					FileDatabase.get().close(con);
				}
			}
		});
	}
	
	/**
	 * recordIds is comma-separated. "3,7" deletes records 3 and 7 along with their thumbnails, but
	 * "3, 7" stops at " 7" because Integer.parseInt rejects the space.
	 */
	public void asyncDeleteByRecordIds(final String formId, final String recordIds) {
		if ("false".equals(SystemConfig.getInstance().getProperty("saveFileCopyToDB"))) {
			return;
		}
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				Connection con = null;
				try {
					con = FileDatabase.get().getConnection();
					String[] ids = recordIds.split(",");
					for (String id : ids) {
						FileDatabase.get().deleteByRecordId(formId, id, con);
					}
				} catch (Exception ex) {
				} finally {
					FileDatabase.get().close(con);
				}
			}
		});
	}
	
	/**
	 * Unlike deleteById(id, con), this drops every failure.
	 */
	public void deleteById(String id) {
		Connection con = null;
		try {
			con = get().getConnection();
			get().deleteById(id, con);
		} catch (Exception ex) {
		} finally {
			get().close(con);
		}
	}
	
	/**
	 * Removes one attachment row. Its thumbnail is left in place.
	 */
	public void deleteById(String id, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("delete from attachment where id = ?");
			s.setString(1, id);
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除附件", ex);
		}
	}
	
	/**
	 * Touches the attachment table only.
	 */
	public void deleteByFormId(String formId, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("delete from attachment where formid = ?");
			s.setString(1, formId);
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除附件", ex);
		}
	}
	
	/**
	 * Unlike the async variants, failures surface as PersistenceException.
	 */
	public void deleteByRecordId(String formId, String recordId) {
		Connection con = null;
		try {
			con = get().getConnection();
			deleteByRecordId(formId, recordId, con);
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除附件", ex);
		} finally {
			get().close(con);
		}
	}
	
	/**
	 * Deletes attachments before thumbnails on the same connection. A failure in the first delete
	 * skips the second.
	 */
	private void deleteByRecordId(String formId, String recordId, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("delete from attachment where formid = ? and recordid = ?");
			s.setString(1, formId);
			s.setInt(2, Integer.parseInt(recordId));
			s.executeUpdate();
			s.close();
			// Thumbnails are keyed by the same form and record, so they are cleared together with
			// the attachments.
			deleteThumbnailByRecordId(formId, recordId, con);
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除附件", ex);
		}
	}
	
	private void deleteThumbnailByRecordId(String formId, String recordId, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("delete from thumbnail where formid = ? and recordid = ?");
			s.setString(1, formId);
			s.setInt(2, Integer.parseInt(recordId));
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除附件", ex);
		}
	}
	
	/**
	 * Thumbnails for the field are not removed here; deleteThumbnailByFieldName does that.
	 */
	public void deleteByFieldName(String formId, String fieldName, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("delete from attachment where formid = ? and fieldname = ?");
			s.setString(1, formId);
			s.setString(2, fieldName);
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除附件", ex);
		}
	}
	
	/**
	 * Works like load, but reads the thumbnail table. The caller must read the stream before
	 * closing con.
	 */
	public InputStream loadThumbnail(String id, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("select content from thumbnail where id = ?");
			s.setString(1, id);
			ResultSet rs = s.executeQuery();
			if (rs.next()) {
				return rs.getBinaryStream(1);
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库读取图标", ex);
		}
	}
	
	/**
	 * Thumbnail rows carry no filename, size or mime. recordId must parse as an int.
	 */
	public void saveThumbnail(String id, String formId, String recordId, String fieldName, InputStream stream, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("insert into thumbnail(id, formid, recordid, fieldname, content) values(?, ?, ?, ?, ?)");
			s.setString(1, id);
			s.setString(2, formId);
			s.setInt(3, Integer.parseInt(recordId));
			s.setString(4, fieldName);
			s.setBinaryStream(5, stream);
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法向附件数据库写入附件", ex);
		}
	}
	
	/**
	 * Deletes a single thumbnail by id on the caller's connection.
	 */
	public void deleteThumbnailById(String id, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("delete from thumbnail where id = ?");
			s.setString(1, id);
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除图标", ex);
		}
	}
	
	/**
	 * Clears every thumbnail of the form. Attachments are not affected.
	 */
	public void deleteThumbnailByFormId(String formId, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("delete from thumbnail where formid = ?");
			s.setString(1, formId);
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除图标", ex);
		}
	}
	
	/**
	 * Counterpart to deleteByFieldName for the thumbnail table.
	 */
	public void deleteThumbnailByFieldName(String formId, String fieldName, Connection con) {
		try {
			PreparedStatement s = con.prepareStatement("delete from thumbnail where formid = ? and fieldname = ?");
			s.setString(1, formId);
			s.setString(2, fieldName);
			s.executeUpdate();
			s.close();
		} catch (Exception ex) {
			throw new PersistenceException("无法从附件数据库删除图标", ex);
		}
	}
}
