// Stands in for Restlet 1.1's API (org.restlet.resource.FileRepresentation), written from this project's callers.
package org.restlet.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.restlet.data.MediaType;

/** A file's content, with its length as the size. */
public class FileRepresentation extends Representation {

	private final File file;

	public FileRepresentation(String path, MediaType mediaType) {
		this(new File(path), mediaType);
	}

	public FileRepresentation(File file, MediaType mediaType) {
		super(mediaType);
		this.file = file;
		setSize(file.length());
	}

	@Override
	public InputStream getStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public void write(OutputStream outputStream) throws IOException {
		FileUtils.copyFile(file, outputStream);
	}
}
