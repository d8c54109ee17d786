/*
 * Imports attachment and web-page files for rows being inserted into a form, reading them in order
 * from one zip archive. start() finds which validHead columns hold webpage, webpage2, html,
 * attachment or image fields and opens the archive, so setValidHead and setTargetForm must be
 * called before it. notify() then runs once per row and consumes that row's entries, and finish()
 * closes the stream. The ZipInputStream and prevEntry persist across calls, so rows must arrive in
 * the same order as their entries in the archive. Extracted files go under the crawl.base or
 * attachment.base directories, and attachment files are also saved to FileDatabase.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.attachment.FileDatabase;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.util.FileUtil;

import eu.medsea.mimeutil.MimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AttachmentImportListener implements BeforeInsertListener {
  private String attachmentPath;
  private ZipInputStream zis;
  private List<Integer> attachmentFieldIndexes;// 附件字段索引
  /**
   * One field name per validHead column, with "" for null headers, so it is indexed by the same
   * column index as validHead.
   */
  private List<String> attachmentFieldNames;
  private String[] validHead;
  private Form targetForm;
  private Logger logger;
  /**
   * Set by start() when any column is a "webpage" field; notify() then handles only the first
   * attachment column, as a web page.
   */
  private boolean hasWebpage1 = false;
  /**
   * Selects the older layout in notify(), where each attachment column consumes one entry before
   * its files, and files are written to disk but not saved to FileDatabase.
   */
  private boolean beforemfd3600001 = false;
  /**
   * Directory entry that importAttachment read past one field's files; notify() uses it as the
   * next field's entry instead of reading a new one, including across rows.
   */
  private ZipEntry prevEntry;

  public boolean isBeforemfd3600001() {
    return beforemfd3600001;
  }

  public void setBeforemfd3600001(boolean beforemfd3600001) {
    this.beforemfd3600001 = beforemfd3600001;
  }

  public AttachmentImportListener(String attachmentPath) {
    this.attachmentPath = attachmentPath;
  }

  public Logger getLogger() {
    return logger;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void notify(int recordId, int lineNumber,	Map<String, ? super Object> line, Form targetForm, String[] validHead,	String recordAttachmentPath) {
    try {
      if (targetForm.getLabel().equals("论坛发帖管理")) {
        System.out.println("OK");
      }
      if (hasWebpage1) {// 先跳过一个zipentry
        zis.getNextEntry();
        // Only the first attachment column is examined in this layout.
        String filePath = (String) line.get(validHead[attachmentFieldIndexes.get(0)]);
        if (filePath != null && line.get(validHead[attachmentFieldIndexes.get(0)]).toString().startsWith("/magicflu/html/download")) {
          // Keeps only the file name, e.g. "/magicflu/html/download/x/y/page.html" gives
          // "page.html".
          filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
          String parent = importWebpage(zis,SystemConfig.getInstance().getProperty("crawl.base") + "/" + targetForm.getId());
          // The row now points at the directory importWebpage created, e.g.
          // "/magicflu/html/download/<formId>/a/b/page.html".
          filePath = "/magicflu/html/download/" + targetForm.getId() + "/" + parent + "/" + filePath;
          line.put(validHead[attachmentFieldIndexes.get(0)], filePath);
        }
        zis.closeEntry();
      } else {// 在此跳过一个zipentry
        zis.getNextEntry();
        if (beforemfd3600001) {
          for (int index : attachmentFieldIndexes) {
            zis.getNextEntry();
            String filePath = (String) line.get(validHead[index]);
            if (filePath != null && line.get(validHead[index]).toString().startsWith("/magicflu/html/form/attachments")) {
              // The stored value becomes the bare file name; fieldName is null, so
              // importAttachment only writes files.
              filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
              importAttachment(recordId,
                  zis,
                  SystemConfig.getInstance().getProperty("attachment.base") + "/" + targetForm.getId() + recordAttachmentPath + attachmentFieldNames.get(index),null);
              line.put(validHead[index], filePath);
            }
            zis.closeEntry();
          }
        } else {
          for (int index : attachmentFieldIndexes) {
            String filePath = (String) line.get(validHead[index]);
            if (filePath != null && !filePath.trim().equals("")) {
              // When the previous field ended on a directory entry, that entry already names this
              // field, so no new entry is read.
              ZipEntry ze = prevEntry == null ? zis.getNextEntry() : prevEntry;
              try {
                // The field name is the last path segment, e.g. "rec/_photo/" splits to ["rec",
                // "_photo"], giving "photo" after the leading underscore is dropped.
                String fieldName = ze.getName();
                String parts[] = fieldName.split("/");
                fieldName = parts[parts.length - 1];
                if (fieldName.startsWith("_")) {
                  fieldName = fieldName.substring(1);
                }
                // 这里给prevEntry赋值，在循环的时候就会用这个了
                prevEntry = importAttachment(recordId,
                    zis,
                    SystemConfig.getInstance().getProperty("attachment.base") + "/" + targetForm.getId() + recordAttachmentPath + fieldName, fieldName);
              } catch (Exception ex) {
              }
              zis.closeEntry();
              line.put(validHead[index], filePath);
            }
          }
        }
        zis.closeEntry();
      }
    } catch (Exception ex) {
      // Failures, including the RuntimeException from importWebpage, stop this row's processing
      // and are printed only in debug mode.
      if (SystemConfig.getInstance().isDebug()) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Writes each file entry into parent until it reaches a directory entry, which it returns for
   * the caller to use as the next field, or null for an entry ending in "end/" or the end of the
   * archive.
   */
  protected ZipEntry importAttachment(int recordId,
      ZipInputStream zis,
      String parent,
      String fieldName) {
    try {
      new File(parent).mkdirs();
      ZipEntry ze = null;
      while ((ze = zis.getNextEntry()) != null) {
        if (ze.isDirectory()) {
          if (!ze.getName().endsWith("end/")) {
            return ze;
          } else {
            zis.closeEntry();
            return null;
          }
        }
        Connection con = FileDatabase.get().getConnection();
        FileInputStream stream = null;
        String filePath = null;
        try {
          String fileName = ze.getName();
          // Keeps the name after the last "/" or "\", so entries written with either separator
          // land directly in parent.
          fileName = fileName.substring(Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\")) + 1);
          filePath = parent + "/" + fileName;
          FileOutputStream fos = new FileOutputStream(filePath);
          byte[] data = new byte[8192];
          int len = -1;
          while ((len = zis.read(data, 0, 8192)) > -1) {
            fos.write(data, 0, len);
          }
          fos.close();
          if (fieldName != null) {
            // The record id is the name before its first dot, e.g. "scan.tar.gz" gives "scan".
            String id = fileName;
            int index = fileName.indexOf('.');
            if (index > -1) {
              id = fileName.substring(0, index);
            }
            String mime = "application/octet-stream";
            try {
              // Falls back to application/octet-stream when detection throws.
              mime = MimeUtil.getMimeTypes(new File(filePath)).toString();
            } catch (Exception ex) {
            }
            stream = new FileInputStream(filePath);
            // Uses the targetForm field set by setTargetForm, not the form passed to notify().
            FileDatabase.get().save(id,
                targetForm.getId(),
                String.valueOf(recordId),
                fieldName,
                fileName,
                new File(filePath).length(),
                mime,
                stream,
                con);
          }
        } catch (Exception ex) {
          System.out.println(ex.getMessage() + "#导入附件失败" + targetForm.getLabel() + "#" + recordId + "#" + filePath);
        } finally {
          // Runs for each entry, so one failed file is logged and the loop moves on to the next
          // entry.
          zis.closeEntry();
          FileDatabase.get().close(con);
          CloseHelper.closeInputStream(stream);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Reads one entry, then writes each following file entry into a new directory under parent until
   * the next directory entry, and returns that directory's last two path segments.
   */
  protected String importWebpage(ZipInputStream zis, String parent) {
    try {
      new File(parent).mkdirs();
      String fileDir = FileUtil.createWebpage1FileDir(parent);
      // 首先获取文件夹目录
      ZipEntry ze = zis.getNextEntry();
      // 一个一个读取文件
      while ((ze = zis.getNextEntry()) != null) {
        // A directory entry ends this page's files.
        if (ze.isDirectory()) {
          zis.closeEntry();
          break;
        }
        String fileName = ze.getName();
        fileName = fileName.substring(Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\")) + 1);
        FileOutputStream fos = new FileOutputStream(fileDir + "/" + fileName);
        byte[] data = new byte[8192];
        int len = -1;
        while ((len = zis.read(data, 0, 8192)) > -1) {
          fos.write(data, 0, len);
        }
        fos.close();
        zis.closeEntry();
      }// 最后退出正文文件夹
      zis.closeEntry();
      String[] parts = fileDir.split("/");
      int length = parts.length;
      // For fileDir "/base/12/a/b" this returns "a/b", which notify() places after the form id in
      // the download path.
      return parts[length - 2] + "/" + parts[length - 1];
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void start() {
    try {
      // index counts every column, null headers included, so stored indexes match validHead
      // positions.
      int index = 0;
      attachmentFieldIndexes = new ArrayList<Integer>();
      attachmentFieldNames = new ArrayList<String>();
      for (String fieldLabel : validHead) {// validHead这里是每个列的header
        if (fieldLabel == null) {
          attachmentFieldNames.add("");
          index++;
        } else {
          String fieldName = targetForm.fieldNameByLabel(fieldLabel);
          String fieldType = targetForm.fieldType(fieldName);// 获取字段类型
          // Only "webpage" sets hasWebpage1; the other types are handled as attachments in
          // notify().
          if ("webpage".equals(fieldType)) {
            attachmentFieldIndexes.add(index);
            hasWebpage1 = true;
          } else if ("webpage2".equals(fieldType)) {
            attachmentFieldIndexes.add(index);
          } else if ("html".equals(fieldType)) {
            attachmentFieldIndexes.add(index);
          } else if ("attachment".equals(fieldType) || "image".equals(fieldType)) {
            attachmentFieldIndexes.add(index);
          }

          attachmentFieldNames.add(fieldName);
          index++;
        }
      }
      zis = new ZipInputStream(new FileInputStream(attachmentPath));
      // Consumes one leading entry before any row is processed.
      zis.getNextEntry();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void finish() {
    try {
      // Closes any entry left open by the last notify() before closing the archive.
      zis.closeEntry();
      zis.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public String[] getValidHead() {
    return validHead;
  }

  public void setValidHead(String[] validHead) {
    this.validHead = validHead;
  }

  public Form getTargetForm() {
    return targetForm;
  }

  public void setTargetForm(Form targetForm) {
    this.targetForm = targetForm;
  }
}
