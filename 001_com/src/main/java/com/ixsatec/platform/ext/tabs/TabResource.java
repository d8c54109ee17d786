/*
 * Serves a session's open tabs for one workspace over Restlet. GET returns the XML built by
 * configToXml. PUT replaces the tabs from the XML in the request body and, with action "persist",
 * also saves them as the defaults. POST adds the form named in the request and answers with its
 * label, and DELETE removes that form. The CurrentOpenTabs lives in the HTTP session and only
 * represent creates it, so the other methods rely on an earlier GET in the same session. Errors
 * are answered with status 500.
 */
package com.ixsatec.platform.ext.tabs;

import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.http.HttpSession;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class TabResource extends Resource {

	private HttpSession httpSession;
	private String spaceId;
	private String formId;
	private String action;

	public TabResource(Context context, Request request, Response response) {
		super(context, request, response);
		getVariants().add(new Variant(MediaType.TEXT_XML));
		// Marking the resource modifiable lets Restlet route PUT, POST and DELETE to it as well as
		// GET.
		this.setModifiable(true);

		httpSession = (HttpSession) request.getAttributes().get(
				"SERVLET_SESSION");
		spaceId = (String) request.getAttributes().get("spaceId");
		formId = (String) request.getAttributes().get("formId");
		action = (String) request.getAttributes().get("action");
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		Representation result = null;
		try {
			CurrentOpenTabs cot = (CurrentOpenTabs) httpSession
					.getAttribute(CurrentOpenTabs.SESSION_ID);
			// The flag is shared by all sessions and cleared by the first request that sees it, so
			// only that request's session rebuilds from the defaults.
			if (DefaultOpenTabs.isNeedRefresh()) {
				cot = null;
				DefaultOpenTabs.setNeedRefresh(false);
			}

			if (cot == null) {
				SecurityContext sc = (SecurityContext) httpSession
						.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
				// Loads the defaults of every workspace with this user's access checks; if even
				// the fallback yields null, an empty set is used so the XML can still be built.
				cot = DefaultOpenTabs.getInstance().read(sc);
				if (cot == null) {
					cot = new CurrentOpenTabs();
				}

				httpSession.setAttribute(CurrentOpenTabs.SESSION_ID, cot);
			}

			// Id of a recently changed form, if any; configToXml reloads that tab's label.
			String lastModifiedFormId = (String) httpSession
					.getAttribute("LASTMODIFIED_FORMID");

			result = new StringRepresentation(cot.configToXml(spaceId,
					lastModifiedFormId), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
		} catch (Exception ex) {
			this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
			ex.printStackTrace();
		}

		// After a failure the result is null, alongside the 500 status.
		return result;
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		try {
			String xml = streamToString(entity.getStream());

			CurrentOpenTabs cot = (CurrentOpenTabs) httpSession
					.getAttribute(CurrentOpenTabs.SESSION_ID);
			// Without an earlier GET in this session cot is null and this throws, which answers
			// 500.
			cot.xmlToConfig(xml, spaceId);

			if ("persist".equals(action)) {
				//仅当action为persist时, 才保存为默认打开的Tab
				DefaultOpenTabs.getInstance().save(cot, spaceId);
			}

			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
			ex.printStackTrace();
		}
	}

	@Override
	public void removeRepresentations() throws ResourceException {
		try {
			CurrentOpenTabs cot = (CurrentOpenTabs) httpSession
					.getAttribute(CurrentOpenTabs.SESSION_ID);

			cot.removeTab(formId, spaceId);
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
			ex.printStackTrace();
		}
	}
    
	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			CurrentOpenTabs cot = (CurrentOpenTabs) httpSession
					.getAttribute(CurrentOpenTabs.SESSION_ID);
			SecurityContext sc = (SecurityContext) httpSession.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
			
			// A refused access throws with the refusal text, which the catch below sends back as
			// the response body.
			String formLabel = cot.addTab(formId, spaceId, sc);

			getResponse().setStatus(Status.SUCCESS_OK);
			Representation result = new StringRepresentation(formLabel, MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setEntity(result);
		} catch (Exception ex) {
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
			Representation result = new StringRepresentation(ex.getMessage(), MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setEntity(result);
			ex.printStackTrace();
		}
	}

	/**
	 * 将UTF-8编码的流按行读成字符串, 每行以换行符结尾
	 */
	protected String streamToString(InputStream stream) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		BufferedReader br = new BufferedReader(reader);
		String line = br.readLine();
		while (line != null) {
			// readLine strips "\n", "\r\n" or "\r", so every line ending comes back as "\n".
			sb.append(line + "\n");
			line = br.readLine();
		}

		return sb.toString();
	}
}
