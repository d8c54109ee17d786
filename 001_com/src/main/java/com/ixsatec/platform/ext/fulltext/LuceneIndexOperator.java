/*
 * Keeps a Lucene full-text index, run through Compass, in step with form records. It can add,
 * update or delete one record, delete in bulk by form alias or by ids, and rebuild by reading rows
 * from a form's table and saving them as Compass resources. Every instance operation is
 * synchronized on the one shared instance, so index writes run one at a time. The async variants
 * hand a Runnable that calls back into the same methods to BackgroundExecutor. Session-based
 * operations open their own session and transaction, commit, roll back on exception and close the
 * session in finally, catching rather than throwing.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.BackgroundExecutor;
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
	 * Holds the form ids whose file-driven update is running; only key presence matters. Entries
	 * are added and removed by the Runnable from createUpdateRecordIndexByFileProcessor.
	 */
	private static Map<String, Boolean> indexing = new HashMap<String, Boolean>();
	
	private static LuceneIndexOperator operator;
	
	private LuceneIndexOperator(){}
	
	/**
	 * Lazily creates the single instance; being synchronized, concurrent first calls get the same
	 * object.
	 */
	public static synchronized LuceneIndexOperator getInst(){
		if(operator==null)
			operator = new LuceneIndexOperator();
		return operator;
	}
	
	public static synchronized boolean isIndexing(String formId){
		return indexing.containsKey(formId);
	}
	
	/**
	 * Builds a resource from the record and saves it in its own transaction; a failure is printed
	 * and rolled back.
	 */
	public synchronized void addRecordIndex(Record record) {
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		try {
			session = compass.openSession();
			tx = session.beginTransaction();
			session.save(CompassResourceBuilder.buildResourceFromRecord(record));
			tx.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (tx != null) tx.rollback();
		} finally {
			if (session != null) session.close();
		}
	}
		
	/**
	 * Same steps as addRecordIndex: session.save is used for both new and changed records.
	 */
	public synchronized void updateRecordIndex(Record record) {
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		try {
			session = compass.openSession();
			tx = session.beginTransaction();
			session.save(CompassResourceBuilder.buildResourceFromRecord(record));
			tx.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (tx != null) tx.rollback();
		} finally {
			if (session != null) session.close();
		}
	}
	
	public synchronized void deleteRecordIndex(Record record) {
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		try {
			session = compass.openSession();
			tx = session.beginTransaction();
			// Deletes by alias and id, where the alias is the form's table id, the same alias
			// ResourceMappingBuilder gives the form's resource.
			session.delete(record.getForm().getTableId(), record.getId());
			tx.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (tx != null) tx.rollback();
		} finally {
			if (session != null) session.close();
		}
	}
	
	/**
	 * Only alias takes part in the delete.
	 */
	public synchronized void deleteRecordIndexByFormId(String formId, String alias){
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		try {
			session = compass.openSession();
			tx = session.beginTransaction();
			// For alias T1 the query is formTableId:T1, matching the un_tokenized formTableId
			// property, so every resource of that form goes in one transaction. Errors here are
			// rolled back without printing.
			session.delete(session.queryBuilder().queryString("formTableId:"+alias).toQuery());
			tx.commit();
		} catch (Exception ex) {
			if(tx!=null) tx.rollback();
		} finally {
			if (session != null) session.close();
		}
	}
	
	/**
	 * Each async method returns at once; the queued work later waits for this instance's lock like
	 * a direct call.
	 */
	public synchronized void asyncDeleteRecordIndexByFormId(final String formId, final String alias){
		BackgroundExecutor.execute(createDeleteFormIndexProcessor(formId, alias));
	}
	
	public synchronized void asyncUpdateRecordIndexByFile(final String filePath, final String formId){
		BackgroundExecutor.execute(createUpdateRecordIndexByFileProcessor(filePath, formId));
	}
	
	public synchronized void deleteRecordIndexByIds(Object[] ids, String formId, String alias) {
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		try {
			session = compass.openSession();
			tx = session.beginTransaction();
			// All ids are deleted in one transaction, so a failure on any id rolls back every
			// delete of this call.
			for(Object id : ids)
				session.delete(alias, id);
			tx.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (tx != null) tx.rollback();
		} finally {
			if (session != null) session.close();
		}
	}
	
	public synchronized void asyncDeleteRecordIndexByIds(Object[] ids, String formId, String alias) {
		BackgroundExecutor.execute(createDeleteProcessor(ids, formId, alias));
	}
	
	public synchronized void asyncRebuildRecordIndexByQuery(final String query, final List<Object> parameters, String formId, String alias){
		BackgroundExecutor.execute(createRebuildRecordIndexByQueryProcessor(query, parameters, formId, alias));
	}
	
	/**
	 * The query is a SQL fragment appended after "where 1=1", and parameters bind in order to its
	 * ? placeholders. Each row becomes a column-name map and is saved as a resource of the loaded
	 * form.
	 */
	public synchronized void rebuildRecordIndexByQuery(String query, List<Object> parameters, String formId, String alias){
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		Connection con = null;
		try {
			session = compass.openSession();
			tx = session.beginTransaction();
			Form form = new Form();
			form.setId(formId);
			form = (Form)form.getContext().load(form);
			con = ConnectionFactory.getInstance().getConnection();
			// With query " and col_x = ?" and one parameter, the SQL is "select * from <table>
			// where 1=1 and col_x = ?". An empty query selects every row.
			String sql = "select * from " + TableConstants.tableName(form.getTableId()) + " where 1=1 " + query; 
			PreparedStatement pst = con.prepareStatement(sql);
			int index = 1;
			for(Object param :  parameters){
				pst.setObject(index++, param);
			}
			ResultSet rs = pst.executeQuery();
			int counter = 0;
			while(rs.next()){
				Map<String, Object> row = new HashMap<String, Object>();
				int colCount = rs.getMetaData().getColumnCount();
				for(int i=1; i<colCount+1; i++){
					row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
				}
				session.save(CompassResourceBuilder.buildResourceFromHashMap(row, form));
				// Post-increment means commits follow rows 1, 101, 201 and so on (counter 0, 100,
				// 200). Batches already committed stay in the index if a later row fails; the
				// rollback covers only the open batch.
				if(counter++%100==0){
					tx.commit();
					tx = session.beginTransaction();
				}
			}
			// Commits the rows left after the last full batch.
			tx.commit();
			rs.close();
			pst.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			if(tx!=null) tx.rollback();
		} finally {
			// The connection is closed whatever the outcome, and errors from close are ignored.
			try{ if(con!=null) con.close(); }catch(Exception e){}
			if (session != null) session.close();
		}
	}
	
	/**
	 * Loads the form once, then loads each record by id, reusing the loaded Record for the next
	 * id. Each record is indexed through updateRecordIndex in its own transaction; re-entering is
	 * allowed because the lock is already held. Load failures propagate to the caller.
	 */
	public synchronized void updateRecordIndexByIds(Object[] ids, String formId, String alias){
		try{
			Form form = new Form();
			form.setId(formId);
			form = (Form)form.getContext().load(form);
			Record record = new Record(form);
			for (Object id : ids) {
				record.setId(id.toString());
				record = (Record)record.getContext().load(record);
				updateRecordIndex(record);
			}
		}finally{
			// Closes the context in finally, so it also runs when a load throws.
			new Form().getContext().close();
		}
	}
	
	public synchronized void asyncUpdateRecordIndexByIds(Object[] ids, String formId, String alias){
		BackgroundExecutor.execute(createProcessor(ids, formId, alias));
	}
	
	/* 表单重建 */
	public synchronized void rebuildFormIndex(String formId, String alias) {
		// Uses an empty query and no parameters, so every row of the form's table is saved again.
		rebuildRecordIndexByQuery("", new ArrayList<Object>(), formId, alias);
	}

	/* 表单异步重建 */
	public synchronized void asyncRebuildFormIndex(final String formId, final String alias) {
		BackgroundExecutor.execute(createRebuildIndexProcessor(formId, alias));
	}

	/**
	 * These factories return Runnables that call back into this instance, so the queued work takes
	 * the same lock when it runs.
	 */
	protected Runnable createProcessor(final Object[] ids, final String formId, final String alias){
		Runnable r = new Runnable(){
			public void run(){
				LuceneIndexOperator.this.updateRecordIndexByIds(ids, formId, alias);
			}
		};
		return r;
	}
	
	protected Runnable createRebuildIndexProcessor(final String formId, final String alias){
		Runnable r = new Runnable(){
			public void run(){
				LuceneIndexOperator.this.rebuildFormIndex(formId, alias);
			}
		};
		return r;
	}
	
	protected Runnable createDeleteFormIndexProcessor(final String formId, final String alias){
		Runnable r = new Runnable(){
			public void run(){
				LuceneIndexOperator.this.deleteRecordIndexByFormId(formId, alias);
			}
		};
		return r;
	}
	
	protected Runnable createDeleteProcessor(final Object[] ids, final String formId, final String alias){
		Runnable r = new Runnable(){
			public void run(){
				LuceneIndexOperator.this.deleteRecordIndexByIds(ids, formId, alias);
			}
		};
		return r;
	}
	
	protected Runnable createRebuildRecordIndexByQueryProcessor(final String query, final List<Object> parameters, final String formId, final String alias){
		Runnable r = new Runnable(){
			public void run(){
				LuceneIndexOperator.this.rebuildRecordIndexByQuery(query, parameters, formId, alias);
			}
		};
		return r;
	}
	
	/**
	 * Marks the form as indexing, reads the file one id per line and updates the index in batches.
	 * Afterwards it always deletes the file and unmarks the form.
	 */
	protected Runnable createUpdateRecordIndexByFileProcessor(final String filePath, final String formId){
		Runnable r = new Runnable(){
			public void run(){
				synchronized(LuceneIndexOperator.indexing){
					indexing.put(formId, true);
				}
				BufferedReader br = null;
				try{
					br = new BufferedReader(new FileReader(filePath));
					String line = null;
					int counter = 0;
					List<String> ids = new ArrayList<String>();
					while((line=br.readLine())!=null){
						ids.add(line);
						if(counter++%100==0){
							updateRecordIndexByIds(ids.toArray(), formId, null);
							ids.clear();
						}
					}
					// Sends the remainder; an empty array makes updateRecordIndexByIds loop zero
					// times.
					updateRecordIndexByIds(ids.toArray(), formId, null);
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					CloseHelper.closeReader(br);
					// The file is deleted even if indexing failed, and removing the key makes
					// isIndexing return false again.
					new File(filePath).delete();
					synchronized(LuceneIndexOperator.indexing){
						indexing.remove(formId);
					}
				}
			}
		};
		return r;
	}
}
