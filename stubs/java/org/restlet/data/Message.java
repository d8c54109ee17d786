// Stands in for Restlet 1.1's API (org.restlet.data.Message), written from this project's callers.
package org.restlet.data;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;

public abstract class Message {

	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private Representation entity;
	private Form form;

	/** Free attributes; null values are allowed. */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Representation getEntity() {
		return entity;
	}

	public void setEntity(Representation entity) {
		this.entity = entity;
		this.form = null;
	}

	/** A StringRepresentation (UTF-8) of the text. */
	public void setEntity(String value, MediaType mediaType) {
		setEntity(new StringRepresentation(value, mediaType));
	}

	/**
	 * The urlencoded entity as a Form, read once and then cached; an empty Form if there is no entity or it is not
	 * application/x-www-form-urlencoded.
	 */
	public Form getEntityAsForm() {
		if (form == null) {
			form = new Form();
			if (entity != null && entity.getMediaType() != null) {
				String type = entity.getMediaType().toString();
				int semi = type.indexOf(';');
				if ("application/x-www-form-urlencoded".equalsIgnoreCase((semi < 0 ? type : type.substring(0, semi)).trim())) {
					try {
						String charset = entity.getCharacterSet() != null ? entity.getCharacterSet().getName() : "UTF-8";
						form = new Form(entity.getText(), charset);
					} catch (IOException e) {
						// unreadable body: empty form
					}
				}
			}
		}
		return form;
	}
}
