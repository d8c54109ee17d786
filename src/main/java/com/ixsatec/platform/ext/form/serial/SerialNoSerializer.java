package com.ixsatec.platform.ext.form.serial;

import com.ixsatec.platform.model.exception.ItemException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 流水号与XML之间的转换：
 * &lt;entry&gt;&lt;id&gt;formId&lt;/id&gt;&lt;content&gt;&lt;serial&gt;&lt;formId/&gt;&lt;currentDate/&gt;&lt;allSN/&gt;...&lt;/serial&gt;&lt;/content&gt;&lt;/entry&gt;
 */
public class SerialNoSerializer {

	public static String serialize(SerialNo sn) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
		if (sn == null) {
			sb.append("<entry><id></id><content><serial></serial></content></entry>");
			return sb.toString();
		}
		synchronized (sn) {
			sb.append("<entry>");
			sb.append("<id>").append(escape(sn.getFormId())).append("</id>");
			sb.append("<content><serial>");
			append(sb, "formId", sn.getFormId());
			append(sb, "currentDate", sn.getCurrentDate());
			append(sb, "allSN", sn.getAllSN());
			append(sb, "allSNDigits", sn.getAllSNDigits());
			append(sb, "daySN", sn.getDaySN());
			append(sb, "daySNDigits", sn.getDaySNDigits());
			append(sb, "monthSN", sn.getMonthSN());
			append(sb, "monthSNDigits", sn.getMonthSNDigits());
			append(sb, "yearSN", sn.getYearSN());
			append(sb, "yearSNDigits", sn.getYearSNDigits());
			append(sb, "textSNDigits", sn.getTextSNDigits());
			sb.append("</serial></content>");
			sb.append("</entry>");
		}
		return sb.toString();
	}

	public static SerialNo deserialize(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
			SerialNo sn = new SerialNo();
			NodeList serial = doc.getElementsByTagName("serial");
			Node parent = serial.getLength() > 0 ? serial.item(0) : doc.getDocumentElement();
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) {
					continue;
				}
				String name = n.getNodeName().toLowerCase();
				String text = n.getTextContent() == null ? "" : n.getTextContent().trim();
				if ("formid".equals(name)) {
					sn.setFormId(text);
				} else if ("currentdate".equals(name)) {
					sn.setCurrentDate(text.length() == 0 ? null : text);
				} else if ("allsn".equals(name)) {
					sn.setAllSN(toInt(text));
				} else if ("allsndigits".equals(name)) {
					sn.setAllSNDigits(toInt(text));
				} else if ("daysn".equals(name)) {
					sn.setDaySN(toInt(text));
				} else if ("daysndigits".equals(name)) {
					sn.setDaySNDigits(toInt(text));
				} else if ("monthsn".equals(name)) {
					sn.setMonthSN(toInt(text));
				} else if ("monthsndigits".equals(name)) {
					sn.setMonthSNDigits(toInt(text));
				} else if ("yearsn".equals(name)) {
					sn.setYearSN(toInt(text));
				} else if ("yearsndigits".equals(name)) {
					sn.setYearSNDigits(toInt(text));
				} else if ("textsndigits".equals(name)) {
					sn.setTextSNDigits(toInt(text));
				}
			}
			if (sn.getFormId() == null || sn.getFormId().length() == 0) {
				NodeList ids = doc.getElementsByTagName("id");
				if (ids.getLength() > 0) {
					sn.setFormId(ids.item(0).getTextContent().trim());
				}
			}
			return sn;
		} catch (Exception ex) {
			throw new ItemException("流水号格式错误", ex);
		}
	}

	private static Integer toInt(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		return Float.valueOf(text).intValue();
	}

	private static void append(StringBuffer sb, String name, Object value) {
		sb.append("<").append(name).append(">");
		sb.append(value == null ? "" : escape(value.toString()));
		sb.append("</").append(name).append(">");
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
