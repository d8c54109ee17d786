// Stands in for Restlet 1.1's API (org.restlet.ext.servlet.ServerServlet, the servlet adapter), written from this project's callers.
package org.restlet.ext.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * Serves an Application under the servlet's mapping (e.g. /service/* of /magicflu). The init-param
 * "org.restlet.application" names the Application class; it is created with its (Context) or no-arg constructor and
 * its createRoot() is called once.
 * <p>
 * Each servlet request becomes a Restlet request: method; resource reference = the raw request URI (";jsessionid="
 * kept) plus "?" and the raw query, with the context path + servlet path as its base; Referer, Host, client address,
 * User-Agent; the body as entity, with its full Content-Type; all servlet request attributes, and the HttpSession
 * under "SERVLET_SESSION". The Restlet response is then written out: status, Location, Content-Type, Content-Length,
 * Content-Disposition, entity (error bodies too). Headers already set by servlet filters are kept.
 */
public class ServerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String APPLICATION_PARAM = "org.restlet.application";
	private static final String SESSION_ATTRIBUTE = "SERVLET_SESSION";

	private transient volatile Restlet target;

	public ServerServlet() {
	}

	/** Serves the given Restlet instead of an Application named by the init-param. */
	public ServerServlet(Restlet target) {
		this.target = target;
	}

	@Override
	public void init() throws ServletException {
		if (target != null) {
			return;
		}
		String name = getInitParameter(APPLICATION_PARAM);
		if (name == null) {
			throw new ServletException("Missing init-param " + APPLICATION_PARAM);
		}
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<? extends Application> type = Class.forName(name, true,
					loader != null ? loader : getClass().getClassLoader()).asSubclass(Application.class);
			Application application;
			try {
				application = type.getConstructor(Context.class).newInstance(new Context());
			} catch (NoSuchMethodException e) {
				application = type.getConstructor().newInstance();
			}
			Restlet root = application.createRoot();
			if (root == null) {
				throw new ServletException(name + ".createRoot() returned null");
			}
			target = root;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new ServletException("Cannot create the application " + name, e);
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		Request request = toRequest(req);
		Response response = new Response();
		try {
			target.handle(request, response);
		} catch (RuntimeException e) {
			log("Unhandled exception on " + req.getMethod() + " " + req.getRequestURI(), e);
			response = new Response();
			response.setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		write(req, res, response);
	}

	private static Request toRequest(HttpServletRequest req) {
		String host = req.getHeader("Host");
		String hostId = req.getScheme() + "://"
				+ (host != null && host.length() > 0 ? host : req.getServerName() + ":" + req.getServerPort());
		String base = req.getContextPath() + req.getServletPath();
		String uri = req.getRequestURI();
		String remaining;
		if (uri.startsWith(base)) {
			remaining = uri.substring(base.length());
		} else {
			remaining = req.getPathInfo() != null ? req.getPathInfo() : "";
		}
		if (req.getQueryString() != null) {
			remaining += "?" + req.getQueryString();
		}
		Reference resourceRef = new Reference(hostId + base + remaining);
		resourceRef.setBaseRef(hostId + base);

		Request request = new Request(new Method(req.getMethod()), resourceRef);
		request.setHostRef(new Reference(hostId));
		String referrer = req.getHeader("Referer");
		if (referrer != null) {
			request.setReferrerRef(new Reference(referrer));
		}
		request.getClientInfo().setAddress(req.getRemoteAddr());
		request.getClientInfo().setAgent(req.getHeader("User-Agent"));
		request.setEntity(new ServletEntity(req));

		for (Enumeration<String> names = req.getAttributeNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			request.getAttributes().put(name, req.getAttribute(name));
		}
		request.getAttributes().put(SESSION_ATTRIBUTE, req.getSession());
		return request;
	}

	private void write(HttpServletRequest req, HttpServletResponse res, Response response) throws IOException {
		if (res.isCommitted()) {
			return;
		}
		res.setStatus(response.getStatus().getCode());
		if (response.getLocationRef() != null) {
			res.setHeader("Location", absolute(req, response.getLocationRef().toString()));
		}
		Representation entity = response.getEntity();
		if (entity == null) {
			return;
		}
		if (entity.getMediaType() != null) {
			String type = entity.getMediaType().toString();
			if (entity.getCharacterSet() != null && type.indexOf("charset=") < 0) {
				type += "; charset=" + entity.getCharacterSet().getName();
			}
			res.setContentType(type);
		}
		if (entity.getSize() >= 0) {
			res.setHeader("Content-Length", Long.toString(entity.getSize()));
		}
		if (entity.isDownloadable()) {
			String name = entity.getDownloadName();
			res.setHeader("Content-Disposition", name != null ? "attachment; filename=" + name : "attachment");
		}
		if (!"HEAD".equals(req.getMethod())) {
			OutputStream out = res.getOutputStream();
			entity.write(out);
			out.flush();
		}
	}

	private static String absolute(HttpServletRequest req, String location) {
		try {
			return new URL(new URL(req.getRequestURL().toString()), location).toString();
		} catch (MalformedURLException e) {
			return location;
		}
	}

	/** The request body, read from the servlet request when asked for. */
	private static final class ServletEntity extends Representation {

		private final HttpServletRequest req;

		ServletEntity(HttpServletRequest req) {
			super(MediaType.valueOf(req.getContentType()));
			this.req = req;
			String charset = charsetOf(req.getContentType());
			if (charset != null) {
				setCharacterSet(new CharacterSet(charset));
			}
			String length = req.getHeader("Content-Length");
			if (length != null) {
				try {
					setSize(Long.parseLong(length.trim()));
				} catch (NumberFormatException e) {
					// unknown size
				}
			}
		}

		@Override
		public InputStream getStream() throws IOException {
			return req.getInputStream();
		}

		@Override
		public void write(OutputStream outputStream) throws IOException {
			IOUtils.copy(getStream(), outputStream);
		}

		private static String charsetOf(String contentType) {
			if (contentType != null) {
				for (String param : contentType.split(";")) {
					String p = param.trim();
					if (p.regionMatches(true, 0, "charset=", 0, 8)) {
						return p.substring(8).replace("\"", "").trim();
					}
				}
			}
			return null;
		}
	}
}
