/*
 * Handles bulk update and bulk delete of a form's records over REST, each inside a global
 * transaction. storeRepresentation reads an XML body and, when the item context has an attachment
 * filter, strips attachments out of it. It then deserializes the body into an Item stamped with
 * the caller's nickname and digital ID, and passes it with the request URI instance to bulkUpdate.
 * removeRepresentations passes the URI instance to VirtualRecordOperator for deletion. Both paths
 * roll back on failure, then drop the request's selector, close the transaction and log the
 * operation against the form's space.
 */
package com.ixsatec.platform.ext.form.bulk;

import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.RecordFeedResource;
import com.ixsatec.platform.ext.form.relation.record.ForeignKeyConstraintException;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.model.base.AttachmentFilter;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.SelectorManager;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.log.OPLogger;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;

public class BulkOperateRecord extends RecordFeedResource {
	
	/**
	 * Form id from the route attribute "formId"; used only to look up the space id when logging
	 * after each operation.
	 */
	private String formId;
	public BulkOperateRecord(Context context, Request request, Response response) {
		super(context, request, response);
		formId = (String) request.getAttributes().get("formId");
		// Marks the resource modifiable so Restlet lets PUT and DELETE reach storeRepresentation
		// and removeRepresentations.
		setModifiable(true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void storeRepresentation(Representation entity) throws ResourceException {
		try {
			// The transaction must be begun before the global flag and security context are set on
			// it.
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();
			TransactionContext.setSecurityContext(getSecurityContext());
			String xml = streamToString(entity.getStream());
			AttachmentFilter af = getItemContext().getAttachmentFilter();
			Map<String, String> attachments = new HashMap<String, String>();
			if(af != null) {
				// The filter returns the rewritten XML and fills the attachments map as it goes.
				xml = af.filter(xml, attachments);
			}
			Item item = (Item) getItemContext().deserialize(xml);
			// Attachments are set even when no filter exists, in which case the map stays empty.
			item.setAttachments(attachments);
			item.setUpdatorname(this.getNickName());// 设置更新人信息
			item.setUpdatornum(this.getDigitalID());
			getItemContext().bulkUpdate(item, getUriInstance());
			// The item context is committed before the transaction context is committed and then
			// executed.
			getItemContext().commit();
			TransactionContext.commit();
			TransactionContext.execute();
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch(Exception ex) {
			System.out.println("BulkUpdate Exception");
			ex.printStackTrace(System.err);
			// Any failure, including deserialization or bulkUpdate errors, rolls back before the
			// error is reported.
			TransactionContext.rollback();
			handleException("修改Item时出现异常", ex);
		} finally {
			// Cleanup has its own try so a failure in dropping the selector or logging is only
			// printed and does not replace the response already set.
			try {
				SelectorManager.dropSelector(getUriInstance().getString("selector"));
				TransactionContext.close();
				OPLogger.log(
						getRequest().getClientInfo().getAddress(),
						Form.load(formId).getSpaceId(),
						formId, 
						"BULKUPDATE", 
						getUriInstance().getParams().toString(),
						null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}	

	@Override
	public void removeRepresentations() throws ResourceException {
		try {
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();
			TransactionContext.setSecurityContext(getSecurityContext());
			VirtualRecordOperator.deleteVirtualRecord(getUriInstance());
			TransactionContext.commit();
			TransactionContext.execute();
			getResponse().setStatus(Status.SUCCESS_OK);			
		} catch (PersistenceException ex) {
			TransactionContext.rollback();
			Throwable cause = ex.getCause();
			// Walks the cause chain and stops at the first constraint-related cause; because &&
			// binds tighter than ||, a SQLServerException counts only when databaseType is
			// "MsSql".
			while (cause != null) {
			    if(cause instanceof SQLIntegrityConstraintViolationException
			    		|| cause instanceof SQLServerException 
			    			&& "MsSql".equals(SystemConfig.getInstance().getProperty("databaseType"))){
			    	// Wrapping the cause reports the failure as a foreign key violation rather
			    	// than a generic persistence error.
			    	ForeignKeyConstraintException e = new ForeignKeyConstraintException(cause);
			    	handleException("删除Item时出现异常", e);
			    	return;
			    } else {
			        cause = cause.getCause();
			    }
			}
			// Reached only when no cause in the chain matched, so the original exception is
			// reported.
			handleException("删除Item时出现异常", ex);
		} finally {
			TransactionContext.close();
			SelectorManager.dropSelector(getUriInstance().getString("selector"));
			OPLogger.log(
					getRequest().getClientInfo().getAddress(),
					Form.load(formId).getSpaceId(),
					formId, 
					"BULKDELETE", 
					getUriInstance().getParams().toString(),
					null);
		}
	}
}
