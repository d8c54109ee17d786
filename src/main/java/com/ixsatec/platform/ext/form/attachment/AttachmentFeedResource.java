/*
 * Lists the attachments of one record field as an XML feed. The constructor reads the form, record
 * and field ids from the path and sets an item context from the "Record" directory. represent
 * builds an Attachment stamped with the caller's nick name and digital ID, then returns its feed
 * XML as UTF-8 text/xml.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * 附件feed访问类.
 * 
 */

public class AttachmentFeedResource extends FeedResource {
	
	/**
	 * Path attributes; any missing one stays null.
	 */
	private String spaceId;
	private String formId;
	private String recordId;
	private String fieldName;
	
	public AttachmentFeedResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		
		spaceId = (String) request.getAttributes().get("spaceId");
		formId = (String) request.getAttributes().get("formId");
		recordId = (String) request.getAttributes().get("recordId");
		fieldName = (String) request.getAttributes().get("fieldName");
		
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		
		setItemContext(itemContext);
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		Representation result = null;
		try {
			String userName = super.getNickName();
			String userNo = super.getDigitalID();

			// 取得Item
			Attachment att = new Attachment(formId, recordId, fieldName);
			att.setCreatorname(userName);
			att.setCreatornum(userNo);
			att.setUpdatorname(userName);
			att.setUpdatornum(userNo);

			result = new StringRepresentation(att.getAttachmentFeedXml(),
					MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
		} catch (Exception ex) {
			handleException("查询Item Feed时出现异常", ex);
		}
		// Null when building the feed failed, after handleException has run.
		return result;
	}
}
