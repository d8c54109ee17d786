/*
 * Accepts a multipart upload of a backup file and parses it through BackupFileReader into a
 * BackupFile. It then stamps the record with the uploading user from the servlet session and
 * stores it through an item context bound to the "BackupFile" directory. The constructor caches
 * the session and builds that context before acceptRepresentation runs. Failures are mapped to
 * HTTP statuses by the start of the exception message. Reading or removing an item throws instead.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.io.InputStream;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RepresentationContext;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class UploadBackupFile extends ItemResource {

	private HttpSession httpSession;
    
    public UploadBackupFile(Context context, Request request, Response response) {
        super(context, request, response);
        // The session comes from the request attribute "SERVLET_SESSION"; acceptRepresentation
        // later reads the current user's nickname and id from it.
        this.httpSession = (HttpSession)request.getAttributes().get("SERVLET_SESSION");
        
        ItemContext itemContext = ItemContextBuilder
                .createItemContext(ContextDirectory.getDirectory("BackupFile"), new Binding());
        this.setItemContext(itemContext);
    }
    
    @Override
    public void acceptRepresentation(Representation entity) throws ResourceException {
		URIInstance uriInstance = new URIInstance();
		uriInstance.setUri(this.getRequest().getResourceRef().getQuery());		
		
		String userName = (String)this.httpSession.getAttribute("CURRENT_USER_NICKNAME");
		String userNo = (String)this.httpSession.getAttribute("CURRENT_USER_DIGITALID");
		try {
	        RestletFileUpload rfu = new RestletFileUpload();
	        RepresentationContext rc = new RepresentationContext(entity);
	        FileItemIterator iter = rfu.getItemIterator(rc);
	        InputStream input = null;
	        // Only the first non-form part becomes the backup content. Form fields before it are
	        // skipped, and any parts after it are never read.
	        while (iter.hasNext()) {
	            FileItemStream item = iter.next();
	            if (!item.isFormField()) {
	                input = item.openStream();
	                break;
	            }
	        }
	        BackupFileReader bfr = new BackupFileReader();
	        BackupFile bf = bfr.read(input);
	        bf.setCreatorname(userName);
	        bf.setCreatornum(userNo);
	        bf.setUpdatorname(userName);
	        bf.setUpdatornum(userNo);
	        // The uploader is recorded as both creator and updater, and the record is flagged as
	        // downloaded with the value 1.
	        bf.setDownloaded(1);
	        
	        this.getItemContext().create(bf);
	        
	        this.getResponse().setStatus(Status.SUCCESS_OK);
	    }catch(Exception ex) {	        	
	        	// A message starting with "不支持" gives 405 and one starting with "文件不完整" gives 404.
	        	// Any other message, or a null message, falls through to 500.
	        	if (ex.getMessage() != null && ex.getMessage().startsWith("不支持")) {
	        		this.getResponse().setStatus(new Status(405)); // method not allow
	        		return;
	        	}
	        	
	        	if (ex.getMessage() != null && ex.getMessage().startsWith("文件不完整")) {
	        		this.getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	        		return;
	        	}
	        	
	        	this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
			} finally {
			// Runs after both success and every failure branch, including the early returns, so
			// the transaction context is always closed.
			TransactionContext.close();
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
		// Only uploads are handled here, so representing an item always throws.
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	
}
