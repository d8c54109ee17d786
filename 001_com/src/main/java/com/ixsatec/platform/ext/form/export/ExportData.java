/*
 * Starts a background export of a form's records. It reads the export options from the request
 * URI, builds a DataExporter for the chosen type, fills a StorageArea with creator data and a
 * description, hands both to ExportExcecutor and redirects the browser to a progress page keyed by
 * the task id. Type "0" exports every non-comment field and may turn on the form's content lock.
 * Other types produce CSV, zipped for type "2", and refuse locked forms. Any failure sends the
 * user back to the referring page with the error message attached.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.export.DataExporter;
import com.ixsatec.platform.ext.exchange.export.ExportExcecutor;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.RecordFeedResource;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.util.URLUTF8Encoder;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class ExportData extends RecordFeedResource {

	/**
	 * Taken from the route attribute; it tags the storage area and is passed to the progress page.
	 */
	private String spaceId;

	public ExportData(Context context, Request request, Response response) {
		super(context, request, response);
		spaceId = (String) request.getAttributes().get("spaceId");
	}

	public Representation represent(Variant variant) throws ResourceException {
		// Read before the try so the catch block can still send the user back to the page that
		// issued the request.
		String rurl = getRequest().getReferrerRef().getPath();
		String exportType = getUriInstance().getString("exportType");
		String storageDesc = getUriInstance().getString("storageDesc");
		String allColumns = getUriInstance().getString("allColumns");
		String exportNumber = getUriInstance().getString("exportNumber");
		String exportAsAnonymous = getUriInstance().getString("exportAsAnonymous");
		String exportAttachment = getUriInstance().getString("includeAttachment");
		String lockContent = getUriInstance().getString("lockContent");
		
		try {

			String sql = getItemContext().getFinder().getQuerySql(
					getUriInstance());
			// Keeps the text starting six characters after the first "where", which skips the five
			// letters and one following space, so the exporter applies the same filter as the
			// feed.
			String where = sql.substring(sql.indexOf("where") + 6);
			// Only the first record is used, to reach the form definition; an empty feed ends in
			// an ItemException, which the catch turns into an error redirect.
			ItemFeed feed = getFirstItem();
			if (feed == null) {
				throw new ItemException("没有可导出的记录");
			}
			Record record = (Record) feed.getItems().get(0);

			DataExporter de = DataExporter
					.createExporter(Integer.parseInt(exportType));
			de.setWhereSql(where);

			StorageArea sa = new StorageArea();
			sa.setCreatorname(getNickName());
			sa.setCreatornum(getDigitalID());
			sa.setUpdatorname(getNickName());
			sa.setUpdatornum(getDigitalID());
			sa.setDesc(storageDesc);
			sa.setSpaceId(spaceId);

			Form form = record.getForm();
			// A description still starting with the input placeholder is replaced by the form
			// label, an underscore and the current time in the pattern below.
			if (sa.getDesc().startsWith("请输入描述")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
				sa.setDesc(form.getLabel() + "_" + sdf.format(new Date()));
			}

			// Type "0" selects all non-comment fields whatever allColumns says, and exportNumber
			// is not applied on this branch.
			if ("0".equals(exportType)) {
				for (String fieldName : record.getForm().getFieldNames()) {
					if ("comment".equals(record.getForm().fieldType(fieldName))) {
						continue;
					}
					de.getSelectedFieldNames().add(fieldName);
				}
				
				if ("1".equals(exportAsAnonymous)) {
					de.setExportAsAnonymous(true);
				}
				
				// A missing or non-numeric includeAttachment makes parseInt throw, and the request
				// ends in the error redirect.
				de.setExportAttachment(Integer.parseInt(exportAttachment));

				sa.setCsv(false);
				sa.setZip(false);
				
				// The lock can only be switched on here: an already locked form is left alone, and
				// a failure while setting or synchronizing the lock does not stop the export.
				try {
					if (!form.isContentLock()) {
						form.setContentLock(Boolean.valueOf(lockContent));
						form.synchronizeContent();
					}
				} catch (Exception ex) {
				}
				
			} else {
				
				// Every non-zero type is a CSV export, and it is refused while the form content is
				// locked.
				if (form.isContentLock()) {
					throw new RuntimeException("表单内容受保护，不能导出CSV");
				}
				
				// allColumns "0" keeps only fields whose inlist attribute is exactly "true"; any
				// other value keeps every non-comment field.
				if ("0".equals(allColumns)) {
					for (String fieldName : record.getForm().getFieldNames()) {
						if ("comment".equals(record.getForm().fieldType(fieldName))) {
							continue;
						}
						if (!"true".equals(record.getForm().fieldAttr(fieldName, "inlist"))) {
							continue;
						}
						de.getSelectedFieldNames().add(fieldName);
					}
				} else {
					for (String fieldName : record.getForm().getFieldNames()) {
						if ("comment".equals(record.getForm().fieldType(fieldName))) {
							continue;
						}
						de.getSelectedFieldNames().add(fieldName);
					}
				}
				
				if ("1".equals(exportNumber)) {
					de.setExportNumber(true);	
				}
				
				// CSV exports always use attachment mode 2, whatever includeAttachment holds.
				de.setExportAttachment(2);
				
				sa.setCsv(true);
				// Type "2" yields a zipped CSV, and any other non-zero type an unzipped one.
				sa.setZip("2".equals(exportType));
			}

			de.setNewFormlabel(getUriInstance().getString("newFormLabel"));
			
			de.setStorageArea(sa);
			de.setForm(form);

			// The task runs under the exporter's own task id, the same id put into the progress
			// URL so the page can follow it.
			ExportExcecutor.execute(de, de.getTaskId());

			getResponse().redirectSeeOther(
					"/magicflu/html/import/exportprogress.jsp?spaceId="
							+ spaceId + "&taskId=" + de.getTaskId());
		} catch (Exception ex) {
			ex.printStackTrace();
			
			
			// Appends the form id and the UTF-8 URL-encoded exception message to the referring
			// path.
			getResponse().redirectSeeOther(rurl + "?formId=" + getUriInstance().getString("formId") + "&error=" + URLUTF8Encoder.encode(ex.getMessage()));
			return null;
		}

		// No entity is returned; the redirect set above is the whole response.
		return null;
	}
}
