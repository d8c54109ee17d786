/*
 * Declares start, finish, flush and a per-line notify that receives the line number and target
 * form.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.ext.form.Form;

public interface AfterInsertListener {

	public void start();
	public void finish();
	public void notify(int line, Form targetForm);
	public void flush();
}
