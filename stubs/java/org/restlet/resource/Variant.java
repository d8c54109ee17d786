// Stands in for Restlet 1.1's API (org.restlet.resource.Variant), written from this project's callers.
package org.restlet.resource;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;

/** Media type, character set and size (-1 if unknown). */
public class Variant {

	private MediaType mediaType;
	private CharacterSet characterSet;
	private long size = -1;

	public Variant(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public CharacterSet getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(CharacterSet characterSet) {
		this.characterSet = characterSet;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
