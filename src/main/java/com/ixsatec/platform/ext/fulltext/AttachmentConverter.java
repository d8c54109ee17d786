/*
 * Compass converter that indexes an attachment feed XML string as the joined text of its
 * /feed/entry/content/attachment/fileName elements; converting back from the index returns the
 * stored string unchanged.
 */
package com.ixsatec.platform.ext.fulltext;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.compass.core.converter.ConversionException;
import org.compass.core.converter.basic.AbstractBasicConverter;
import org.compass.core.mapping.ResourcePropertyMapping;
import org.compass.core.marshall.MarshallingContext;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AttachmentConverter extends AbstractBasicConverter {

	protected Object doFromString(String value,
			ResourcePropertyMapping mapping,
			MarshallingContext context) throws ConversionException {
		return value;
	}

	/**
	 * Concatenates the attachment file names found in the attachment feed XML.
	 */
	protected String doToString(Object o, ResourcePropertyMapping mapping,
			MarshallingContext context) {
		// A null value is indexed as an empty string.
		if (o==null)return ""; 
		String value=o.toString();
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// External general and parameter entities and external DTD loading are switched off,
			// so parsing reads only the given string.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(value)));
			String textInPage = "";
			NodeList nl = XPathAPI.eval(document, "/feed/entry/content/attachment/fileName").nodelist();
			// Names are joined with no separator, so "a.pdf" and "b.doc" give "a.pdfb.doc".
			for (int i = 0; i < nl.getLength(); i++)
				textInPage += nl.item(i).getTextContent();
			return textInPage;
		}
		catch (Exception ex) {
			System.out.println("AttachmentConverter.doToString: "+ex.getMessage());
			return "";
		}
	}

}
