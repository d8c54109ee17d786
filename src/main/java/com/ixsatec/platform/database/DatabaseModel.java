/*
 * Keeps an in-memory DDLUtils Database model of table structures, filled lazily from the live
 * database by table name, and sends table DDL and row reads and writes through DDLUtils Platform
 * objects. getTable is the hub: it checks the name cache tmap, then the Database model, and
 * finally loads the table through PlatformSupport on the current transaction's connection, adding
 * it to both. Insert, update and delete call getTable first so the table is in the model handed to
 * the Platform. Create, update and drop apply DDL on the caller's connection and then adjust the
 * model and the cache. The constructor reads name-length limits from connection metadata when
 * getInstance first builds the instance.
 */
package com.ixsatec.platform.database;

import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.beanutils.DynaBean;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.dynabean.SqlDynaClass;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.UniqueIndex;

/**
 * 数据库模型类
 * 负责维护数据库表结构对象，提供数据库相关操作。数据库模型是根据数据库实际
 * 表结构生成的一个DDLUtils Database类实例。表结构可以动态添加。
 *  
 */
public class DatabaseModel {

	/**
	 * Holds the instance returned by getInstance, set on the first call that finds it null.
	 */
	private static DatabaseModel model;

	/**
	 * Tables are added by getTable and createTable, swapped out by updateTable, and all dropped
	 * when reloadModel assigns a new empty Database.
	 */
	private Database database; //数据库模型数据对象

	/**
	 * Read from JDBC metadata in init; a reported 0, which JDBC uses for no known limit, becomes
	 * 20.
	 */
	private int maxColumnNameLength; //支持的最大字段名长度

	/**
	 * Same 0-to-20 rule as the column limit; getValidTableName truncates to this value.
	 */
	private int maxTableNameLegnth; //支持的最大表名长度

	/**
	 * Keyed by the name exactly as the caller passed it, even though loading changes its case, so
	 * "Orders" and "ORDERS" are separate entries that point to the same loaded table.
	 */
	private ConcurrentMap<String, Table> tmap; //缓存

	/**
	 * Used only by update; every other operation creates a new Platform for each call.
	 */
	private Platform publicPlatform; //DDLUtils Platform对象
	private DatabaseModel() {
		init();
	}

	/**
	 * Opens a connection only to read metadata, then builds an empty named Database, a fresh cache
	 * and the shared Platform. Any failure is printed and rethrown as a RuntimeException, and the
	 * finally block hands the connection back to ConnectionFactory in both cases.
	 */
	private void init() {
		Connection con = null;
		try {
			// 获取数据库连接
			con = ConnectionFactory.getInstance().getConnection();
			//初始化最大字段名称长度
			maxColumnNameLength = con.getMetaData().getMaxColumnNameLength();
			if (maxColumnNameLength == 0)
				maxColumnNameLength = 20;

			//初始化最大表名长度
			maxTableNameLegnth = con.getMetaData().getMaxTableNameLength();
			if (maxTableNameLegnth == 0)
				maxTableNameLegnth = 20;

			//初始化DDLUtils Database对象
			database = new Database();
			database.setName(ConnectionFactory.getDatabaseName());

			//缓存
			tmap = new ConcurrentHashMap<String, Table>();

			publicPlatform = (Platform) PlatformFactory
					.createNewPlatformInstance(ConnectionFactory
							.getDatabaseType());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("DatabaseModel初始化失败");
		} finally {
			ConnectionFactory.getInstance().close(con);
		}
	}

	public int getMaxColumnNameLength() {
		return maxColumnNameLength;
	}

	/**
	 * 获取截断到最大表名长度的有效表名
	 * @param tableName String
	 * @return String
	 */
	public String getValidTableName(String tableName) {
		// Example: with a limit of 20, a 25-character name keeps its first 20 characters, and a
		// name of 20 or fewer comes back unchanged. A null name throws NullPointerException.
		if (tableName.length() > maxTableNameLegnth) {
			return tableName.substring(0, maxTableNameLegnth);
		}
		return tableName;
	}
	public static DatabaseModel getInstance() {
		if (model == null)
			model = new DatabaseModel();
		return model;
	}

