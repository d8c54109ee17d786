/*
 * Rebuilds the full-text index for every form whose workspace id is not '-1'. It closes the
 * current Compass instance, deletes the stored mapping files and their aliases, and wipes the
 * index directory. It then restarts Compass, registers a fresh mapping for each form and rebuilds
 * that form's index. The volatile flag lets other threads poll progress through isRebuilding.
 * rebuild is synchronized, so concurrent calls run one after another, and asyncRebuild runs the
 * same work on BackgroundExecutor.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RebuildAllIndex {
	
	/**
	 * Written by the rebuilding thread and read without locking by isRebuilding, so it is volatile
	 * to keep the value visible across threads.
	 */
	private static volatile boolean rebuilding = false;
	
	public static boolean isRebuilding(){
		return rebuilding;
	}
	
	public static synchronized void rebuild(){
		try{
			System.out.println("开始重建索引");
			rebuilding = true;
			// Compass is closed before its mapping and index files are removed, so the files are
			// not deleted while the instance still has them open.
			CompassManager.getCompass().close();
			clearMappings();
			deleteDirectory(new File(SystemConfig.getInstance().getProperty("fulltext.path") + "/index/index"));
			List<String> list = new ArrayList<String>();
			try{
				// Compass is started again on the emptied index before any mapping is added to it.
				CompassManager.start();
				Connection con = TransactionContext.getConnection();
				Statement st = con.createStatement();
				String sql = "select id from form where col_workspaceid <> '-1'";
				ResultSet rs = st.executeQuery(sql);
				while(rs.next())
					list.add(rs.getString(1));
				rs.close();
				st.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			// Form ids are gathered in full before indexing starts; each form has its own try
			// block, so one failing form is printed and skipped while the rest are still indexed.
			for(String formId : list){
				try{
					LuceneIndexOperator lio = LuceneIndexOperator.getInst();
					Form form = new Form();
					form.setId(formId);
					form = (Form)form.getContext().load(form);
					ResourceMappingBuilder rmb = new ResourceMappingBuilder();
					CompassManager.addMapping(form.getId(), form.getTableId(), rmb.buildResourceMapping(form));
					lio.rebuildFormIndex(form.getId(), form.getTableId());
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Runs on success and on failure, so the flag always returns to false and the
			// transaction context is closed.
			rebuilding = false;
			TransactionContext.close();
			System.out.println("完成重建索引");
		}
	}
	
	protected static void clearMappings(){
		String mappingPath = SystemConfig.getInstance().getProperty("fulltext.path") + "/mapping";
		File parent = new File(mappingPath);
		for(File f : parent.listFiles()){
			try{
				// The alias is the text after the first underscore; for a file named "a_b" the
				// alias is "b". A name with no underscore throws, is silently caught, and that
				// file is left in place.
				String[] parts = f.getName().split("_");
				CompassManager.getCompass().getConfig().removeMappingByAlias(parts[1]);
				f.delete();
			}catch(Exception ex){}
		}
	}
	
	protected static void removeDir(String dir){
		try{
			String[] cmd = new String[]{"cmd.exe", "/C", "rmdir /S /Q " + "\"" + dir + "\""};
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes depth first, removing children before their parent. It returns false if the path
	 * does not exist or could not be removed.
	 */
	protected static boolean deleteDirectory(File path){
		if(path.exists()){
			File[] files = path.listFiles();
			for(int i=0; i<files.length; i++){
				if(files[i].isDirectory()) 
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		return(path.delete());
	}
	
	public static synchronized void asyncRebuild(){
		// Returns as soon as the task is handed over; concurrent rebuilds are still serialized by
		// rebuild's own lock.
		BackgroundExecutor.execute(createRebuildProcessor());
	}
	
	protected static Runnable createRebuildProcessor(){
		Runnable r = new Runnable(){
			public void run(){
				RebuildAllIndex.rebuild();
			}
		};
		return r;
	}
	
	protected static void deleteDirFiles(String path){
		File parent = new File(path);
		for(File f : parent.listFiles())
			try{ f.delete(); }catch(Exception ex){ex.printStackTrace();}
	}
}
