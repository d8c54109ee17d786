/*
 * Applies one change or one deletion to every record that the request URI selects, each within a
 * single transaction. On PUT, storeRepresentation reads an XML body, lets the attachment filter
 * rewrite it and collect attachments, and deserializes the result into an Item stamped with the
 * caller as updater. It then passes that Item and the URI instance to bulkUpdate. On DELETE,
 * removeRepresentations passes the URI instance to bulkDelete. Both commit and answer 200 on
 * success, roll back and call handleException on failure, and always close the context.
 */
package com.ixsatec.platform.ext.form.bulk;

import com.ixsatec.platform.ext.form.RecordFeedResource;
import com.ixsatec.platform.model.base.AttachmentFilter;
import com.ixsatec.platform.model.base.Item;

import java.util.HashMap;
import java.util.Map;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;

/**
 * 批量操作表单
 */
public class BulkOperateRecord extends RecordFeedResource
{
	public BulkOperateRecord(Context context, Request request, Response response)
	{
		super(context, request, response);
		// Marked modifiable so Restlet accepts PUT and DELETE on this resource.
		setModifiable(true);
	}
	
	public void storeRepresentation(Representation entity) throws ResourceException {
		try {
			getItemContext().beginTransaction();
			String xml = streamToString(entity.getStream());
			AttachmentFilter af=getItemContext().getAttachmentFilter();
			Map<String,String> attachments=new HashMap<String,String>();
			// The filter may rewrite the XML and fill the attachments map. Without a filter the
			// map stays empty and the XML is deserialized as sent.
			if(af!=null){	xml=af.filter(xml, attachments);	}
			Item item = getItemContext().getSerializer().deserialize(xml);
			item.setAttachments(attachments);
			item.setUpdatorname(getNickName());
			item.setUpdatornum(getDigitalID());
			// The URI instance, not the body, decides which records are updated.
			getItemContext().bulkUpdate(item,getUriInstance());
			getItemContext().commit();
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			getItemContext().rollback();
			handleException("修改Item时出现异常", ex);
		} finally {
			getItemContext().close();
		}
	}
	
	public void removeRepresentations() throws ResourceException {
		try
		{
			getItemContext().beginTransaction();
			// Deletion uses only the URI selection and ignores any request body.
			getItemContext().bulkDelete(getUriInstance());
			getItemContext().commit();
			getResponse().setStatus(Status.SUCCESS_OK);
		}
		catch(Exception ex)
		{
			getItemContext().rollback();
			handleException("删除Item时出现异常", ex);
		}
		finally
		{
			getItemContext().close();
		}
	}
}
