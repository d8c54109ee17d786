/*
 * Pulls the content of every element carrying attachment="true" out of a record's XML and stores
 * it in the attachments map under the element name. The element's body is replaced with the word
 * "attachment", or left empty when the content, or the text inside its CDATA section, is blank.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.AttachmentFilter;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 记录纯文件内容的过滤器
 */
public class RecordAttachmentFilter implements AttachmentFilter {

  private Pattern p;

  public RecordAttachmentFilter() {
    // Group 2 captures the tag name, and the \2 backreference requires a closing tag of that same
    // name; DOTALL lets group 3 span several lines.
    p = Pattern
        .compile(
            "(<([^\\s]*)[\\s]*attachment=[\"|']true[\"|'][\\s]*>)(.*)(</\\2>)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
  }

  @Override
  public String filter(String xml, Map attachments) {
    Matcher m = p.matcher(xml);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String fieldName = m.group(2);
      String content = m.group(3);
      attachments.put(fieldName, content);
      // Adding 9, the length of "<![CDATA[", means a start above 8 shows that the marker was
      // found.
      int start = content.indexOf("<![CDATA[") + 9;
      int end = content.indexOf("]]>");
      if (start > 8 && end > -1) {
        if (content.substring(start, end).trim().equals("")) {
          m.appendReplacement(sb, "$1$4");
        } else {
          m.appendReplacement(sb, "$1attachment$4");
        }
      } else {
        if (content.trim().equals("")) {
          m.appendReplacement(sb, "$1$4");
        } else {
          m.appendReplacement(sb, "$1attachment$4");
        }
      }
    }
    // Text after the last match is copied through unchanged.
    m.appendTail(sb);
    return sb.toString();
  }

}
