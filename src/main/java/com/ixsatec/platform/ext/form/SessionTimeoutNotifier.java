/*
 * Cleans up per-session data when this listener is unbound from its HTTP session. If a security
 * context is stored in the session, it drops the temp table keyed by that context's group query.
 * It then removes the cached query results for the session's id and logs the id.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.form.relation.record.TempTableOperator;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class  SessionTimeoutNotifier implements HttpSessionBindingListener {
	
    public SessionTimeoutNotifier() {
    }

    public void valueBound(HttpSessionBindingEvent event) {
    }

    public void valueUnbound(HttpSessionBindingEvent event) {

        SecurityContext sc=(SecurityContext) event.getSession().getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
        // A session without a security context has no temp table to drop, but its cached results
        // are still removed.
        if(sc!=null){
        	TempTableOperator.drop(sc.getGroupBq());
        }
        
        //remove the cached query results of the ended session
        LatestForm.removeQueryResultBySessionId(event.getSession().getId());
        System.out.println("The session has ended : " + event.getSession().getId());
    }
}
