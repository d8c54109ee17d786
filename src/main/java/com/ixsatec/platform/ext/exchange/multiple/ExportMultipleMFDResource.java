/*
 * Starts an export of forms from one space into an MFD package and sends the client to a progress
 * page. A GET exports the whole space with fixed settings, while a POST reads its choices from
 * submitted form fields. Both paths require the caller to be an admin of the space, then fill a
 * DataExporter and a StorageArea that records the caller as creator and updater. They start the
 * task through ExportExcecutor, poll until the task id is registered, and redirect with that id.
 */
package com.ixsatec.platform.ext.exchange.multiple;

import com.ixsatec.platform.ext.exchange.export.DataExporter;
import com.ixsatec.platform.ext.exchange.export.ExportExcecutor;
import com.ixsatec.platform.ext.exchange.mfdsig.MFDSig;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.log.OPLogger;
import com.ixsatec.platform.util.URLUTF8Encoder;
import com.ixsatec.platform.workspace.Workspace;
import com.ixsatec.platform.workspace.WorkspacePersister;

import groovy.lang.Binding;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * 多表单导出为Mfd文件
 */
public class ExportMultipleMFDResource extends ItemResource{
	/**
	 * Read from the request attributes in the constructor and used for the admin checks, the form
	 * count, the storage area, the redirect URL and the operation log.
	 */
	private String spaceId;
	/**
	 * Set only by acceptRepresentation, either from a loaded MFDSig record or from the formlabel
	 * and formdesc fields.
	 */
	private String title;
	private String desc;
	public ExportMultipleMFDResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		spaceId = (String) request.getAttributes().get("spaceId");
		// Built over the "Form" directory with an empty Groovy Binding; representItem uses it to
		// count the forms in the space.
		ItemContext itemContext = ItemContextBuilder
				.createItemContext(ContextDirectory.getDirectory("Form"),
						new Binding());
		super.setItemContext(itemContext);
	}

	@Override
	protected void removeItem() {
		// Delete requests are not supported and always end in a RuntimeException.
		throw new RuntimeException("Not Implemented");
	}

	/**
	 * 以固定配置批量导出整个空间
	 */
	@Override
	protected Representation representItem(Variant variant) {
		// This check sits outside the try, so a refusal propagates instead of becoming the
		// plain-text error, and no log entry is written.
		if(!this.getSecurityContext().isAdmin(spaceId)){
			throw new RuntimeException("只有该空间的管理员才能导出该空间");
		}
		
		try {
			URIInstance inst = new URIInstance();
			inst.addParam("spaceId", spaceId);
			// A query carrying only spaceId counts the space's forms; zero is thrown and caught
			// below, giving the text "出现错误: 没有可导出的表单".
			if (super.getItemContext().find(inst).getTotalCount() == 0) {
				throw new RuntimeException("没有可导出的表单");
			}

			
			DataExporter de = DataExporter
					.createExporter(4);
			StorageArea sa = new StorageArea();
			sa.setCreatorname(getNickName());
			sa.setCreatornum(getDigitalID());
			sa.setUpdatorname(getNickName());
			sa.setUpdatornum(getDigitalID());

			Workspace workspace = new Workspace();
			workspace.setId(spaceId);
			// The loaded workspace replaces the id-only stub, and its label becomes the export
			// title and the start of the storage description.
			workspace = (Workspace) new WorkspacePersister().load(workspace);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			// The timestamp pattern makes descriptions of repeated exports differ down to the
			// second.
			sa.setDesc(workspace.getLabel() + "_" + sdf.format(new Date()));
			sa.setSpaceId(spaceId);
			sa.setCsv(false);
			sa.setZip(false);
			sa.setMultiple(true);
			de.setStorageArea(sa);
			// A GET export always includes privileges and space users and has an empty
			// description.
			de.setExportPriviledge(true);
			de.setExportSpaceUser(true);
			de.setTitle(workspace.getLabel());
			de.setDesc("");
			// The exporter's own task id is passed in, and the loop below polls getTask with that
			// same id.
			ExportExcecutor.execute(de, de.getTaskId(), null,
					getSecurityContext());
			int counter = 0;

			// 等待导出任务登记，最多约30秒
			while (true) {
				if (ExportExcecutor.getTask(de.getTaskId()) != null) {
					break;
				}
				try {
					Thread.sleep(100L);
					// The counter is checked after each 100 ms sleep and stops the loop once it
					// passes 300, which is after 302 sleeps or about 30.2 s. The redirect follows
					// whether or not the task appeared.
					if (counter++ > 300) {
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			getResponse().redirectSeeOther(
					"/magicflu/html/import/exportprogress.jsp?spaceId="
							+ spaceId + "&taskId=" + de.getTaskId());
			// Null is returned because the response has already been set to a 303 redirect.
			return null;

		} catch (Exception ex) {
			Representation r = new StringRepresentation("出现错误: "
					+ ex.getMessage(), MediaType.TEXT_PLAIN);
			r.setCharacterSet(CharacterSet.UTF_8);
			return r;
		}finally{
			// Runs on both the success and the error path, logging the client address.
			OPLogger.log(this.getRequest().getClientInfo().getAddress(), spaceId, null, "EXPORT", "导出空间为MFD", null);
		}
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		if(!this.getSecurityContext().isAdmin(spaceId)){
			throw new RuntimeException("只有该空间的管理员才能导出多个表单");
		}
		// The caller's security context is bound for this request and released by
		// TransactionContext.close in the finally block.
		TransactionContext.setSecurityContext(getSecurityContext());
		Reference r = getRequest().getReferrerRef();
		// Failures redirect back to the referrer path, or to the all-forms page when there is no
		// referrer.
		String rurl = r == null ? "/magicflu/html/form/mfd/allforms.jsp" : r
				.getPath();
		try {
			// Each field is read from the parsed form entity; a missing field is null, which every
			// "1".equals test treats as off.
			String formIds = getRequest().getEntityAsForm().getFirstValue(
					"formIds");
			String exportAsAnonymous = getRequest().getEntityAsForm()
					.getFirstValue("exportAsAnonymous");
			String exportAttachment = getRequest().getEntityAsForm()
					.getFirstValue("includeAttachment");
			String exportPriviledge = getRequest().getEntityAsForm()
					.getFirstValue("exportPriviledge");
			String exportSpaceUser = getRequest().getEntityAsForm()
					.getFirstValue("exportSpaceUser");
			String exportSpace = getRequest().getEntityAsForm().getFirstValue(
					"exportSpace");
			
			String protectMFD = getRequest().getEntityAsForm().getFirstValue(
			"protectMFD");
			
			String productId = getRequest().getEntityAsForm().getFirstValue(
			"productId");
			
			String productInstanceId = getRequest().getEntityAsForm().getFirstValue(
			"productInstanceId");
			
			String validDays = getRequest().getEntityAsForm().getFirstValue(
			"validDays");

			// A non-blank productInstanceId takes title and desc from the MFDSig record and forces
			// protectMFD to "1", which also turns on space-user export.
			if (productInstanceId != null && productInstanceId.trim().length() > 0) {
				MFDSig ms = new MFDSig();
				ms.setId(productInstanceId);
				ms = (MFDSig) ms.getContext().load(ms);
				title = ms.getProductLabel();
				desc = ms.getProductDesc();
				protectMFD = "1";
			} else {
				title = getRequest().getEntityAsForm()
						.getFirstValue("formlabel");
				desc = getRequest().getEntityAsForm().getFirstValue("formdesc");
			}

			// Only an exportSpace value of exactly "true" selects exporter type 4, as GET does;
			// anything else selects type 3.
			DataExporter de = DataExporter.createExporter("true"
					.equals(exportSpace) ? 4
					: 3);
			de.setFormIds(formIds);
			if ("1".equals(exportAsAnonymous)) {
				de.setExportAsAnonymous(true);
			}
			if ("1".equals(exportPriviledge)) {
				de.setExportPriviledge(true);
			}
			if ("1".equals(exportSpaceUser) || "1".equals(protectMFD)) {
				de.setExportSpaceUser(true);
			}

			try {
				// A missing or non-numeric includeAttachment, such as null or "yes", falls back to
				// 0.
				de.setExportAttachment(Integer.parseInt(exportAttachment));
			} catch (Exception ex) {
				de.setExportAttachment(0);
			}
			de.setProtectMFD("1".equals(protectMFD));
			de.setProductInstanceId(productInstanceId);
			de.setProductId(productId);
			de.setValidDays(validDays);

			String appId = getRequest().getEntityAsForm().getFirstValue("appId");
			de.setAppId(appId);

			StorageArea sa = new StorageArea();
			sa.setCreatorname(getNickName());
			sa.setCreatornum(getDigitalID());
			sa.setUpdatorname(getNickName());
			sa.setUpdatornum(getDigitalID());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			sa.setDesc(title + "_" + sdf.format(new Date()));
			sa.setSpaceId(spaceId);
			sa.setCsv(false);
			sa.setZip(false);
			sa.setMultiple(true);
			de.setStorageArea(sa);
			de.setTitle(title);
			de.setDesc(desc);
			ExportExcecutor.execute(de, de.getTaskId(), null,
					getSecurityContext());
			int counter = 0;

			// 等待导出任务登记，最多约30秒
			while (true) {
				if (ExportExcecutor.getTask(de.getTaskId()) != null) {
					break;
				}
				try {
					Thread.sleep(100L);
					if (counter++ > 300) {
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			getResponse().redirectSeeOther(
					"/magicflu/html/import/exportprogress.jsp?spaceId="
							+ spaceId + "&taskId=" + de.getTaskId());
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception from the try returns the user to rurl, with the message URL-encoded as
			// the error parameter.
			getResponse().redirectSeeOther(
					rurl + "?error="
							+ URLUTF8Encoder.encode(ex.getMessage()));
			return;
		} finally {
			TransactionContext.close();
			OPLogger.log(this.getRequest().getClientInfo().getAddress(), spaceId, null, "EXPORT", "导出多个表单为MFD", null);
		}
	}
}
