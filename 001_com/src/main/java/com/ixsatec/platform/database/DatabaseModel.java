package com.ixsatec.platform.database;

import com.ixsatec.platform.model.exception.PersistenceException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.UniqueIndex;

public class DatabaseModel {

	private static DatabaseModel model;
	private static Platform platform = PlatformFactory.createNewPlatformInstance(ConnectionFactory.getDatabaseType());
	private static Database database;
	private int maxColumnNameLength;

	private DatabaseModel() {
		init();
	}

	private void init() {
		Connection con = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			maxColumnNameLength = con.getMetaData().getMaxColumnNameLength();

			if (maxColumnNameLength == 0) {
				maxColumnNameLength = 20;
			}

			database = platform.readModelFromDatabase(con,
					ConnectionFactory.getDatabaseName());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionFactory.getInstance().close(con);
		}
	}

	public int getMaxColumnNameLength() {
		return maxColumnNameLength;
	}

	public static DatabaseModel getInstance() {
		if (model == null) {
			model = new DatabaseModel();
		}
		return model;
	}

	public Database getModel() {

		if (database == null) {
			init();
		}

		return database;
	}

	public static synchronized void reloadModel(Connection con) {
		database = platform.readModelFromDatabase(con,
				ConnectionFactory.getDatabaseName());
	}

	public static synchronized void reloadTable(Connection con, Table tab) {
		database.removeTable(database.findTable(tab.getName()));
		database.addTable(platform.loadTable(con, tab.getName()));
	}

	public static synchronized Table getTable(String tabName) {

		Table tab = database.findTable(tabName);

		if (tab == null) {
			return null;
		}

		return copyTable(tab);
	}

	private static Table copyTable(Table source) {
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

		for (Index index : source.getIndices()) {
			Index newIndex = null;

			if (index.isUnique()) {
				newIndex = new UniqueIndex();
			} else {
				newIndex = new NonUniqueIndex();
			}

			newIndex.setName(index.getName());

			for (IndexColumn col : index.getColumns()) {
				newIndex.addColumn(new IndexColumn(dest.findColumn(
						col.getName(), false)));
			}

			dest.addIndex(newIndex);
		}

		return dest;
	}

	public static synchronized void createTable(Table tab, Connection con) {
		Database database = new Database();
		database.addTable(tab);
		platform.createTables(con, database, false, false);
		reloadTable(con, tab);
	}

	private static void syncTable(Table dest, Table source) {

		List<String> deleted = new ArrayList<String>();

		for (Column col : dest.getColumns()) {
			deleted.add(col.getName());
		}

		List<String> deletedIndex = new ArrayList<String>();

		for (Index idx : dest.getIndices()) {
			deletedIndex.add(idx.getName());
		}

		deleted.remove("ID");
		deleted.remove("UPDATED");
		deleted.remove("CREATED");

		for (Column col : source.getColumns()) {
			Column oldCol = dest.findColumn(col.getName(), false);

			if (oldCol == null) {
				dest.addColumn(col);
			} else {

				if (col.getDefaultValue() != null) {
					oldCol.setDefaultValue(col.getDefaultValue());
				}

				if (col.getSize() != null
						&& oldCol.getSizeAsInt() < col.getSizeAsInt()) {
					oldCol.setSize(col.getSize());
				}

				deleted.remove(oldCol.getName());
			}
		}

		for (String colName : deleted) {
			dest.removeColumn(dest.findColumn(colName));
		}

		for (Index index : source.getIndices()) {
			Index oldIndex = dest.findIndex(index.getName(), false);

			if (oldIndex == null) {
				dest.addIndex(index);
			}
			deletedIndex.remove(index.getName());
		}

		for (String idxName : deletedIndex) {
			dest.removeIndex(dest.findIndex(idxName));
		}

	}

	public static synchronized void updateTable(Table tab, Connection con) {
		Table oldTable = database.findTable(tab.getName(), false);
		Table newTable = copyTable(oldTable);
		syncTable(newTable, tab);
		platform.alterTable(con, oldTable, newTable, false);
		reloadTable(con, tab);
	}

	public static synchronized void dropTable(Table tab, Connection con) {
		Database db = new Database();
		db.addTable(database.findTable(tab.getName()));
		platform.dropTables(con, db, false);
		reloadTable(con, tab);
	}

	public DynaBean insert(DynaBean bean, Connection con) {
		try {
			Platform platform = PlatformFactory
					.createNewPlatformInstance(ConnectionFactory
							.getDatabaseType());
			platform.insert(con, database, bean);
			return bean;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.insert", ex);
		}
	}

	public DynaBean update(DynaBean bean, Connection con) {
		try {
			Platform platform = PlatformFactory
					.createNewPlatformInstance(ConnectionFactory
							.getDatabaseType());
			platform.update(con, database, bean);
			return bean;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.update", ex);
		}
	}

	public DynaBean load(String id, String table, Connection con) {
		try {
			Table tab = database.findTable(table);

			if (tab == null) {
				throw new IllegalArgumentException("Unknown table: " + table);
			}

			List parameters = new ArrayList();
			parameters.add(id);

			List list = platform.fetch(con, database,
					"select * from " + tab.getName() + " where id=?",
					parameters, new Table[] { tab },
					0, -1);

			if (list != null && list.size() > 0) {
				return (DynaBean) list.get(0);
			}

			return null;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.load", ex);
		}
	}

	public List fetch(String sql, Collection parameters, int start, int limit,
			Connection con) {
		try {
			List list = platform.fetch(con, database, sql, parameters, null,
					start, start - 1 + limit);
			return list;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.fetch", ex);
		}
	}

	public List fetch(String sql, Collection parameters, int start, int limit,
			String[] tables, Connection con) {
		try {

			List<Table> tabs = new ArrayList<Table>();

			for (String tab : tables) {
				tabs.add(getTable(tab));
			}

			List list = platform.fetch(con, database, sql, parameters,
					tabs.toArray(new Table[0]), start, start - 1 + limit);
			return list;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.fetch", ex);
		}
	}

	public List fetch(String sql, Collection parameters, Connection con) {
		try {
			List list = platform.fetch(con, database, sql, parameters, null, 0,
					-1);
			return list;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.fetch", ex);
		}
	}

	public DynaBean delete(DynaBean bean, Connection con) {
		try {
			Platform platform = PlatformFactory
					.createNewPlatformInstance(ConnectionFactory
							.getDatabaseType());
			platform.delete(con, database, bean);
			return bean;
		} catch (Exception ex) {
			throw new PersistenceException("DatabaseModel.delete", ex);
		}
	}
}
