/*
 * Holds the version strings of three control files, all set to the same value.
 */
package com.ixsatec.platform.ext.form;

/**
 * 控件文件的版本号
 *
 */
public class FileVersion {
	public static final String MFT_VERSION="5.7.4.0002";
	public static final String MFD_VERSION="5.7.4.0002";
	public static final String MFB_VERSION="5.7.4.0002";


}
