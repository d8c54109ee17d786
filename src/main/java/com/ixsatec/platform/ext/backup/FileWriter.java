package com.ixsatec.platform.ext.backup;

/**
 * 把备份文件写到输出流（可在文件头写入MD5校验码），与存储区下载共用同一实现
 */
public class FileWriter extends com.ixsatec.platform.ext.form.storage.FileWriter {
}
