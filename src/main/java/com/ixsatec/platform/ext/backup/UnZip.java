package com.ixsatec.platform.ext.backup;

/**
 * 解压备份包中的zip文件到目录，与com.ixsatec.platform.util.UnZip共用同一实现
 */
public class UnZip extends com.ixsatec.platform.util.UnZip {
}