	/**
	 * 获取Database对象
	 * @return Database
	 */
	public Database getModel() {
		// database is only assigned in init, so this reruns all of init, which also replaces the
		// cache and the shared Platform.
		if (database == null)
			init();
		return database;
	}

	/**
	 * 重新载入Database数据
	 */
	public synchronized void reloadModel(Connection con) {
		// Every loaded table is discarded here; later getTable calls load tables again one at a
		// time.
		database = new Database();
		database.setName(ConnectionFactory.getDatabaseName());
		tmap = new ConcurrentHashMap<String, Table>();

		publicPlatform = (Platform) PlatformFactory
						.createNewPlatformInstance(ConnectionFactory
														.getDatabaseType());
	}

	/**
	 * getTable loads the table first if it is not yet in the model, so the removal acts on the
	 * current object. After the cache entry is cleared, the final getTable finds nothing in the
	 * cache or the model and reads the structure from the database again.
	 */
	public void reloadTable(Connection con, Table tab) {
		database.removeTable(getTable(tab.getName()));
		tmap.remove(tab.getName());
		getTable(tab.getName());
	}

	public void reloadTable(Connection con, String tabName) {
		database.removeTable(getTable(tabName));
		tmap.remove(tabName);
		getTable(tabName);
	}

	/**
	 * Unlike reloadTable, this only forgets the table and loads nothing; an unknown name leaves
	 * the model unchanged.
	 */
	public void removeTableFromModel(String tabName) {
		Table tab = database.findTable(tabName);
		if (tab != null)
			database.removeTable(tab);
		tmap.remove(tabName);
	}

	/**
	 * 根据表名得到Table对象
	 * @param tabName String
	 * @return Table，若该表不存在返回null
	 */
	public Table getTable(String tabName) {
		// Null or blank names return null before the cache is touched; ConcurrentHashMap would
		// reject a null key.
		if (tabName == null || tabName.trim().length() == 0)
			return null;
		Table tab = tmap.get(tabName);
		if (tab == null) {
			// A table can be in the model without a cache entry, as updateTable leaves it; it is
			// found here but not put back in the cache.
			tab = database.findTable(tabName);
		}
		if (tab == null) {
			// Loading uses the connection bound to the current transaction, not a connection from
			// the caller.
			Connection con = TransactionContext.getConnection();
			try {
				Platform platform = (Platform) PlatformFactory
							.createNewPlatformInstance(ConnectionFactory
															.getDatabaseType());
				// When databaseType is "MsSql" the name is lowercased before loading; otherwise it
				// is uppercased, so "Orders" is read as "ORDERS" while the cache key stays
				// "Orders".
				if ("MsSql".equals(SystemConfig
																.getInstance()
																.getProperty(
																"databaseType")))
					tab = PlatformSupport.loadTable(platform, con, tabName.toLowerCase());
				else
					tab = PlatformSupport.loadTable(platform, con, tabName.toUpperCase());
				if (tab != null) {
					database.addTable(tab);
					tmap.put(tabName, tab);
					return tab;
				}
				return null;
			} finally {
			}
		}
		return tab;
	}

