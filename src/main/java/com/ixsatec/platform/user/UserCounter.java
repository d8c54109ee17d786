/*
 * Keeps the number of unlocked users (lock equal to 0, frontend excluded) in a static counter.
 * check() runs the count query and stores the result, and quantity() returns the last stored
 * value, which is 0 until a check succeeds.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;

import java.util.concurrent.atomic.AtomicInteger;

public class UserCounter {
	private static AtomicInteger totalUsers = new AtomicInteger(0);
	
	public static int quantity(){
		return totalUsers.get();
	};
	
	public static void check(){
		try{
			URIInstance inst = new URIInstance();
			inst.addParam("includeFrontend", "false");
			inst.addParam("bq", "(lock,eq,0)");
			User user = new User();
			// If the query throws, the previous count stays unchanged.
			totalUsers.set(user.getContext().quantity(inst));
		}catch(Exception ex){	
			//do nothing
		}finally{
			TransactionContext.close();
		}
	}

}
