/*
 * Rebuilds the full-text search index from scratch on a background thread. asyncRebuild claims the
 * shared rebuilding flag and queues rebuild with BackgroundExecutor. rebuild clears the stored
 * status and closes Compass, then removes mapping files and the index directory and restarts
 * Compass. It then registers a resource mapping for each form whose workspace id is not '-1' and
 * reindexes every row of that form's table. cancel sets a shared flag that is checked before each
 * form, and rebuilding is cleared in rebuild's finally block.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.compass.core.Compass;
import org.compass.core.CompassSession;
import org.compass.core.CompassTransaction;

public class RebuildAllIndex {
	/**
	 * Set by asyncRebuild before the task is queued, so a repeat call while a rebuild is pending
	 * or running returns at once; cleared only in rebuild's finally block.
	 */
	private static boolean rebuilding = false;
	/**
	 * Reset to false only by asyncRebuild; once set, each remaining form throws inside its own
	 * try, so the loop finishes without indexing those forms.
	 */
	private static boolean canceled = false;

	public static synchronized boolean isRebuilding() {
		return RebuildAllIndex.rebuilding;
	}

	public static void cancel() {
		canceled = true;
	}

	private static void rebuild() {
		try {
			System.out.println("开始重建索引");
			RebuildAllIndex.rebuilding = true;
			FulltextStatusOperator fso = new FulltextStatusOperator();
			fso.clearAll();

			// Compass is closed before its mappings and index files are removed, and is started
			// again by CompassManager.start once they are gone.
			CompassManager.getCompass().close();
			clearMappings();

			deleteDirectory(new File(
					com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty("fulltext.path") + "/index/index"));

			List<String> list = new ArrayList<String>();

			try {
				CompassManager.start();
				Connection con = TransactionContext.getConnection();
				Statement st = con.createStatement();
				// All IDs are read into a list first, so the query is finished before any per-form
				// loading starts.
				String sql = "select id from form where col_workspaceid <> '-1'";
				ResultSet rs = st.executeQuery(sql);
				while (rs.next()) {
					list.add(rs.getString(1));
				}
				rs.close();
				st.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			for (String formId : list) {

				try {
					if (canceled) {
						throw new RuntimeException("用户取消索引重建");
					}
					// Each form runs in its own try, so a failing form is printed and the rest
					// still run.
					Form form = Form.load(formId);
					ResourceMappingBuilder rmb = new ResourceMappingBuilder();
					// The mapping is registered before rebuildRecordIndexByQuery saves resources
					// for this form.
					CompassManager.addMapping(form.getId(), form.getTableId(), rmb
							.buildResourceMapping(form));

					rebuildRecordIndexByQuery(formId, form.getTableId());
				} catch (Exception ex) {
					ex.printStackTrace();

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			RebuildAllIndex.rebuilding = false;
			TransactionContext.close();
			System.out.println("完成重建索引");
		}
	}

	private static void rebuildRecordIndexByQuery(String formId, String alias) {
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		Connection con = null;

		try {
			session = compass.openSession();
			tx = session.beginTransaction();
			com.ixsatec.platform.ext.form.Form form = new com.ixsatec.platform.ext.form.Form();
			form.setId(formId);
			form = (Form) form.getContext().load(form);
			con = ConnectionFactory.getInstance().getConnection();

			String sql = "SELECT * FROM " + form.getTableName();
			PreparedStatement pst = con.prepareStatement(sql);
			ResultSet rs = pst.executeQuery();
			int counter = 0;

			while (rs.next()) {
				Object recordId = null;

				try {
					Map<String, Object> row = new HashMap<String, Object>();
					int colCount = rs.getMetaData().getColumnCount();

					// JDBC columns are 1-based, so i runs from 1 to colCount; row keys are the
					// column names the driver reports.
					for (int i = 1; i < colCount + 1; i++) {
						row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
					}
					// The record ID is kept only for the error message if this row fails.
					recordId = row.get("ID");

					session.save(CompassResourceBuilder.buildResourceFromHashMap(row, form));

					// commit in batches of 100 records
					if ((counter++) % 100 == 0) {
						tx.commit();
						tx = session.beginTransaction();
					}
				} catch (Exception ex) {
					System.out.println("表单" + form.getName() + "的记录序号" + recordId + "索引未能重建，因为"
							+ ex.getMessage());
				}
			}

			tx.commit();
			rs.close();
			pst.close();
		} catch (Exception ex) {

			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}

			// Only the open batch is rolled back; batches committed earlier remain in the index.
			tx.rollback();
		} finally {
			ConnectionFactory.getInstance().close(con);

			if (session != null) {
				session.close();
			}
		}
	}

	protected static void clearMappings() {
		String mappingPath = com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty("fulltext.path")
				+ "/mapping";
		File parent = new File(mappingPath);
		File[] files = parent.listFiles();
		if (files == null) {
			return;
		}

		for (File f : files) {

			try {
				// The alias is the second '_'-separated part of the file name; a name without '_'
				// throws, the exception is ignored, and that file is kept.
				String[] parts = f.getName().split("_");
				CompassManager.getCompass().getConfig().removeMappingByAlias(parts[1]);
				f.delete();
			} catch (Exception e) {

			}
		}
	}

	protected static void removeDir(String dir) {
		try {
			FileUtils.deleteDirectory(new File(dir));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes children depth-first before the directory itself; returns false if the path is
	 * absent or could not be deleted.
	 */
	protected static boolean deleteDirectory(File path) {

		if (path.exists()) {
			File[] files = path.listFiles();

			for (int i = 0; i < files.length; i++) {

				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * synchronized, so two callers cannot both see rebuilding as false and start two rebuilds.
	 */
	public static synchronized void asyncRebuild() {
		if (RebuildAllIndex.rebuilding) {
			return;
		}
		RebuildAllIndex.rebuilding = true;
		canceled = false;
		BackgroundExecutor.execute(createRebuildProcessor());
	}

	protected static Runnable createRebuildProcessor() {
		Runnable r = new Runnable() {
			public void run() {
				rebuild();
			}
		};

		return r;
	}

	/**
	 * Deletes direct entries only; File.delete fails on a non-empty subdirectory, so such a
	 * directory remains.
	 */
	protected static void deleteDirFiles(String path) {
		File parent = new File(path);
		File[] files = parent.listFiles();

		for (File f : files) {

			try {
				f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
