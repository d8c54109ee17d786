package com.ixsatec.platform.ext.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Forms;

import org.junit.Test;

/**
 * 界面中打开的表单标签：打开、列出、关闭
 */
public class TabTest {

	@Test
	public void remembersTheOpenFormTabs() throws Exception {
		Session admin = RunningPlatform.admin();
		String space = RunningPlatform.DEFAULT_SPACE;
		String label = Forms.unique("tab");
		String formId = Forms.createForm(admin, space, label, "title");
		String tabs = "/magicflu/service/s/" + space + "/tabs";
		admin.get(tabs);
		assertEquals(label, admin.post(tabs + "/" + formId, "", "text/plain").trim());
		assertTrue(admin.get(tabs).contains("<tab id=\"" + formId + "\">" + label + "</tab>"));
		admin.delete(tabs + "/" + formId);
		assertEquals(200, admin.status);
		assertFalse(admin.get(tabs).contains(formId));
	}
}
