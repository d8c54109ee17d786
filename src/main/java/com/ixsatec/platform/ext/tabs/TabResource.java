/*
 * Serves one space's open-tab layout over Restlet and keeps the working CurrentOpenTabs in the
 * HTTP session under CURRENT_OPEN_TABS. GET builds that object from DefaultOpenTabs when the
 * session lacks it or a refresh is flagged, and returns it as XML. PUT replaces the layout from
 * the posted XML and, with action persist, also writes it to disk. POST adds a tab and returns its
 * label, and DELETE removes one. The type attribute picks the category: app, website, or forms for
 * any other value, null included.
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

    /**
     * Request attributes are copied once per request, and any of them may be null. A null type
     * falls through to the form branch, and a null action never persists.
     */
    private HttpSession httpSession;
    private String spaceId;
    private String formId;
    private String action;
    private String type;
    private String appId;

    /**
     * Offers only text/xml as a variant and marks the resource modifiable, so the PUT, POST and
     * DELETE handlers below are used.
     */
    public TabResource(Context context, Request request, Response response) {
        super(context, request, response);
        getVariants().add(new Variant(MediaType.TEXT_XML));
        setModifiable(true);

        httpSession = (HttpSession) request.getAttributes().get("SERVLET_SESSION");
        spaceId = (String) request.getAttributes().get("spaceId");
        formId = (String) request.getAttributes().get("formId");
        action = (String) request.getAttributes().get("action");
        type = (String) request.getAttributes().get("type");
        appId = (String) request.getAttributes().get("appId");

    }

    @Override
    public Representation represent(Variant variant) throws ResourceException {
        Representation result = null;
        try {
            CurrentOpenTabs cot = (CurrentOpenTabs) httpSession.getAttribute("CURRENT_OPEN_TABS");
            // The global flag is cleared by whichever request sees it first, so other sessions
            // keep their cached tabs until their session has none.
            if (DefaultOpenTabs.isNeedRefresh()) {
                cot = null;
                DefaultOpenTabs.setNeedRefresh(false);
            }
            if (cot == null) {
                SecurityContext sc = (SecurityContext) httpSession.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
                cot = DefaultOpenTabs.getInstance().read(sc);
                if (cot == null) 
                    cot = new CurrentOpenTabs();
                httpSession.setAttribute("CURRENT_OPEN_TABS", cot);
            }
            // Each category passes the space id and the id it last modified, read from its own
            // session attribute, to its XML builder.
            if ("app".equals(type)) {
                String lastModifiedAppId = (String) httpSession.getAttribute("LASTMODIFIED_APPID");
                result = new StringRepresentation(cot.appConfigToXml(spaceId, lastModifiedAppId), MediaType.TEXT_XML);
            } else if ("website".equals(type)) {
                String lastModifiedWebsiteId = (String) httpSession.getAttribute("LASTMODIFIED_WEBSITEID");
                result = new StringRepresentation(cot.websiteConfigToXml(spaceId, lastModifiedWebsiteId), MediaType.TEXT_XML);
            } else {
                String lastModifiedFormId = (String) httpSession.getAttribute("LASTMODIFIED_FORMID");
                result = new StringRepresentation(cot.configToXml(spaceId, lastModifiedFormId), MediaType.TEXT_XML);
            }
            result.setCharacterSet(CharacterSet.UTF_8);
            return result;

        } catch (Exception e) {
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            e.printStackTrace();
        }
        // Reached only after an exception; result is then null and the status is 500.
        return result;
    }

    /**
     * Needs the session object that an earlier GET created; if it is missing the call fails and
     * the status is 500. Only action persist writes to disk, so any other PUT changes just this
     * session.
     */
    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
        try {
            String xml = streamToString(entity.getStream());
            CurrentOpenTabs cot = (CurrentOpenTabs) httpSession.getAttribute("CURRENT_OPEN_TABS");
            if ("app".equals(type)) {
                cot.appXmlToConfig(xml, spaceId);
                if ("persist".equals(action)) {
                    DefaultOpenTabs.getInstance().saveAppTab(cot, spaceId);
                }
            } else if ("website".equals(type)) {
                cot.websiteXmlToConfig(xml, spaceId);
                if ("persist".equals(action)) {
                    DefaultOpenTabs.getInstance().saveWebsiteTab(cot, spaceId);
                }
            } else {
                cot.xmlToConfig(xml, spaceId);
                if ("persist".equals(action)) {
                    DefaultOpenTabs.getInstance().save(cot, spaceId);
                }
            }
            getResponse().setStatus(Status.SUCCESS_OK);
        } catch (Exception e) {
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            e.printStackTrace();
        }
    }

    @Override
    public void removeRepresentations() throws ResourceException {
        try {
            CurrentOpenTabs cot = (CurrentOpenTabs) httpSession.getAttribute("CURRENT_OPEN_TABS");
            // Website tabs are also removed by the appId attribute; no separate website id is
            // read.
            if ("app".equals(type)) {
                cot.removeAppTab(appId, spaceId);
            } else if ("website".equals(type)) {
                cot.removeWebsiteTab(appId, spaceId);
            } else {
                cot.removeTab(formId, spaceId);
            }
            getResponse().setStatus(Status.SUCCESS_OK);
        } catch (Exception e) {
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            e.printStackTrace();
        }
    }

    /**
     * The label returned by CurrentOpenTabs is sent back as UTF-8 plain text. On failure the
     * exception message is sent instead, with status 500.
     */
    @Override
    public void acceptRepresentation(Representation entity) throws ResourceException {
        try {
            Representation result = null;
            CurrentOpenTabs cot = (CurrentOpenTabs) httpSession.getAttribute("CURRENT_OPEN_TABS");
            SecurityContext sc = (SecurityContext) httpSession.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
            if ("app".equals(type)) {
                String appLabel = cot.addAppTab(appId, spaceId, sc);
                result = new StringRepresentation(appLabel, MediaType.TEXT_PLAIN);
            } else if ("website".equals(type)) {
                String websiteLabel = cot.addWebsiteTab(appId, spaceId, sc);
                result = new StringRepresentation(websiteLabel, MediaType.TEXT_PLAIN);
            } else {
                String formLabel = cot.addTab(formId, spaceId, sc);
                result = new StringRepresentation(formLabel, MediaType.TEXT_PLAIN);
            }
            getResponse().setStatus(Status.SUCCESS_OK);
            result.setCharacterSet(CharacterSet.UTF_8);
            getResponse().setEntity(result);
        } catch (Exception e) {
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            Representation result = new StringRepresentation(e.getMessage(), MediaType.TEXT_PLAIN);
            result.setCharacterSet(CharacterSet.UTF_8);
            getResponse().setEntity(result);
            e.printStackTrace();
        }
    }

    /**
     * Reads the body as UTF-8 lines and appends a newline to each. Any line ending becomes a
     * newline and a final newline is always added, so a CRLF b becomes a, newline, b, newline. An
     * empty body gives an empty string.
     */
    protected String streamToString(InputStream stream) throws IOException {
        StringBuffer sb = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        BufferedReader br = new BufferedReader(reader);
        String line = br.readLine();
        while (line != null) {
            sb.append(line + "\n");
            line = br.readLine();
        }
        return sb.toString();
    }
}
