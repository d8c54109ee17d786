/*
 * Streams the form's records as a downloadable CSV file. The first feed item supplies the form,
 * whose label names the file and the sheet and whose description and header list configure an
 * ExcelBO. That ExcelBO is then set as the writer of the output representation, with this resource
 * and the feed's total count passed in.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.RecordFeedResource;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;
import com.ixsatec.platform.util.ExcelBO;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class ExportRecordFeedToExcel extends RecordFeedResource {
	public ExportRecordFeedToExcel(Context context, Request request,
			Response response) {
		super(context, request, response);
	}

	public Representation represent(Variant variant) throws ResourceException {
		OutputStreamRepresentation result = null;
		try {

			ItemFeed feed = getFirstItem();

			if (feed == null) {
				throw new RuntimeException("没有可导出的记录");
			}
			Record record = ExcelBO.toRecord(feed.getItems().get(0));

			result = new OutputStreamRepresentation(
					MediaType.valueOf("application/force-download"));
			result.setDownloadable(true);
			// The label's bytes in the platform default charset are reinterpreted as ISO-8859-1,
			// which carries them unchanged into the download name.
			result.setDownloadName(new String(record.getForm().getLabel()
					.getBytes(), "ISO-8859-1")
					+ ".csv");
			ExcelBO excel = new ExcelBO();
			excel.setDesc(record.getForm().getDesc());
			excel.setSheetName(record.getForm().getLabel());
			excel.setHeadContent(record.headerList());
			excel.setResource(this);

			excel.setTotalCount(feed.getTotalCount());
			result.setCharacterSet(CharacterSet.ISO_8859_1);
			result.setWriter(excel);
		} catch (Exception ex) {
			// On failure, handleException gets the message and the result may still be null.
			handleException(ex.getMessage(), ex);
		}
		return result;
	}
}
