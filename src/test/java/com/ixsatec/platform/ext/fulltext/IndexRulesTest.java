package com.ixsatec.platform.ext.fulltext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.ext.form.Form;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.compass.core.converter.Converter;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 表单的索引映射及其转换器、索引队列的去重
 */
public class IndexRulesTest {

	@Test
	public void mapsEachFieldTypeToADeclaredConverter() throws Exception {
		Form form = new Form();
		form.setTableId("7");
		form.setContent("<content><form><fields><field name=\"a\" type=\"text\"/><field name=\"c\" type=\"checkbox\"/>"
				+ "<field name=\"d\" type=\"dropdown_list\"/><field name=\"w\" type=\"webpage2\"/><field name=\"n\" type=\"comment\"/>"
				+ "<field name=\"r\" type=\"reference\"/><field name=\"created\" type=\"system\"/><field name=\"creatornum\" type=\"system\"/>"
				+ "</fields></form></content>");
		String mapping = new ResourceMappingBuilder().buildResourceMapping(form);
		assertTrue(mapping, mapping.contains("<resource alias=\"7\">"));
		assertTrue(mapping, mapping.contains("name=\"a\" store=\"yes\" index=\"tokenized\" />"));
		assertTrue(mapping, mapping.contains("name=\"c\" store=\"yes\" index=\"tokenized\" converter=\"checkbox\""));
		assertTrue(mapping, mapping.contains("name=\"created\" store=\"yes\" index=\"tokenized\" converter=\"timestamp\""));
		assertTrue(mapping, mapping.contains("name=\"creatornum\" store=\"yes\" index=\"un_tokenized\""));
		assertFalse(mapping, mapping.contains("name=\"n\"") || mapping.contains("name=\"r\""));

		// 映射中用到的转换器都在compass.cfg.xml中声明，且是Compass的转换器
		InputStream in = IndexRulesTest.class.getClassLoader().getResourceAsStream("compass.cfg.xml");
		Document cfg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		in.close();
		NodeList converters = cfg.getElementsByTagName("converter");
		Matcher m = Pattern.compile("converter=\"([^\"]+)\"").matcher(mapping);
		int used = 0;
		while (m.find()) {
			String type = null;
			for (int i = 0; i < converters.getLength(); i++) {
				Element c = (Element) converters.item(i);
				if (c.getAttribute("name").equals(m.group(1)))
					type = c.getAttribute("type");
			}
			assertNotNull("converter " + m.group(1), type);
			assertTrue(type, Converter.class.isAssignableFrom(Class.forName(type)));
			used++;
		}
		assertEquals(4, used);
	}

	@Test
	public void keepsOneTaskPerRecordAndAction() {
		IndexTask update = new IndexTask("f", "12", "3", IndexTask.UPDATE);
		assertEquals(update, new IndexTask("f", "12", "3", IndexTask.UPDATE));
		assertEquals(update.hashCode(), new IndexTask("f", "12", "3", IndexTask.UPDATE).hashCode());
		assertFalse(update.equals(new IndexTask("f", "12", "3", IndexTask.DELETE)));
		assertFalse(update.equals(new IndexTask("f", "12", "4", IndexTask.UPDATE)));
	}
}
