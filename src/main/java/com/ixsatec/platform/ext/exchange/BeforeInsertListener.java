/*
 * Listener hooks for before-insert processing; notify receives one parsed line with its record id,
 * line number, target form, valid header names and attachment path.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.ext.form.Form;

import java.util.Map;

public interface BeforeInsertListener {
  public void start();
  public void finish();
  public void notify(int recordId,
      int lineNumbers,
      Map<String, ? super Object> line,
      Form targetForm,
      String[] validHead,
      String recordAttachmentPath);
}
