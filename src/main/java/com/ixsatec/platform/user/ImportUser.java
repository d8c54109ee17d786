/*
 * Takes a multipart upload of users, saves its first file part to a temporary file and starts a
 * background ImportUserTask on it, while GET requests poll that task's log for progress. The two
 * paths share only ImportUserTask's static state: its importing flag, which allows one import at a
 * time, and its log, which polling consumes.
 */
package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import groovy.lang.Binding;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RepresentationContext;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class ImportUser extends ItemResource {

	private HttpSession httpSession;

	public ImportUser(Context context, Request request, Response response) {
		super(context, request, response);
		httpSession = (HttpSession) request.getAttributes().get("SERVLET_SESSION");

		// Each request gets an item context for the "User" directory with an empty Groovy binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("User"),
				new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			URIInstance uriInstance = new URIInstance();
			uriInstance.setUri(getRequest().getResourceRef().getQuery());
			// Read from the query string and passed unchanged to the import task.
			boolean asSpaceUser = uriInstance.getBoolean("asSpaceUser");

			InputStream is = null;
			RestletFileUpload rfu = new RestletFileUpload();
			rfu.setHeaderEncoding("UTF-8");
			RepresentationContext rc = new RepresentationContext(entity);
			FileItemIterator iter = rfu.getItemIterator(rc);
			// Form fields are skipped and only the first file part is read; with no file part, is
			// stays null, reading fails in saveFile and the request ends as a 500.
			while (iter.hasNext()) {
				FileItemStream item = iter.next();

				if (!item.isFormField()) {
					is = item.openStream();
					break;
				}
			}

			// A random UUID name keeps concurrent uploads from overwriting each other in the
			// configured temp directory.
			String filePath = SystemConfig.getInstance().getProperty("temp.path") + "/" + UUID.randomUUID().toString();

			saveFile(filePath, is);

			// The refusal message becomes the body of the 500 response built in the catch block.
			if (ImportUserTask.isIMporting())
				throw new RuntimeException("正在导入用户");

			ImportUserTask.setImporting();
			BackgroundExecutor.execute(new ImportUserTask(filePath, asSpaceUser));
		} catch (Exception ex) {
			ex.printStackTrace();

			// Any failure, including a busy importer, is reported as plain UTF-8 text holding the
			// exception message.
			getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
			Representation result = new StringRepresentation(ex.getLocalizedMessage(), MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setEntity(result);

		} finally {
			// Runs on success and failure alike.
			TransactionContext.close();
		}

	}

	protected void saveFile(String savePath, InputStream is) {
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			bis = new BufferedInputStream(is);
			fos = new FileOutputStream(savePath);

			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = bis.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}

			// Closing inside the try lets a failed flush surface as an exception; the finally
			// block then closes both streams again through the helper.
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeInputStream(bis);
			CloseHelper.closeOutputStream(fos);
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
		// Each poll consumes log entries. While importing, one entry is returned, or "MFNULL" if
		// none is waiting. Once finished, all remaining entries are drained and joined, so entries
		// a and b give "a#MF#b", and "MFOVER" means nothing is left.
		String info = ImportUserTask.getLog();

		StringRepresentation r = null;

		if (!ImportUserTask.isIMporting()) {
			// 结束
			if (info == null) {
				r = new StringRepresentation("MFOVER");
			} else {
				StringBuffer infos = new StringBuffer();
				infos.append(info);
				info = null;

				while ((info = ImportUserTask.getLog()) != null) {
					infos.append("#MF#" + info);
				}

				r = new StringRepresentation(infos.toString());
			}
		} else {
			// 进行中
			if (info == null) {
				r = new StringRepresentation("MFNULL");
			} else {
				r = new StringRepresentation(info);
			}
		}

		r.setCharacterSet(CharacterSet.UTF_8);

		return r;
	}

	@Override
	protected void removeItem() {
		// Deleting is not supported and always throws.
		throw new RuntimeException("该方法未实现");
	}
}
