/*
 * Holds one shared Ehcache manager, created on first use, and reads forms from its FormCache
 * region. Putting or clearing forms only drops entries in LatestForm, so the next etag poll reads
 * the form again.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.io.FileUtils;

/**
 * 表单缓存
 *
 */
public class FormCache {
	/**
	 * Stays null until setup runs. Every method that uses it except shutdown calls setup first, so
	 * shutdown needs an earlier call.
	 */
	private static CacheManager manager=null;
	
	/**
	 * 不写入缓存,直接清除该表单的最新版本记录
	 */
	public synchronized static void put(String id, Form form){
		setup();
		manager.getCache("FormCache");
		LatestForm.remove(id);
	}
	/**
	 * 清除所有表单的最新版本记录
	 */
	public synchronized static void clearFormCache(){
		setup();
		LatestForm.removeAll();
	}
	public static Form get(String id){
		setup();
		Cache cache=manager.getCache("FormCache");
		Element element=cache.get(id);
		if( element==null ) return null;
		Object value=element.getObjectValue();
		return (Form)value;
	}
	
	public synchronized static void putRecord(String id, Record record){
	}
	public synchronized static void removeAllRecord(String tableId){
	}
	public static Record getRecord(String id){
		return null;
	}
	
	public synchronized static void setup()
    {
		if( manager==null )
			manager = CacheManager.create();
    }
	public synchronized static void shutdown(){
		Cache cache=manager.getCache("FormCache");
		cache.flush();
		manager.shutdown();
	}
	public static void clearDiskStore(String tomcatHome){
		try {
			tomcatHome = FileUtil.unixPath(tomcatHome);
		    // The path is built by plain concatenation, so a tomcatHome of /a/b/ gives
		    // /a/b/../../cache. The directory is deleted, recreated empty, and any failure is only
		    // printed.
		    String path = tomcatHome + "../../cache";
		    FileUtils.deleteDirectory(new File(path));
		    new File(path).mkdirs();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}  
	}
	
}
