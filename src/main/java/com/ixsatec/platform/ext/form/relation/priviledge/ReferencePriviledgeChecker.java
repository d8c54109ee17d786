/*
 * Keeps a string-to-flag map of privileges, but check returns false for every form and never reads
 * it.
 */
package com.ixsatec.platform.ext.form.relation.priviledge;

import com.ixsatec.platform.ext.form.Form;

import java.util.HashMap;
import java.util.Map;

public class ReferencePriviledgeChecker {

	private Map<String, Boolean> priviledges = new HashMap<String, Boolean>();

	public boolean check(Form form) {
		return false;
	}

}
