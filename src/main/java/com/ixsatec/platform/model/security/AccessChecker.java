/*
 * Contract deciding whether a Restlet request is allowed under a given security context.
 */
package com.ixsatec.platform.model.security;

import org.restlet.data.Request;

public interface AccessChecker {
	
	public boolean check(Request request, SecurityContext securityContext);

}
