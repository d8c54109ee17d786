/*
 * Serves REST resources over HTTP on port 8182 through one Restlet component whose application
 * routes every request through a single router. The instance is created on the first getInstance
 * call and reused after that. main attaches form and record resource classes and a static HTML
 * directory to the router, then starts the component. installModule compiles a Groovy source file
 * at runtime and calls its register method.
 */
package com.ixsatec.platform.test;

import com.ixsatec.platform.ext.form.FormFeedResource;
import com.ixsatec.platform.ext.form.FormsResource;
import com.ixsatec.platform.ext.form.RecordFeedResource;
import com.ixsatec.platform.ext.form.RecordsResource;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.io.File;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Directory;
import org.restlet.Router;
import org.restlet.data.Protocol;

public class Platform {
	
	/**
	 * Set on the first getInstance call and returned by every later call.
	 */
	private static Platform platform = null;
	
	private Component component = new Component();
	private Application application = null;
	private Router router = null;
	
	/**
	 * Order matters: the application and router are each built on the context of the object above
	 * them, and the application is attached to the default host, so requests on the port reach the
	 * router.
	 */
	private Platform() {
		component.getServers().add(Protocol.HTTP, 8182);
		component.getClients().add(Protocol.FILE);
		application = new Application(component.getContext());
		router = new Router(application.getContext());
		application.setRoot(router);
		component.getDefaultHost().attach(application);
	}
	
	public static Platform getInstance() {
		if (null == platform) {
			platform = new Platform();
		}
		return platform;
	}
	
	public void start() {
		try {
			// Start failures, such as a port already in use, are printed and not rethrown, so the
			// caller returns normally.
			component.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public Application getApplication() {
		return this.application;
	}
	
	public Router getRouter() {
		return this.router;
	}
	
	public void installModule() {
		try {
			ClassLoader parent = this.getClass().getClassLoader();
			// The application's class loader is the parent, so the compiled script can resolve
			// platform classes.
			GroovyClassLoader loader = new GroovyClassLoader(parent);
			Class groovyClass = loader.parseClass(new File("D:/work/workcopies/issuetracking/\ufffd\ufffd\ufffd\ufffd/platform/src/com/ixsatec/platform/rest/FormsResource.groovy"));

			// let's call some method on an instance
			GroovyObject groovyObject = (GroovyObject) groovyClass.newInstance();
			Object[] args = {};
			// Dynamic call with no arguments; its effect depends entirely on the script's register
			// method.
			groovyObject.invokeMethod("register", args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {						
			getInstance().getRouter().attach("/forms/feed", FormFeedResource.class);
			// The plain path and the query-bearing template map to the same feed resource.
			getInstance().getRouter().attach("/forms/feed?{query}", FormFeedResource.class);
			getInstance().getRouter().attach("/forms/{formId}", FormsResource.class);
			getInstance().getRouter().attach("/forms/{formId}/records", RecordsResource.class);
			getInstance().getRouter().attach("/forms/{formId}/records/feed", RecordFeedResource.class);
			// RecordsResource serves both the record collection and a single record, told apart by
			// the recordId variable.
			getInstance().getRouter().attach("/forms/{formId}/records/{recordId}", RecordsResource.class);
			getInstance().getRouter().attach("/forms/{formId}/records/feed?{query}", RecordFeedResource.class);
			Directory directory = new Directory(getInstance().getApplication().getContext(), "file:///D:/work/workcopies/issuetracking/Coding/platform/html");
			// Files under the local html folder are served below the /html path.
			getInstance().getRouter().attach("/html", directory);
			getInstance().start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
