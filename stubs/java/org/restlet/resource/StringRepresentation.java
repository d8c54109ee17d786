// Stands in for Restlet 1.1's API (org.restlet.resource.StringRepresentation), written from this project's callers.
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;

/** Text, UTF-8 unless setCharacterSet says otherwise; encoded with the character set current when written. */
public class StringRepresentation extends Representation {

	private final String text;

	public StringRepresentation(CharSequence text) {
		this(text, MediaType.TEXT_PLAIN);
	}

	public StringRepresentation(CharSequence text, MediaType mediaType) {
		super(mediaType);
		this.text = text == null ? null : text.toString();
		setCharacterSet(CharacterSet.UTF_8);
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public InputStream getStream() throws IOException {
		return text == null ? null : new ByteArrayInputStream(bytes());
	}

	@Override
	public void write(OutputStream outputStream) throws IOException {
		if (text != null) {
			outputStream.write(bytes());
		}
	}

	private byte[] bytes() throws IOException {
		return text.getBytes(getCharacterSet() != null ? getCharacterSet().getName() : "UTF-8");
	}
}
