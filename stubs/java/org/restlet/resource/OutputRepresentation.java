// Stands in for Restlet 1.1's API (org.restlet.resource.OutputRepresentation), written from this project's callers.
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

/** Content produced by write(OutputStream), which subclasses provide. */
public abstract class OutputRepresentation extends Representation {

	public OutputRepresentation(MediaType mediaType) {
		super(mediaType);
	}

	/** The written content, buffered in memory. */
	@Override
	public InputStream getStream() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		write(buffer);
		return new ByteArrayInputStream(buffer.toByteArray());
	}
}
