/*
 * Holds one shared, thread-safe map from string keys to string import progress values.
 */
package com.ixsatec.platform.ext.form.export;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 导入、导入进度信息缓冲区
 * 
 * 
 */
public class ImportProgress {

	public static ConcurrentMap<String, String> progress = new ConcurrentHashMap<String, String>();

}