	/**
	 * Builds an empty DynaBean whose properties are the table's columns. Any failure, including an
	 * unknown table, returns null; the stack trace is printed only in debug mode.
	 */
	public DynaBean createDynaBeanFor(String tableName, boolean caseSensitive) {
		try {
			Table tab = getTable(tableName);
			return SqlDynaClass.newInstance(tab).newInstance();
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug())
				ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Makes a detached copy so syncTable can change it while the original stays as the
	 * before-state for alterTable. Each column copies its type, auto-increment, default, name,
	 * key, required flag and size, and index columns point at the copied columns found by
	 * case-insensitive name.
	 */
	private Table copyTable(Table source) {
		Table dest = new Table();
		dest.setName(source.getName());
		for (Column col : source.getColumns()) {
			Column newCol = new Column();
			newCol.setTypeCode(col.getTypeCode());
			newCol.setAutoIncrement(col.isAutoIncrement());
			newCol.setDefaultValue(col.getDefaultValue());
			newCol.setName(col.getName());
			newCol.setPrimaryKey(col.isPrimaryKey());
			newCol.setRequired(col.isRequired());
			newCol.setSize(col.getSize());
			dest.addColumn(newCol);
		}
		
		for (Index index:source.getIndices()) {
			Index newIndex = null;
			if (index.isUnique())
				newIndex = new UniqueIndex();
			else
				newIndex = new NonUniqueIndex();
			newIndex.setName(index.getName());
			
			for (IndexColumn col : index.getColumns()) {
				newIndex.addColumn(new IndexColumn(
										dest.findColumn(col.getName(), false)));
			}
			dest.addIndex(newIndex);
		}
		
		for (ForeignKey fk : source.getForeignKeys()) {
			try {
				ForeignKey nfk = new ForeignKey();
				nfk.setName(fk.getName());
				// Only the first reference of each foreign key is copied. The foreign table comes
				// from the model, so if it is not loaded, getForeignTable returns null, the
				// findColumn call throws, and that key is skipped with a printed message.
				Reference ref = fk.getReference(0);
				Table ft = database.findTable(fk.getForeignTableName());
				nfk.setForeignTable(ft);
				Reference nref = new Reference(
										dest.findColumn(
												ref.getLocalColumnName()),
										nfk.getForeignTable().findColumn(
												ref.getForeignColumnName()));
				nfk.addReference(nref);
				dest.addForeignKey(nfk);
			} catch (Exception ex) {
				System.out.println("DatabaseModel.copyTable: "+ex.getMessage());
			}
		}
		return dest;
	}

	/**
	 * 创建数据表
	 * @param tab Table
	 */
	public void createTable(Table tab, Connection con) {
		// A temporary Database holding just this table makes createTables emit DDL only for it.
		// The last flag is true only for Oracle, and afterwards the table goes into the shared
		// model and the cache.
		Database database = new Database();
		database.addTable(tab);
		Platform platform = (Platform) PlatformFactory
				.createNewPlatformInstance(ConnectionFactory.getDatabaseType());
		if (ConnectionFactory.getDatabaseType().equals("Oracle"))
			platform.createTables(con, database, false, true);
		else
			platform.createTables(con, database, false, false);
		getInstance().getModel().addTable(tab);
		tmap.put(tab.getName(), tab);
	}

    /**
     * Makes dest's columns, indices and foreign keys match source. Lists start with everything in
     * dest; entries found in source are struck off, and what remains is removed at the end.
     * Columns named exactly ID, UPDATED or CREATED are struck off beforehand, so they stay even
     * when source lacks them.
     */
    private static void syncTable(Table dest, Table source) {
    	List<String> deleted = new ArrayList<String>();
    	for (Column col:dest.getColumns()) {
    		deleted.add(col.getName());
    	}
    	
    	List<String> deletedIndex = new ArrayList<String>();
    	for (Index idx:dest.getIndices()) {
    		deletedIndex.add(idx.getName());
    	}
    	
    	List<ForeignKey> deletedFK = new ArrayList<ForeignKey>();
    	for (ForeignKey fk:dest.getForeignKeys()) {
    		deletedFK.add(fk);
    	}
    	
    	deleted.remove("ID");
    	deleted.remove("UPDATED");
    	deleted.remove("CREATED");
    	for (Column col:source.getColumns()) {
    		Column oldCol = dest.findColumn(col.getName(), false);
    		if (oldCol == null) {
    			dest.addColumn(col);
    		} else {
    			//不能改变表字段的主键、必须属性
    			oldCol.setTypeCode(col.getTypeCode());
    			if (col.getDefaultValue() != null)
    				oldCol.setDefaultValue(col.getDefaultValue());
    			if (col.getSize() != null) {
    				if (oldCol.getSizeAsInt() < col.getSizeAsInt()) {
    					oldCol.setSize(col.getSize());
    				}
    			}
    			// Uses dest's spelling of the name, because the match above ignores case.
    			deleted.remove(oldCol.getName());
    		}
    	}
    	
    	for (String colName:deleted) {
    		dest.removeColumn(dest.findColumn(colName));
    	}
    	
    	for (Index index:source.getIndices()) {
    		// An index with the same name is kept as it is, even if source defines it on different
    		// columns.
    		Index oldIndex = dest.findIndex(index.getName(), false);
    		if (oldIndex == null)
    			dest.addIndex(index);
    		deletedIndex.remove(index.getName());
    	}

    	for (String idxName:deletedIndex) {
    		dest.removeIndex(dest.findIndex(idxName));
    	}
    	
    	for (ForeignKey fk:source.getForeignKeys()) {
    		ForeignKey oldFK = dest.findForeignKey(fk, false);
    		if (oldFK == null)
    			dest.addForeignKey(fk);
    		deletedFK.remove(fk);
    	}
    	// Foreign keys not struck off above are present in dest but absent from source.
    	for (ForeignKey fk:deletedFK) {
    		dest.removeForeignKey(fk);
    	}
    }

	/**
	 * 更新数据表
	 * @param tab Table
	 */
	public synchronized void updateTable(Table tab, Connection con) {
		Table oldTable = getTable(tab.getName());
		Table newTable = copyTable(oldTable);
		syncTable(newTable, tab);
		Platform platform = (Platform) PlatformFactory
				.createNewPlatformInstance(ConnectionFactory.getDatabaseType());

		if (ConnectionFactory.getDatabaseType().equals("Oracle")) {
			PlatformSupport.alterTable(platform, con, oldTable, newTable, true);
		} else {
			PlatformSupport.alterTable(platform, con, oldTable, newTable, false);
		}
		getInstance().getModel().removeTable(oldTable);
		getInstance().getModel().addTable(newTable);
		tmap.remove(tab.getName());
	}

	/**
	 * 根据对象删除表结构
	 * @param tab Table
	 */
	public void dropTable(Table tab, Connection con) {
		Database db = new Database();
		// The table is looked up by name, so dropTables receives the model's object; an unloaded
		// table is loaded first. The last flag is true only for Oracle.
		db.addTable(getTable(tab.getName()));

		Platform platform = (Platform) PlatformFactory
				.createNewPlatformInstance(ConnectionFactory.getDatabaseType());
		if (ConnectionFactory.getDatabaseType().equals("Oracle"))
			platform.dropTables(con, db, true);
		else
			platform.dropTables(con, db, false);
		database.removeTable(tab);
		tmap.remove(tab.getName());

	}

	/**
	 * 根据名称删除表结构
	 * @param tabName String
	 */
	public void dropTable(String tabName, Connection con) {
		dropTable(getTable(tabName), con);
	}

	/**
	 * 向表中插入数据
	 * @param bean DynaBean
	 * @return DynaBean
	 */
	public DynaBean insert(DynaBean bean, Connection con, String table) {
		try {
			Platform platform = (Platform) PlatformFactory
							.createNewPlatformInstance(
									ConnectionFactory.getDatabaseType());
			// Makes sure the table is in the model passed to the Platform; the loaded Table itself
			// is not used here.
			getTable(table);
			platform.insert(con, database, bean);
			return bean;
		} catch (Exception ex) {
			// Any failure is wrapped in PersistenceException tagged with the method name, as in
			// update, load, fetch and delete.
			throw new PersistenceException("DatabaseModel.insert", ex);
		}
	}

	/**
	 * 修改表中数据
	 * @param bean DynaBean
	 * @return DynaBean
	 */
	public DynaBean update(DynaBean bean, Connection con, String table) {
		try {
			getTable(table);
			publicPlatform.update(con, database, bean);
			return bean;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.update", ex);
		}
	}

	/**
	 * 从数据表中加载记录
	 * @param id String
	 * @param table String
	 */
	public DynaBean load(String id, String table, Connection con) {
		// Looks up a row by integer ID; an id that does not parse fails with a wrapped
		// NumberFormatException. No match returns null. Otherwise every column is copied by its
		// result-set name into a fresh bean, and the finally block closes the result set and the
		// statement.
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ");
			sql.append(table);
			sql.append(" WHERE ID=?");
			statement = con.prepareStatement(sql.toString(),
											ResultSet.TYPE_SCROLL_INSENSITIVE,
											ResultSet.CONCUR_READ_ONLY);
			statement.setInt(1, Integer.parseInt(id));

			resultSet = statement.executeQuery();
			if (!resultSet.next())
				return null;
			else {
				DynaBean bean = createDynaBeanFor(table, false);
				ResultSetMetaData metaData = resultSet.getMetaData();
				for (int idx = 1; idx <= metaData.getColumnCount(); idx++) {
					String columnName = metaData.getColumnName(idx);
					Object obj = resultSet.getObject(idx);
					if (obj instanceof Clob) {
						// Clob positions start at 1, so this reads the whole value as a String,
						// with the length cast to int.
						bean.set(columnName, ((Clob) obj).getSubString((long) 1,
								(int) ((Clob) obj).length()));
					} else {
						bean.set(columnName, obj);
					}
				}
				return bean;
			}
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.load", ex);
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
		}
	}

