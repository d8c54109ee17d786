/*
 * Holds three version string constants, named MFT, MFD and MFB.
 */
package com.ixsatec.platform.ext.form;

public class FileVersion
{
  public static final String MFT_VERSION = "3.6.9.0001";
  public static final String MFD_VERSION = "3.6.9.0001";
  public static final String MFB_VERSION = "3.6.9.0002";
}
