/*
 * Contract for deciding whether a request's method and URI are allowed.
 */
package com.ixsatec.platform.model.security;

import javax.servlet.http.HttpServletRequest;

public interface PriviledgeCheckerDefine {
	public boolean check(String method,String uri,HttpServletRequest request);
}
