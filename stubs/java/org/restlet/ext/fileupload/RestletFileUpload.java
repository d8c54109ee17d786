// Stands in for Restlet 1.1's API (org.restlet.ext.fileupload.RestletFileUpload), written from this project's callers.
package org.restlet.ext.fileupload;

import org.apache.commons.fileupload.FileUpload;

/** commons-fileupload's FileUpload; callers parse a request entity with getItemIterator(new RepresentationContext(entity)). */
public class RestletFileUpload extends FileUpload {

	public RestletFileUpload() {
	}
}
