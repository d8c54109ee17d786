/*
 * Accepts a multipart upload, stores the first file part as a storage area through DataFileSaver,
 * then configures a DataImporter for an existing form and hands it to ImportExcecutor. Options
 * come from the request query string, user identity from the inherited getNickName and
 * getDigitalID, and spaceId from the route attributes read in the constructor. After starting the
 * task it polls briefly until the executor registers it, then answers with the task handle as the
 * status code, or with a redirect. Every exit, including failures, closes the TransactionContext
 * and writes an IMPORT operation log entry.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.importe.ImportExcecutor;
import com.ixsatec.platform.ext.exchange.upload.DataFileSaver;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.log.OPLogger;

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

/**
 * <p> 数据导入 </p>
 * <li> Post：上传文件进行导入，返回状态 </li>
 * 
 */
public class ImportData extends ItemResource {
	
	/**
	 * 空间id
	 */
	private String spaceId;
		
	/**
	 * session
	 */
	private HttpSession httpSession;

	public ImportData(Context context, Request request, Response response) {
		super(context, request, response);

		// Both attributes are read once here; spaceId is null if the route supplies no such
		// attribute, and that null then goes to the storage area and the log.
		this.spaceId = (String) request.getAttributes().get("spaceId");
		this.httpSession = (HttpSession) request.getAttributes().get("SERVLET_SESSION");

		// 构造ItemContext
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		
		URIInstance uriInstance = new URIInstance();		
		uriInstance.setUri(this.getRequest().getResourceRef().getQuery());
		
		uriInstance.getString("createForm");
		String areaDesc = uriInstance.getString("areaDesc");		
		String fileType = uriInstance.getString("fileType");
		String formId = uriInstance.getString("formId");
		String userName = super.getNickName();	//用户姓名
		String userNo = super.getDigitalID();	//用户ID
		// Boolean.parseBoolean yields true only for a case-insensitive "true", so a missing
		// formUpload means no redirect.
		boolean formUpload = Boolean.parseBoolean(uriInstance.getString("formUpload"));
		
		try {
			
			//接受上传文件
			String uploadFileName=null;
			InputStream is = null;			
			RestletFileUpload rfu = new RestletFileUpload();
			rfu.setHeaderEncoding("UTF-8");
			RepresentationContext rc = new RepresentationContext(entity);
			
			FileItemIterator iter = rfu.getItemIterator(rc);	
			// Only the first non-form-field part is taken: form fields before it are skipped and
			// later parts are never read. If no file part exists, is and uploadFileName stay null
			// when they reach the saver.
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				if (!item.isFormField()) {
					is= item.openStream();
					uploadFileName=item.getName();
					break;
                } 
			}
			
			//判断是不是CSV
			boolean isCsv = false;
			boolean isZip = false;
			isCsv = "1".equals(fileType);
			isZip = "2".equals(fileType);
			
			// A zip upload ("2") is also treated as CSV, so it too requires startLine and is saved
			// with both flags set.
			if(isZip){isCsv = true;}
			
			//HEADER的行数,我们可以跳过
			int startLine = 0;
			if(isCsv){
				String startLineStr= uriInstance.getString("startLine");
				// For CSV and zip uploads startLine must be present and numeric; otherwise
				// parseInt throws and the generic handler below answers 500.
				startLine=Integer.parseInt(startLineStr);
			}
			
			//存入StorageArea.
			StorageArea sa = new StorageArea();
			sa.setSpaceId(spaceId);
			sa.setCreatorname(userName);
			sa.setCreatornum(userNo);
			sa.setUpdatorname(userName);
			sa.setUpdatornum(userNo);
			sa.setDesc(areaDesc);
			sa.setExpOrImp(1);
			
			// The description falls back to the uploaded file name when none was sent or it still
			// begins with the placeholder prompt; for example, a file "a.csv" with no areaDesc
			// gets the description "a.csv".
			if(sa.getDesc()==null || sa.getDesc().startsWith("请输入描述")){
				if(uploadFileName!=null)sa.setDesc(uploadFileName);
			}
			
			// The area returned by the saver replaces sa and is the one the importer receives
			// below.
			sa=DataFileSaver.save(is, sa, isCsv, isZip, startLine, null);
			
			// The uploaded data has already been saved by this point, so a blank formId still
			// leaves a stored area while the request ends with 500.
			if (formId == null||formId.trim().equals("")) {
				throw new RuntimeException("此版本不能直接导入MFD");
			}

			// 生成Task.
			DataImporter di = DataImporter.createImporter(Integer.parseInt(fileType));
						
			Form form = Form.load(formId);
			boolean keepTime = false;
			// parseBoolean returns false for null or any text other than "true", so each of these
			// three flags is false when absent.
			try{
				keepTime=Boolean.parseBoolean(uriInstance.getString("keepTime"));
			}catch(Exception ex){
				keepTime=false;
			}
			
			boolean keepUser = false;
			try{
				keepUser=Boolean.parseBoolean(uriInstance.getString("keepUser"));
			}catch(Exception ex){
				keepUser=false;
			}
			
			boolean updateCsv=false;
			try{
				updateCsv=Boolean.parseBoolean(uriInstance.getString("updateCsv"));
			}catch(Exception ex){
				updateCsv=false;
			}
			
			
			di.setKeepTime(keepTime);
			di.setIgnoreUnqiue(false);
			di.setUpdateCsv(updateCsv);
			
			di.setStorageArea(sa);
			// 生成表单
			di.setGenerateForm(false);
			di.setTargetForm(form);
			// 数据接口.
			di.setUser(userName);
			di.setUserNo(userNo);
			di.setKeepCreator(keepUser);
			
			//下方是关联导入的数据.
			di.setMainFormId(uriInstance.getString("mainFormId"));
			di.setMainRecordId(uriInstance.getString("mainRecordId"));
			di.setReferenceFieldName(uriInstance.getString("referenceFieldName"));
			
	
			// The importer's own task id keys both this call and the polling below; the returned
			// handle later becomes the response status code.
			Integer handle=ImportExcecutor.execute(di, di.getTaskId(), this.getSecurityContext());
	
			//为了显示进度.休眠滴会.
			int counter=0;
	        // Waits in 100 ms steps until the executor has registered the task; the post-increment
	        // check breaks after the 302nd sleep (old values 0 to 301), so the wait is capped at
	        // about 30 seconds and the request then proceeds even if no task appeared.
	        while (ImportExcecutor.getTask(di.getTaskId()) == null) {
	            try {
	                Thread.sleep(100);
	                System.out.println("导入等待次数"+counter);
	                if(counter++>300){
	                	break;
	                }                
	            } catch (Exception ex) {
	            	ex.printStackTrace();              
	            }
	        }			
	
			// The executor's integer handle is sent as the HTTP status, which is what the client
			// reads as the result.
			getResponse().setStatus(new org.restlet.data.Status(handle)); 
			if(formUpload){
				// With formUpload the status just set is replaced by a 303 redirect to the backup
				// list for this space.
				getResponse().redirectSeeOther("/magicflu/html/form/recordbackuplist.jsp?spaceId="+this.spaceId);
				return;
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
			// ItemException failures map to 404; everything else, including the blank-formId case
			// and number parsing errors, maps to 500.
			if(ex instanceof ItemException){
				this.getResponse().setStatus(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND);				
			}else{
				this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);			
			}
			
			return;
		} finally {
			TransactionContext.close();			
			// uriInstance and formId are assigned before the try, so the log entry has them even
			// when the upload itself failed.
			OPLogger.log(this.getRequest().getClientInfo().getAddress(), this.spaceId, formId, "IMPORT",uriInstance.getParams().toString(), null);
		}
	}	

	/**
	 * Always throws a RuntimeException, as does removeItem below.
	 */
	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");	
	}
}
