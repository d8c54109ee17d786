package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.ext.form.Form;

import java.security.MessageDigest;
import java.util.List;

/**
 * 虚拟表单的XML：主表单的entry，其中附带嵌入、引用、多对多的表单的entry
 * （&lt;relatedForms&gt;&lt;embeddedForms/&gt;&lt;referencedForms/&gt;&lt;manyToManyForms/&gt;&lt;/relatedForms&gt;）。
 * 同时以XML的摘要作为主表单的etag。
 */
public class VirtualFormSerializer {

	public String serialize(VirtualForm vform) {
		Form mainForm = vform.getMainForm();
		String main = entry(mainForm);
		StringBuffer related = new StringBuffer();
		related.append("<relatedForms>");
		append(related, "embeddedForms", vform.getEmbeddedForms());
		append(related, "referencedForms", vform.getReferencedForms());
		append(related, "manyToManyForms", vform.getManyToManyForms());
		related.append("</relatedForms>");
		int index = main.lastIndexOf("</entry>");
		String xml;
		if (index > -1) {
			xml = main.substring(0, index) + related + main.substring(index);
		} else {
			xml = "<entry>" + main + related + "</entry>";
		}
		xml = "<?xml version='1.0' encoding='UTF-8'?>\n" + xml;
		mainForm.setEtag(digest(xml));
		return xml;
	}

	private void append(StringBuffer sb, String element, List<Form> forms) {
		sb.append("<" + element + ">");
		for (Form form : forms) {
			sb.append(entry(form));
		}
		sb.append("</" + element + ">");
	}

	private String entry(Form form) {
		String xml = form.getContext().serialize(form);
		if (xml == null) {
			return "";
		}
		xml = xml.trim();
		if (xml.startsWith("<?xml")) {
			xml = xml.substring(xml.indexOf("?>") + 2).trim();
		}
		return xml;
	}

	private static String digest(String xml) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] data = md.digest(xml.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (byte b : data) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception ex) {
			return String.valueOf(xml.hashCode());
		}
	}
}
