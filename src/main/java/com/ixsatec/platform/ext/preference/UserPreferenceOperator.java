/*
 * Keeps user preferences in a Berkeley DB Java Edition primary index keyed by PrefIdentity, behind
 * a lazily built singleton. get, save and delete go straight to that index.
 */
package com.ixsatec.platform.ext.preference;

import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.sleepycat.persist.PrimaryIndex;

/**
 * 用户偏好操作器
 *
 */
public class UserPreferenceOperator {

	private static UserPreferenceOperator operator;
	
	private PrimaryIndex<PrefIdentity,UserPreference> pindex;
	
	private UserPreferenceOperator(){
		try {
			pindex = CrawlDBOperations.getOperations().getStore().getPrimaryIndex(PrefIdentity.class,UserPreference.class);
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
	}
	
	public static synchronized UserPreferenceOperator getInst(){
		// A null index, from a failed open or from reset, makes the next call build a fresh
		// instance.
		if(operator==null || operator.pindex==null){
			operator = new UserPreferenceOperator();
		}
		return operator;
	}
	
	/**
	 * 重置实例及索引
	 */
	public synchronized void reset(){
		operator = null;
		pindex = null;
	}
	
	public UserPreference get(PrefIdentity id){
		try {
			return pindex.get(id);
		} catch (Exception ex){
		}
		// Any exception, even from a cleared index, returns null, the same as a missing key.
		return null;
	}
	
	public void save(UserPreference up){
		try {
			pindex.put(up);
		} catch (Exception ex){
			ex.printStackTrace();	
		}
	}
	
	public void delete(PrefIdentity id){
		try {
			pindex.delete(id);
		} catch (Exception ex){
			ex.printStackTrace();			
		}
	}
}
