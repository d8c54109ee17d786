// Stands in for Restlet 1.1's API (org.restlet.resource.Representation), written from this project's callers.
package org.restlet.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.restlet.data.MediaType;

/** An entity: its content as a stream, and a download name (Content-Disposition: attachment) if downloadable. */
public abstract class Representation extends Variant {

	private boolean downloadable;
	private String downloadName;

	public Representation(MediaType mediaType) {
		super(mediaType);
	}

	public abstract InputStream getStream() throws IOException;

	public abstract void write(OutputStream outputStream) throws IOException;

	/** The content decoded with the character set, UTF-8 if there is none. */
	public String getText() throws IOException {
		InputStream in = getStream();
		if (in == null) {
			return null;
		}
		try {
			return IOUtils.toString(in, getCharacterSet() != null ? getCharacterSet().getName() : "UTF-8");
		} finally {
			in.close();
		}
	}

	public boolean isDownloadable() {
		return downloadable;
	}

	public void setDownloadable(boolean downloadable) {
		this.downloadable = downloadable;
	}

	public String getDownloadName() {
		return downloadName;
	}

	/** Written as given into the Content-Disposition header (one char, one byte). */
	public void setDownloadName(String downloadName) {
		this.downloadName = downloadName;
	}
}
