/*
 * Serves the user account list as a CSV download. The constructor binds the resource to the "User"
 * item directory. representItem has ExportUserToCSV write the file, then wraps that file in a
 * forced-download representation whose writer streams it and deletes it once sent. POST is
 * accepted and does nothing, and delete always throws.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.ext.form.storage.FileWriter;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import javax.servlet.http.HttpSession;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class ExportUser extends ItemResource {

	private HttpSession httpSession;

	public ExportUser(Context context, Request request, Response response) {
		super(context, request, response);
		httpSession = (HttpSession) request.getAttributes().get("SERVLET_SESSION");

		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("User"),
				new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {

	}

	@Override
	protected Representation representItem(Variant variant) {
		OutputStreamRepresentation result = null;

		try {
			result = new OutputStreamRepresentation(MediaType.valueOf("application/force-download"));
			result.setDownloadable(true);
			// Encodes the title with the platform default charset, then reads those bytes back as
			// ISO-8859-1, so each byte becomes one char in the download-name header.
			result.setDownloadName(new String("登录账号列表".getBytes(), "ISO-8859-1") + ".csv");
			result.setCharacterSet(CharacterSet.ISO_8859_1);

			FileWriter writer = new FileWriter();
			String filePath = ExportUserToCSV.export();

			writer.setFilePath(filePath);
			// Deleting after download means no exported file is left on disk, so each request
			// produces its own fresh file.
			writer.setDeleteAfterDownload(true);

			result.setWriter(writer);
			return result;

		} catch (Exception ex) {
			// On failure the method falls through and returns whatever was built so far, which is
			// null if the representation itself could not be created.
			ex.printStackTrace();
		}

		return result;
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");

	}
}
