/*
 * Keeps the full-text index of form records current, mostly by putting IndexTask entries on
 * IndexTaskQueue rather than indexing inline: task type 0 means add or update, and 1 means delete.
 * The bulk variants collect record ids from a SQL query, a temp table or a newline-separated file,
 * then enqueue one task per id. The deprecated variants open a Compass session and save or delete
 * resources directly, reporting progress through FulltextStatusOperator start and finish. Nearly
 * every public entry returns at once when the closeAutoIndex property is "true". The static
 * indexing map is shared by all instances and threads.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.compass.core.Compass;
import org.compass.core.CompassSession;
import org.compass.core.CompassTransaction;

public class LuceneIndexOperator {

	/**
	 * Keys are form ids whose file-driven reindex is running; only presence matters, the Boolean
	 * value is never read. Only the runnable from createUpdateRecordIndexByFileProcessor writes
	 * it.
	 */
	private static Map<String, Boolean> indexing = new HashMap<String, Boolean>();

	private LuceneIndexOperator() {

	}

	/**
	 * Returns a new instance on every call; instances carry no fields, so any instance behaves the
	 * same.
	 */
	public static LuceneIndexOperator getInst() {
		return new LuceneIndexOperator();
	}

	@Deprecated
	public static synchronized boolean isIndexing(String formId) {
		// True while a file-driven reindex for formId runs, because that runnable removes the key
		// in its finally block.
		return indexing.containsKey(formId);
	}

	public void addRecordIndex(Record record) {
		// "true".equals tolerates a missing property, so indexing stays on unless the property is
		// exactly "true".
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		// Only enqueues; task type 0 is keyed by form id, record id and the form's table id.
		IndexTaskQueue.addTask(new IndexTask(record.getForm().getId(), record.getId(), record
				.getForm().getTableId(), 0));
	}

	public void updateRecordIndex(Record record) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		// Produces the same task as addRecordIndex, so adds and updates are handled alike by the
		// queue.
		IndexTaskQueue.addTask(new IndexTask(record.getForm().getId(), record.getId(), record
				.getForm().getTableId(), 0));
	}

	public void deleteRecordIndex(Record record) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		// Type 1 marks the record's index entry for deletion.
		IndexTaskQueue.addTask(new IndexTask(record.getForm().getId(), record.getId(), record
				.getForm().getTableId(), 1));
	}

	/**
	 * Synchronously removes every index entry whose formTableId matches alias, in one Compass
	 * transaction; formId is not used. A failure rolls back and is swallowed without logging.
	 */
	public void deleteRecordIndexByFormId(String formId, String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;

		try {
			session = compass.openSession();
			tx = session.beginTransaction();
			// The alias goes into the query string as is, e.g. alias "A1" gives "formTableId:A1".
			session.delete(session.queryBuilder().queryString("formTableId:" + alias).toQuery());

			tx.commit();
		} catch (Exception ex) {

			// tx is still null if openSession or beginTransaction threw, hence the check.
			if (tx != null) {
				tx.rollback();
			}
		} finally {

			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Runs on the caller's thread despite the name.
	 */
	public void asyncDeleteRecordIndexByFormId(final String formId, final String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		deleteRecordIndexByFormId(formId, alias);
	}

	public void asyncDeleteRecordIndexByTempTable(String tempTableName, final String formId,
			final String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		deleteRecordIndexByTempTable(tempTableName, formId, alias);
	}

	/**
	 * Also synchronous; delegates to the temp-table path, which builds the id query from alias.
	 */
	public void asyncUpdateRecordIndexByTempTable(String tempTableName, String formId,
			final String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		updateRecordIndexByTempTable(tempTableName, formId, alias);
	}

	@Deprecated
	public void asyncDeleteRecordIndexByQuery(final String query, final List<Object> parameters,
			final String formId, final String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		// The same parameters list object is read later on the background thread, so the caller
		// should leave it unchanged.
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				deleteRecordIndexByQuery(query, parameters, formId, alias);
			}
		});
	}

	@Deprecated
	public void asyncUpdateRecordIndexByQuery(final String query, final List<Object> parameters,
			final String formId, final String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				updateRecordIndexByQuery(query, parameters, formId, alias, null);
			}
		});
	}

	/**
	 * Runs query, whose first column must be a record id, binds parameters by position and
	 * enqueues an update task per row. It uses the thread's TransactionContext connection and does
	 * not close it; tempTableName is unused. An error prints the stack trace and stops enqueuing,
	 * but tasks already queued stay.
	 */
	private void updateRecordIndexByQuery(String query, List<Object> parameters, String formId,
			String alias, String tempTableName) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		// A null query is a no-op; parameters must be non-null because it is iterated.
		if (query == null) {
			return;
		}
		Connection con = null;

		try {
			Form form = Form.load(formId);
			con = TransactionContext.getConnection();

			PreparedStatement pst = con.prepareStatement(query);
			// JDBC parameter positions start at 1.
			int index = 1;

			for (Object param : parameters) {
				pst.setObject(index++, param);
			}

			ResultSet rs = pst.executeQuery();

			while (rs.next()) {
				IndexTaskQueue.addTask(new IndexTask(form.getId(), rs.getString(1), form
						.getTableId(), 0));
			}

			rs.close();
			pst.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void closeSession(CompassSession session) {
		try {

			if (session != null) {
				session.close();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Enqueues a delete task for every ID in the temp table, taking form id and table id from the
	 * loaded form; alias is unused.
	 */
	private void deleteRecordIndexByTempTable(String tempTableName, String formId, String alias) {
		if (tempTableName == null || tempTableName.trim().length() == 0) {
			return;
		}
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		Connection con = null;

		try {
			Form form = Form.load(formId);
			con = TransactionContext.getConnection();

			// The table name is concatenated because JDBC cannot bind identifiers as parameters.
			PreparedStatement pst = con.prepareStatement("SELECT ID FROM " + tempTableName);
			ResultSet rs = pst.executeQuery();

			while (rs.next()) {
				IndexTaskQueue.addTask(new IndexTask(form.getId(), rs.getString(1), form
						.getTableId(), 1));
			}

			rs.close();
			pst.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void updateRecordIndexByTempTable(String tempTableName, final String formId,
			final String alias) {
		if (tempTableName == null || tempTableName.trim().length() == 0) {
			return;
		}
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}

		// With alias "7" and temp table "TMP_X" this becomes "SELECT ID FROM TAB7 WHERE ID
		// IN(SELECT ID FROM TMP_X)", so only ids still present in the form table are reindexed.
		updateRecordIndexByQuery("SELECT ID FROM TAB" + alias + " WHERE ID IN(SELECT ID FROM "
				+ tempTableName + ")", new ArrayList<Object>(), formId, alias, tempTableName);
	}

	/**
	 * Deletes index resources under alias directly for each id the query returns. It uses its own
	 * ConnectionFactory connection, closed in finally, and finishes the status entry only on the
	 * success path.
	 */
	@Deprecated
	private void deleteRecordIndexByQuery(String query, List<Object> parameters, String formId,
			String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		Connection con = null;

		try {
			FulltextStatusOperator fso = new FulltextStatusOperator();
			String sid = fso.start(formId + "_" + alias, 2);
			session = compass.openSession();
			tx = session.beginTransaction();
			Form.load(formId);

			con = ConnectionFactory.getInstance().getConnection();

			PreparedStatement pst = con.prepareStatement(query);
			int index = 1;

			for (Object param : parameters) {
				pst.setObject(index++, param);
			}

			ResultSet rs = pst.executeQuery();
			int counter = 0;

			while (rs.next()) {
				session.delete(alias, rs.getObject(1));

				// commit in batches of 100 deletions
				if ((counter++) % 100 == 0) {
					// counter is tested before incrementing, so the first commit follows the first
					// delete, then the 101st, 201st and so on.
					tx.commit();
					tx = session.beginTransaction();
				}
			}

			// Commits whatever remains after the last batch boundary.
			tx.commit();

			rs.close();
			pst.close();
			fso.finish(sid);
		} catch (Exception ex) {
			ex.printStackTrace();

			if (tx != null) {
				tx.rollback();
			}
		} finally {

			try {

				if (con != null) {
					con.close();
				}
			} catch (Exception ex) {

			}

			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Synchronous, like the other non-deprecated async methods.
	 */
	public void asyncUpdateRecordIndexByFile(final String filePath, final String formId,
			final String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		updateRecordIndexByFile(filePath, formId, alias);
	}

	/**
	 * Treats each line of the file as a record id and enqueues an update task, passing alias where
	 * the other paths pass the form's table id.
	 */
	public void updateRecordIndexByFile(final String filePath, final String formId, final String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}

		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filePath));
			String line = null;

			while ((line = br.readLine()) != null) {
				IndexTaskQueue.addTask(new IndexTask(formId, line, alias, 0));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeReader(br);
			// The file is deleted whether or not reading succeeded, so it can be consumed only
			// once.
			new File(filePath).delete();
		}
	}

	
	/**
	 * Deletes all ids in a single transaction; the status entry is started before the session
	 * opens and finished in finally, even on failure.
	 */
	@Deprecated
	public void deleteRecordIndexByIds(Object[] ids, String formId, String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		FulltextStatusOperator fso = new FulltextStatusOperator();
		String sid = fso.start(formId + "_" + alias, 2);

		try {
			session = compass.openSession();
			tx = session.beginTransaction();

			for (Object id : ids) {
				session.delete(alias, id);
			}

			tx.commit();
		} catch (Exception ex) {
			ex.printStackTrace();

			if (tx != null) {
				tx.rollback();
			}
		} finally {
			fso.finish(sid);

			if (session != null) {
				session.close();
			}
		}
	}

	@Deprecated
	public void asyncDeleteRecordIndexByIds(Object[] ids, String formId, String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		// Runs deleteRecordIndexByIds on BackgroundExecutor, which reads the ids array later.
		BackgroundExecutor.execute(createDeleteProcessor(ids, formId, alias));
	}

	public void asyncRebuildRecordIndexByQuery(String query, List<Object> parameters,
			String formId, String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		rebuildRecordIndexByQuery(query, parameters, formId, alias);
	}

	/**
	 * Selects ids from the form's table, appending query after "WHERE 1=1 ", so a non-empty query
	 * must begin with a connector, e.g. "AND X = ?" with one parameter. Each id is enqueued with
	 * alias as table id. Exceptions are printed only in debug mode, and the connection is always
	 * closed.
	 */
	public void rebuildRecordIndexByQuery(String query, List<Object> parameters, String formId,
			String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		Connection con = null;

		try {
			Form form = Form.load(formId);
			con = ConnectionFactory.getInstance().getConnection();

			// An empty query leaves "WHERE 1=1 ", which matches every row; rebuildFormIndex relies
			// on this.
			String sql = "SELECT ID FROM " + TableConstants.tableName(form.getTableId()) + " WHERE 1=1 "
					+ query;
			PreparedStatement pst = con.prepareStatement(sql);
			int index = 1;

			for (Object param : parameters) {
				pst.setObject(index++, param);
			}

			ResultSet rs = pst.executeQuery();

			while (rs.next()) {
				IndexTaskQueue.addTask(new IndexTask(formId, rs.getString(1), alias, 0));
			}

			rs.close();
			pst.close();
		} catch (Exception ex) {

			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		} finally {

			try {

				if (con != null) {
					con.close();
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Loads each record through its context and saves a Compass resource built from it, committing
	 * the whole batch as one transaction. One failing id rolls back the entire batch.
	 */
	@Deprecated
	public void updateRecordIndexByIds(Object[] ids, String formId, String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		FulltextStatusOperator fso = new FulltextStatusOperator();
		String sid = fso.start(formId + "_" + alias, 2);

		try {
			session = compass.openSession();
			tx = session.beginTransaction();
			Form form = Form.load(formId);

			for (Object id : ids) {
				Record record = new Record(form);
				// ids may hold any objects; toString supplies the record id.
				record.setId(id.toString());
				record = (Record) record.getContext().load(record);
				session.save(CompassResourceBuilder.buildResourceFromRecord(record));
			}

			tx.commit();
		} catch (Exception ex) {
			ex.printStackTrace();

			if (tx != null) {
				tx.rollback();
			}
		} finally {
			fso.finish(sid);
			// Runs in finally, so the thread's TransactionContext is closed after every call,
			// successful or not.
			TransactionContext.close();

			if (session != null) {
				session.close();
			}
		}
	}

	@Deprecated
	public void asyncUpdateRecordIndexByIds(Object[] ids, String formId, String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		// The ids array is read later on the background thread.
		BackgroundExecutor.execute(createProcessor(ids, formId, alias));
	}

	/**
	 * Reindexes every row of the form by passing an empty condition and no parameters.
	 */
	public void rebuildFormIndex(String formId, String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		rebuildRecordIndexByQuery("", new ArrayList<Object>(), formId, alias);
	}

	/**
	 * Synchronous; runs the full rebuild on the caller's thread.
	 */
	public void asyncRebuildFormIndex(String formId, String alias) {
		if ("true".equals(com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty(
				"closeAutoIndex"))) {
			return;
		}
		rebuildFormIndex(formId, alias);
	}

	@Deprecated
	protected Runnable createProcessor(final Object[] ids, final String formId, final String alias) {
		Runnable r = new Runnable() {
			public void run() {
				updateRecordIndexByIds(ids, formId, alias);
			}
		};
		return r;
	}

	@Deprecated
	protected Runnable createRebuildIndexProcessor(final String formId, final String alias) {
		Runnable r = new Runnable() {
			public void run() {
				rebuildFormIndex(formId, alias);
			}
		};

		return r;
	}

	@Deprecated
	protected Runnable createDeleteFormIndexProcessor(final String formId, final String alias) {
		Runnable r = new Runnable() {
			public void run() {
				deleteRecordIndexByFormId(formId, alias);
			}
		};

		return r;
	}

	@Deprecated
	protected Runnable createDeleteProcessor(final Object[] ids, final String formId,
			final String alias) {
		Runnable r = new Runnable() {
			public void run() {
				deleteRecordIndexByIds(ids, formId, alias);
			}
		};
		return r;
	}

	@Deprecated
	protected Runnable createRebuildRecordIndexByQueryProcessor(final String query,
			final List<Object> parameters, final String formId, final String alias) {
		Runnable r = new Runnable() {
			public void run() {
				rebuildRecordIndexByQuery(query, parameters, formId, alias);
			}
		};

		return r;
	}

	@Deprecated
	protected Runnable createUpdateRecordIndexByFileProcessor(final String filePath,
			final String formId, final String alias) {
		Runnable r = new Runnable() {
			public void run() {
				synchronized (indexing) {
					indexing.put(formId, true);
				}

				BufferedReader br = null;
				FulltextStatusOperator fso = new FulltextStatusOperator();
				String sid = fso.start(formId + "_" + alias, 2);

				try {
					br = new BufferedReader(new FileReader(filePath));
					String line = null;
					int counter = 0;
					List<String> ids = new ArrayList<String>();

					while ((line = br.readLine()) != null) {
						ids.add(line);

						if ((counter++) % 100 == 0) {
							updateRecordIndexByIds(ids.toArray(), formId, alias);
							ids.clear();
						}
					}

					// Flushes the remainder, which may be an empty array; that still opens and
					// commits an empty transaction.
					updateRecordIndexByIds(ids.toArray(), formId, alias);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					fso.finish(sid);
					CloseHelper.closeReader(br);
					// Deletes the file even after a failure, matching updateRecordIndexByFile.
					new File(filePath).delete();

					// Done in finally so isIndexing turns false even when reading or indexing
					// threw.
					synchronized (indexing) {
						indexing.remove(formId);
					}
				}
			}
		};

		return r;
	}
}
