// Stands in for Restlet 1.1's API (org.restlet.ext.fileupload.RepresentationContext), written from this project's callers.
package org.restlet.ext.fileupload;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.RequestContext;
import org.restlet.resource.Representation;

/** A request entity seen by commons-fileupload: its full Content-Type (boundary included), length and stream. */
public class RepresentationContext implements RequestContext {

	private final Representation entity;

	public RepresentationContext(Representation entity) {
		this.entity = entity;
	}

	@Override
	public String getCharacterEncoding() {
		return entity.getCharacterSet() != null ? entity.getCharacterSet().getName() : null;
	}

	@Override
	public String getContentType() {
		return entity.getMediaType() != null ? entity.getMediaType().toString() : null;
	}

	@Override
	@Deprecated
	public int getContentLength() {
		long size = entity.getSize();
		return size > Integer.MAX_VALUE ? -1 : (int) size;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return entity.getStream();
	}
}
