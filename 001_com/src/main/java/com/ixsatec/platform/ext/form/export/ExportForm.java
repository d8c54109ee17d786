/*
 * Moves form definitions in and out as .mft files. representItem loads the form named by the
 * route's formId, clears its content lock and serializes it. It then prepends a fixed header, XORs
 * every byte with a constant mask, writes the result under the configured form.upload directory
 * and serves that file as a download named after the form label. acceptRepresentation reads
 * uploaded files and turns each back into form XML through MFTParser. It stores that XML under a
 * new UUID in the same directory and redirects to an import page chosen by typeId, passing the new
 * file id or the parser's error.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormsResource;
import com.ixsatec.platform.ext.form.storage.FileWriter;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.exception.ValidationException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.xpath.XPathAPI;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ExportForm extends FormsResource {
	
	private String formId;
	
	private String typeId;

	private String spaceId;
	
	public ExportForm(Context context, Request request, Response response) {
		super(context, request, response);
		formId = (String) request.getAttributes().get("formId");
		typeId = (String) request.getAttributes().get("typeId");
		spaceId = (String) request.getAttributes().get("spaceId");
		// The context comes from the "Form" directory; representItem loads and serializes through
		// it and closes it in its finally block.
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
	}
	
	/**
	 * Serializes the form, XOR-masks it and offers it as an .mft download.
	 * 
	 * @param variant
	 *            The requested variant.
	 * @return The downloadable representation, or null on failure.
	 */
	protected Representation representItem(Variant variant) {
		try {
			OutputStreamRepresentation result = null;
			Form form = new Form();
			form.setId(formId);
			Form item = (Form) getItemContext().load(form);
			// The lock is cleared on the loaded item before serializing, so the serialized
			// definition carries it unlocked.
			item.setContentLock(false);
			item.synchronizeContent();
			
			String xml = getItemContext().getSerializer().serialize(item);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document d = builder.parse(new InputSource(new StringReader(xml)));

			// The download name comes from the label attribute of the form element inside the
			// serialized entry/content wrapper.
			String path = "/entry/content/form/@label";
			String formLabel = XPathAPI.eval(d, path).str();
			
			result = new OutputStreamRepresentation(
					MediaType.APPLICATION_CAB);
			// The label's default-charset bytes are reread as ISO-8859-1 so the header carries
			// them byte for byte; a label "Orders" gives "Orders.mft".
			result.setDownloadName(new String(formLabel.getBytes(),"ISO-8859-1") + ".mft");
			result.setDownloadable(true);
			
			// The header is added before masking, so it is masked along with the XML.
			xml = "3.6.9.0001VER" + xml;

			String fileId = null;
			byte[] data = xml.getBytes("UTF-8");
			// XOR with a fixed mask is its own inverse, so masking the file again with the same
			// binary constant restores the UTF-8 text.
			for (int i = 0; i < data.length; i++) {
				byte b = data[i];
				data[i] = (byte) (b ^ Integer
						.parseInt("10011010", 2));
			}
			
			// Each export gets a fresh UUID file name under the form.upload directory.
			fileId = SystemConfig
				.getInstance().getProperty("form.upload")
				+ "/" + UUID.randomUUID().toString();

			FileOutputStream fos = new FileOutputStream(fileId);
			fos.write(data);
			fos.close();
			FileWriter fw = new FileWriter();
			fw.setFilePath(fileId);
			// The response writer is pointed at the stored file and set to generate an MD5.
			fw.setGenerateMd5(true);

			result.setWriter(fw);

			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on every path, including when the representation is returned; the content is
			// later read from the file by the writer, not through the context.
			getItemContext().close();
		}

		// Reached only after a caught exception, so the client gets no entity.
		return null;
	}
	
	public void acceptRepresentation(Representation entity) throws ResourceException {
		
		try {
			RestletFileUpload rfu = new RestletFileUpload(new DiskFileItemFactory());
			// Plain form fields are skipped, and each file part is handled in order.
			List<FileItem> list = rfu.parseRepresentation(entity);
			
			for (FileItem item : list) {
				if (item.isFormField()) {
					continue;
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] data = new byte[8192];
				int len = -1;
				InputStream is = item.getInputStream();
				// Buffers the whole upload in memory in 8 KB chunks, because MFTParser takes a
				// byte array.
				while ((len = is.read(data, 0, 8192)) > -1) {
					baos.write(data, 0, len);
				}
				baos.close();
				
				String formXml = null;
				try {
					formXml = MFTParser.parseMFT(baos.toByteArray());
				} catch (ValidationException ve) {
					this.redirect(null, ve.getMessage());
					return;
				}
				
				String formId = UUID.randomUUID().toString();
				String fileName = SystemConfig.getInstance().getProperty("form.upload") + "/" + formId;
				FileOutputStream fos = new FileOutputStream(fileName);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
				osw.write(formXml);
				osw.close();
				fos.close();
				// Redirect is called once for each stored file.
				this.redirect(formId, null);
			}
			
		} catch (Exception ex) {
			// Other failures, including a redirect error rethrown as RuntimeException, go to
			// handleException.
			handleException("创建Item时出现异常", ex);
		}
	}

	/**
	 * typeId "form" and "field" pick different import pages, and any other typeId sets no
	 * redirect. The message is URL-encoded as UTF-8, with null sent as an empty msg. formId is
	 * appended as is, so a failed parse yields fileId=null.
	 */
	protected void redirect(String formId, String errors) {
		try {
			if (typeId.equals("form")) {
				getResponse()
						.redirectSeeOther(
								"/magicflu/html/form/importform.jsp?fileId="
										+ formId + "&spaceId=" + spaceId + "&msg=" + URLEncoder.encode(errors == null ? "" : errors,"UTF-8"));
			} else if (typeId.equals("field")) {
				getResponse()
				.redirectSeeOther(
						"/magicflu/html/form/importformfield.jsp?fileId="
								+ formId + "&spaceId=" + spaceId + "&msg=" + URLEncoder.encode(errors == null ? "" : errors,"UTF-8"));
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Delete and store requests are accepted but change nothing.
	 */
	public void removeRepresentations() throws ResourceException {
	}

	public void storeRepresentation(Representation entity)
			throws ResourceException {
	}
}
