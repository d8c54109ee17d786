// Stands in for Restlet 1.1's API (org.restlet.Directory), written from this project's callers.
package org.restlet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.FileRepresentation;

/** Serves (GET/HEAD) the files under a "file:///..." root; the remaining part of the request names the file. */
public class Directory extends Restlet {

	private final File root;

	public Directory(Context context, String rootUri) {
		super(context);
		this.root = new File(URI.create(rootUri.replace(" ", "%20")));
	}

	@Override
	public void handle(Request request, Response response) {
		String method = request.getMethod().getName();
		if (!"GET".equals(method) && !"HEAD".equals(method)) {
			response.setStatus(new Status(405));
			return;
		}
		String path = request.getResourceRef().getRemainingPart();
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		try {
			File rootDir = root.getCanonicalFile();
			File file = new File(rootDir, URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")).getCanonicalFile();
			if (!file.isFile() || !file.getPath().startsWith(rootDir.getPath() + File.separator)) {
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				return;
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			response.setEntity(new FileRepresentation(file,
					type != null ? MediaType.valueOf(type) : MediaType.APPLICATION_OCTET_STREAM));
			response.setStatus(Status.SUCCESS_OK);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		} catch (IOException e) {
			response.setStatus(Status.SERVER_ERROR_INTERNAL);
		}
	}
}
