/*
 * Process-wide registry of the report group currently running for each form id. executing claims a
 * form with putIfAbsent and returns the group already running, or null when the claim succeeded;
 * finish releases the claim.
 */
package com.ixsatec.platform.ext.form.report;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ExecutionState {

	private static ConcurrentMap<String, String> map = new ConcurrentHashMap<String, String>();

	public static String check(String formId) {
		return map.get(formId);
	}

	public static String executing(String formId, String groupId) {
		return map.putIfAbsent(formId, groupId);
	}

	public static void finish(String formId) {
		map.remove(formId);
	}

}
