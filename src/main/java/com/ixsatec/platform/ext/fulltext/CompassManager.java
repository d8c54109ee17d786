/*
 * Owns the single static Compass instance and a map from mapping alias to form id, both built by
 * start from the mapping files under the fulltext.path setting. The add, update and delete methods
 * write or remove a mapping file, change the live configuration and rebuild, so start must have
 * run first. Those methods and start are synchronized on the class, while the two getters are not.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.compass.core.Compass;
import org.compass.core.config.CompassConfiguration;

public class CompassManager {

	private static Compass compass;

	private static Map<String, String> aliasIdMapping=new HashMap<String, String>();
	
	public synchronized static void start() {
		// A second call while the instance is open does nothing.
		if (compass != null && !compass.isClosed())
			return;
		
		CompassConfiguration conf = new CompassConfiguration().configure();
		String mappingPath=SystemConfig.getInstance().getProperty("fulltext.path")+"/mapping";
		// Creating the directory first keeps listFiles from returning null when the directory is
		// missing.
		new File(mappingPath).mkdirs();
		
		try{
			
			// mapping files are named <id>_<alias>_.cpm.xml
			for(File file:new File(mappingPath).listFiles()){
				conf.addFile(file);
				String[] parts=file.getName().split("_");
				// For "f1_orders_.cpm.xml" the split gives f1, orders and .cpm.xml, so alias
				// orders maps to id f1.
				aliasIdMapping.put(parts[1], parts[0]);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		compass = conf.buildCompass();
	}
	
	public static Compass getCompass() {
		return compass;
	}
	
	public synchronized static void addMapping(String id, String alias,String mappingXml){
		FileWriter fw = null;
		try{
			String mappingPath=SystemConfig.getInstance().getProperty("fulltext.path")+"/mapping/";
			// Uses the same id_alias_ file name that start parses back.
			String filePath=mappingPath+id+"_"+alias+"_"+".cpm.xml";
			fw = new FileWriter(filePath);
			fw.write(mappingXml);
			fw.flush();
			compass.getConfig().addFile(filePath);
			compass.rebuild();
			aliasIdMapping.put(alias, id);
		}catch(Exception ex){
			ex.printStackTrace();
		} finally {
			CloseHelper.closeWriter(fw);
		}
	}
	
	public synchronized static void updateMapping(String id, String alias,String mappingXml){
		FileWriter fw = null;
		try{
			String mappingPath=SystemConfig.getInstance().getProperty("fulltext.path")+"/mapping/";
			String filePath=mappingPath+id+"_"+alias+"_"+".cpm.xml";
			fw = new FileWriter(filePath);
			fw.write(mappingXml);
			fw.flush();
			// The old mapping for the alias is removed first, so the rewritten file replaces it.
			compass.getConfig().removeMappingByAlias(alias);
			compass.getConfig().addFile(filePath);
			compass.rebuild();
		}catch(Exception ex){
			ex.printStackTrace();
		} finally {
			CloseHelper.closeWriter(fw);
		}
	}
	
	public synchronized static void deleteMapping(String id, String alias){
		try{
			String mappingPath=SystemConfig.getInstance().getProperty("fulltext.path")+"/mapping/";
			String filePath=mappingPath+id+"_"+alias+"_"+".cpm.xml";
			new File(filePath).delete();
			compass.getConfig().removeMappingByAlias(alias);
			compass.rebuild();
			aliasIdMapping.remove(alias);
			
			LuceneIndexOperator lio = LuceneIndexOperator.getInst();
			// The form's indexed records are removed only after its mapping is gone.
			lio.deleteRecordIndexByFormId(id, alias);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static String getIdByAlias(String alias){
		return aliasIdMapping.get(alias);
	}
	
}
