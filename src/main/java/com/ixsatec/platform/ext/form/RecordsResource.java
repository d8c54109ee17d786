/*
 * Reads, updates and deletes a single form record through the "Record" item context. representItem
 * builds the record the same way as the JSON resource but returns XML. storeRepresentation parses
 * the posted XML, takes out attachments, stamps the updater and saves the item.
 * removeRepresentations deletes through an id query and searches the exception's cause chain for
 * constraint violations. Both write paths begin, commit and execute the TransactionContext, roll
 * back on failure and close it in finally.
 */
package com.ixsatec.platform.ext.form;

import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.ixsatec.platform.ext.form.relation.record.ForeignKeyConstraintException;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecord;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordSerializer;
import com.ixsatec.platform.model.base.AttachmentFilter;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import groovy.lang.Binding;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class RecordsResource extends ItemResource {
    private String recordId;
    private String formId;
    private String action;
	
	public RecordsResource(Context context, Request request, Response response) {
		super(context, request, response);
		recordId=(String) request.getAttributes().get("recordId");
		formId=(String) request.getAttributes().get("formId");
		action=(String) request.getAttributes().get("action");
		ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		setItemContext(itemContext);
	}
	
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		try {
			// The transaction, its global flag and the security context are all set up before any
			// item work, so the update and both commits share one transaction.
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();
			TransactionContext.setSecurityContext(getSecurityContext());
			
			String xml = streamToString(entity.getStream());
			AttachmentFilter af = getItemContext().getAttachmentFilter();

			// The attachment filter fills this map when a filter is configured; otherwise the item
			// still receives an empty map, not null.
			Map<String, String> attachments = new HashMap<String, String>();
			if (af != null) {
				// The filter returns the XML without its attachment content and records the
				// attachments in the map.
				xml = af.filter(xml, attachments);
			}
							
			Item item = getItemContext().deserialize(xml);		
			item.setAttachments(attachments);

			// Stamps the updater with the current caller's nickname and digital ID before saving.
			item.setUpdatorname(getNickName());
			item.setUpdatornum(getDigitalID());
			
			getItemContext().update(item);
			
			// The item context is committed first, then the transaction context is committed and
			// executed; the 200 status is set only after all three steps succeed.
			getItemContext().commit();
			
			TransactionContext.commit();
			TransactionContext.execute();
			
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			// On any failure the transaction is rolled back and handleException builds the error
			// response; the finally block closes the context on both paths.
			TransactionContext.rollback();
			handleException("修改Item时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
        // Unlike the write methods, this method catches nothing, so an exception propagates to the
        // caller.
        Representation result=null;
        TransactionContext.setSecurityContext(getSecurityContext());
        
        Form form = Form.load(formId);
        Record record = new Record(form);
        record.setId(recordId);
        record.setAction(action);
        VirtualRecord vr = VirtualRecordOperator.getVirtualRecord(record, false);
        
        
           
           
        result=new StringRepresentation(VirtualRecordSerializer.serialize(vr),MediaType.TEXT_XML);
        result.setCharacterSet(CharacterSet.UTF_8);
           
        return result;
	
	}	
	protected void removeItem() {

	}

	@Override
	public void removeRepresentations() throws ResourceException {
		try {
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();
			
			TransactionContext.setSecurityContext(getSecurityContext());
			
			Form form = Form.load(formId);
			Record record = new Record(form);
			record.setId(recordId);
			
			URIInstance inst = new URIInstance();
			inst.addParam("formId", formId);
			// Deletion is driven by a query: for recordId 42, bq is "id(eq):42", which selects
			// that id within formId.
			inst.addParam("bq", "id(eq):"+recordId);
			VirtualRecordOperator.deleteVirtualRecord(inst);
			TransactionContext.commit();
			TransactionContext.execute();
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (PersistenceException ex) {
			ex.printStackTrace();
			TransactionContext.rollback();
			//异常可能由一系列cause组成，逐层查找约束异常
			Throwable cause = ex.getCause();
			// Walks the cause chain until it reaches null. The first
			// SQLIntegrityConstraintViolationException, or any SQLServerException when
			// databaseType is "MsSql", is wrapped in a ForeignKeyConstraintException, reported,
			// and ends the method.
			while(cause != null) {
				if(cause instanceof SQLIntegrityConstraintViolationException || 
						(cause instanceof SQLServerException && "MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")) )) {
					ForeignKeyConstraintException e = new ForeignKeyConstraintException(cause);					
					handleException("删除Item时出现异常", e);
					return;
				}
				cause = cause.getCause();
			}
				
			// No constraint cause was found anywhere in the chain, so the original exception is
			// reported.
			handleException("删除Item时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

	

}