	/**
	 * 关闭ResultSet
	 * @param resultSet ResultSet
	 */
	public void closeResultSet(ResultSet resultSet) {
		// Errors on close are swallowed so that cleanup in a finally block never hides the
		// original exception.
		try {
			if (resultSet != null)
				resultSet.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * 关闭Statement
	 * @param statement Statement
	 */
	public void closeStatement(Statement statement) {
		try {
			if (statement != null)
				statement.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * 分页检索数据
	 * @param sql String
	 * @param parameters Collection 数据库参数序列，若参数为null则不带参数
	 * @param start int 分页开始记录
	 * @param limit int limit个记录
	 * @param con Connection
	 * @return List
	 */
	private List fetch(String sql, Collection parameters, int start, int limit, Connection con) {
		try {
			Platform platform = (Platform) PlatformFactory
										.createNewPlatformInstance(
												ConnectionFactory.getDatabaseType());
			// The page is turned into an inclusive end index: start 11 with limit 10 gives 11 to
			// 20.
			List list = PlatformSupport.fetch(platform, con, database, sql, parameters, null, start, start-1+limit);
			return list;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.fetch", ex);
		}
	}

	/**
	 * 分页检索数据
	 * @param sql String
	 * @param parameters Collection 数据库参数序列，若参数为null则不带参数
	 * @param start int 分页开始记录
	 * @param limit int limit个记录
	 * @param tables 所限定参数名称的表名称
	 * @param con Connection
	 * @return List
	 */
	public List fetch(String sql, Collection parameters, int start, int limit,
			String[] tables, Connection con) {
		try {
			List<Table> tabs = new ArrayList<Table>();
			// Each name is resolved through getTable, which can load it; an unknown name adds a
			// null entry.
			for (String tab:tables) {
				tabs.add(getTable(tab));
			}
			Platform platform = (Platform) PlatformFactory
										.createNewPlatformInstance(
												ConnectionFactory
												.getDatabaseType());
			List list = PlatformSupport.fetch(platform, con, database, sql, parameters,
									tabs.toArray(new Table[0]), 
									start,	start-1+limit);
			return list;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.fetch", ex);
		}
	}

	/**
	 * 检索数据
	 * @param sql String
	 * @param parameters Collection 数据库参数序列，若参数为null则不带参数
	 * @param con Connection
	 * @return List
	 */
	private List fetch(String sql, Collection parameters, Connection con) {
		try {
			Platform platform = (Platform) PlatformFactory
										.createNewPlatformInstance(
														ConnectionFactory
														.getDatabaseType());
			// Passes 0 and -1 as the range instead of a page computed from start and limit.
			List list = PlatformSupport.fetch(platform, con, database, sql, parameters, null, 0, -1);
			return list;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.fetch", ex);
		}
	}

	/**
	 * 删除表中数据
	 * @param bean DynaBean
	 * @return DynaBean
	 */
	public DynaBean delete(DynaBean bean, Connection con, String table) {
		try {
			Platform platform = (Platform) PlatformFactory
										.createNewPlatformInstance(
												ConnectionFactory.getDatabaseType());
			// Loads the table into the model, as insert does, before the Platform deletes the
			// bean's row.
			getTable(table);
			platform.delete(con, database, bean);
			return bean;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.delete", ex);
		}
	}
}
