// Stands in for Restlet 1.1's API (org.restlet.Component), written from this project's callers.
package org.restlet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.ext.servlet.ServerServlet;

/**
 * A standalone server: start() serves the default host on each HTTP server port, with an embedded Tomcat running
 * ServerServlet at the root.
 */
public class Component extends Restlet {

	private final ServerList servers = new ServerList();
	private final ClientList clients = new ClientList();
	private final Router defaultHost;

	public Component() {
		super(new Context());
		defaultHost = new Router(getContext());
	}

	public ServerList getServers() {
		return servers;
	}

	public ClientList getClients() {
		return clients;
	}

	public Router getDefaultHost() {
		return defaultHost;
	}

	@Override
	public void handle(Request request, Response response) {
		defaultHost.handle(request, response);
	}

	@Override
	public synchronized void start() throws Exception {
		for (int port : servers.ports) {
			File base = Files.createTempDirectory("restlet-component").toFile();
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(base.getAbsolutePath());
			tomcat.setPort(port);
			tomcat.getConnector();
			org.apache.catalina.Context ctx = tomcat.addContext("", base.getAbsolutePath());
			Tomcat.addServlet(ctx, "restlet", new ServerServlet(this));
			ctx.addServletMapping("/*", "restlet");
			tomcat.start();
		}
	}

	/** The server connectors: only HTTP. */
	public static final class ServerList {

		private final List<Integer> ports = new ArrayList<Integer>();

		public void add(Protocol protocol, int port) {
			if (protocol != Protocol.HTTP) {
				throw new IllegalArgumentException("Unsupported server protocol: " + protocol);
			}
			ports.add(port);
		}
	}

	/** The client connectors: nothing to start, Directory reads FILE itself. */
	public static final class ClientList {

		public void add(Protocol protocol) {
		}
	}
}
