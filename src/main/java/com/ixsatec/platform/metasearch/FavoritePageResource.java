/*
 * Restlet resource for favorite pages that offers text/xml. POST parses an XML entry and adds a
 * page through FavoritePageOperations. PUT promotes the page named by the pageId route attribute,
 * DELETE removes it, and GET always fails. Each handler sets 201 or 200 on success and 500 if an
 * exception reaches it.
 */
package com.ixsatec.platform.metasearch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FavoritePageResource extends Resource {

	private String pageId;

	public FavoritePageResource(Context context, Request request, Response response) {
		super(context, request, response);
		getVariants().add(new Variant(MediaType.TEXT_XML));
		setModifiable(true);		
		// pageId is null on routes without that attribute; only the PUT and DELETE handlers use
		// it.
		pageId=(String)request.getAttributes().get("pageId");
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			// The parser is built with external entities, XInclude and entity expansion turned off
			// before the body is parsed.
			String xml = streamToString(entity.getStream());
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setNamespaceAware(false);
			// Do not resolve external entities from the request body
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(
					xml)));
			// Values are read from entry/content/page children. A missing element yields an empty
			// string, while a failed evaluation makes evaluateXpath return null so .str() throws
			// and the reply is 500.
			String keyword = evaluateXpath(document,
					"/entry/content/page/keyword").str();
			String url = evaluateXpath(document, "/entry/content/page/url")
					.str();
			String source = evaluateXpath(document, "/entry/content/page/source")
			.str();
			String fragment = evaluateXpath(document, "/entry/content/page/fragment")
			.str();
			// The fragment element is stored as the page content.
			FavoritePageOperations.getInst().addPage(keyword, fragment,
					url, source);
			getResponse().setStatus(Status.SUCCESS_CREATED);
		} catch (Exception ex) {
			ex.printStackTrace();
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		}
	}

	/**
	 * Returns null instead of throwing, leaving callers to fail on use.
	 */
	private XObject evaluateXpath(Document document, String xpath) {
		try {
			return XPathAPI.eval(document, xpath);
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		// Always throws, so any GET on this resource errors.
		throw new RuntimeException("该方法未实现");
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		try {
			FavoritePageOperations.getInst().promotePage(pageId);
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			ex.printStackTrace();
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		}
	}

	@Override
	public void removeRepresentations() throws ResourceException {
		try {
			FavoritePageOperations.getInst().removePage(pageId);
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			ex.printStackTrace();
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		}
	}

	protected String streamToString(InputStream stream) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		BufferedReader br = new BufferedReader(reader);		

		String line = br.readLine();
		while (line != null) {
			// A newline is appended after every line including the last, so "a\r\nb" becomes
			// "a\nb\n".
			sb.append(line + "\n");
			line = br.readLine();
		}

		return sb.toString();
	}
}
