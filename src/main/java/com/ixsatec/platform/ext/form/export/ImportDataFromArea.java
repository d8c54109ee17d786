/*
 * Imports an uploaded data file held in a storage area into a new or existing form of a space,
 * answering with redirects. acceptRepresentation loads the storage area named in the posted form
 * and accepts it only with import status "100" and a single file. It reads form options and import
 * flags, then either sends an MFD from another domain to a user-mapping page or starts an
 * asynchronous CSV import and redirects to a progress page. Any error redirects back to the
 * referring page with the message, and the transaction is closed and the import logged in every
 * case.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.importe.ImportExcecutor;
import com.ixsatec.platform.ext.exchange.importe.MFDDomainChecker;
import com.ixsatec.platform.ext.exchange.importe.MFDUserList;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormProperty;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.log.OPLogger;
import com.ixsatec.platform.util.URLUTF8Encoder;

import groovy.lang.Binding;

import javax.servlet.http.HttpSession;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class ImportDataFromArea extends ItemResource {

	/**
	 * Starts as the route attribute but is replaced by the posted formId; null means a new form is
	 * generated.
	 */
	String formId = null;
	String spaceId = null;

	URIInstance uriInstance = null;
	/**
	 * Servlet session used to hand the storage area id to the domain-check page.
	 */
	private HttpSession httpSession;

	public ImportDataFromArea(Context context, Request request, Response response) {
		super(context, request, response);
		this.formId = (String) request.getAttributes().get("formId");
		this.spaceId = (String) request.getAttributes().get("spaceId");
		httpSession = (HttpSession) request.getAttributes().get("SERVLET_SESSION");
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
	}
	
	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		// Falls back to the MFD import index page when the request has no referrer; used as the
		// error redirect target.
		String rurl = getRequest().getReferrerRef() == null ? "/magicflu/html/import/importmfdindex.jsp" : getRequest().getReferrerRef().getPath();
		String areaId = null;
		String formAclLevel = null;
		String formPublick = null;
		FormProperty fp = new FormProperty();
		try {
			areaId = getRequest().getEntityAsForm().getFirstValue("areaId");
			StorageArea sa = new StorageArea();
			sa.setId(areaId);
			sa = (StorageArea) sa.getContext().load(sa);
			sa.setExpOrImp(1);
			// Any import status other than "100" is rejected, as is a storage area with multiple
			// files.
			if(!"100".equals(sa.getImportStatus())){
				throw new ItemException("其他人正在使用此数据文件，请稍后重试");
			}
			if(sa.isMultiple()){
				throw new RuntimeException("此版本不能直接导入MFD");
			}
			
			formAclLevel = getRequest().getEntityAsForm().getFirstValue("formAclLevel");
			formPublick = getRequest().getEntityAsForm().getFirstValue("formPublick");
			fp.setShowtype(getRequest().getEntityAsForm().getFirstValue("showtype"));
			fp.setDisplayRecordInfo(getRequest().getEntityAsForm().getFirstValue("displayRecordInfo"));
			fp.setExpandFilter(getRequest().getEntityAsForm().getFirstValue("expandFilter"));
			fp.setDisplayNumber(getRequest().getEntityAsForm().getFirstValue("displayNumber"));
			fp.setHideProperty(getRequest().getEntityAsForm().getFirstValue("hideProperty"));
			fp.setDisplayLine(getRequest().getEntityAsForm().getFirstValue("displayLine"));
			
			formId = getRequest().getEntityAsForm().getFirstValue("formId");
			Form form = new Form();
			form.setCreatorname(super.getNickName());
			form.setCreatornum(super.getDigitalID());
			form.setUpdatorname(super.getNickName());
			form.setUpdatornum(super.getDigitalID());
			form.setId(formId);
			form.setSpaceId(spaceId);
			
			// Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "010" gives 8; a
			// missing or malformed value falls back to 0, as for the ACL level below.
			try{
				form.setPublick(Integer.decode(formPublick));
			}
			catch (Exception ex) {
				form.setPublick(0);
			}
			try{
				form.setAclLevel(Integer.decode(formAclLevel));
			}
			catch (Exception ex) {
				form.setAclLevel(0);
			}
			
			form.setFormProperty(fp);
			boolean keepTime = false;
			boolean keepCreator = false;
			boolean updateCsv = false;
			// A new form takes its label and description from the post, with an empty description
			// when none is given, and always keeps original times and creators.
			if (formId == null) {
				form.setLabel(getRequest().getEntityAsForm().getFirstValue(
						"formLabel"));
				form.setDesc(getRequest().getEntityAsForm().getFirstValue(
						"formDesc"));
				
				if(form.getDesc() == null)
					form.setDesc("");
				
				keepTime = true;
				keepCreator = true;
			}
			else {
				try {
					// parseBoolean gives true only for "true" in any case, so an absent flag means
					// false.
					keepTime = Boolean.parseBoolean(getRequest()
							.getEntityAsForm().getFirstValue("keepTime"));
				}
				catch (Exception ex) {
					keepTime = false;
				}
				try {
					keepCreator = Boolean.parseBoolean(getRequest()
							.getEntityAsForm().getFirstValue("keepCreator"));
				}
				catch (Exception ex) {
					keepCreator = false;
				}
				try{
					updateCsv = Boolean.parseBoolean(getRequest().getEntityAsForm().getFirstValue("updateCsv"));
				}catch (Exception ex) {
					updateCsv = false;
				}
			}
			
			MFDDomainChecker mfdc = new MFDDomainChecker();
			String exportDir = SystemConfig.getInstance().getProperty("form.export");
			String filePath = exportDir + "/" + sa.getFile();
			boolean sameDomain = mfdc.isSameDomain(filePath);
			// A non-CSV file from another domain going into a new form needs its users mapped
			// first, so its user list is generated and the browser is sent to checkmfddomain.jsp.
			if(!sameDomain && !sa.isCsv() && formId == null){
				MFDUserList mful = new MFDUserList();
				String userList = null;
				if(sa.isMultiple()){
					userList = mful.userListForMultipleMFD(filePath);
				}
				else{
					userList = mful.userList(filePath, mfdc.getVersion());
				}
				if(userList == null){
					throw new RuntimeException("此版本不能直接导入MFD");
				}
				httpSession.setAttribute("IMPORT_STORAGEID", sa.getId());
				getResponse().redirectSeeOther("/magicflu/html/import/checkmfddomain.jsp?spaceId="+spaceId);
				mful.generateFile(userList, sa.getId());
			}
			else{
				if(sa.isCsv()){
					// Importer type 1 handles plain CSV and type 2 zipped CSV.
					DataImporter di = DataImporter.createImporter(1);
					if(sa.isZip()){
						di = DataImporter.createImporter(2);
					}
					di.setKeepTime(keepTime);
					di.setKeepCreator(keepCreator);
					di.setUpdateCsv(updateCsv);
					di.setStorageArea(sa);
					di.setTargetForm(form);
					di.setUser(getNickName());
					di.setUserNo(getDigitalID());
					di.setMainFormId(getRequest().getEntityAsForm().getFirstValue("mainFormId"));
					di.setMainRecordId(getRequest().getEntityAsForm().getFirstValue("mainRecordId"));
					di.setReferenceFieldName(getRequest().getEntityAsForm().getFirstValue("referenceFieldName"));
					di.setGenerateForm(formId == null);
					// The import runs asynchronously; this loop waits in 100 ms steps for the task
					// to be registered, giving up once counter passes 300, about 302 sleeps or
					// roughly 30 seconds.
					ImportExcecutor.execute(di, di.getTaskId(), TransactionContext.getSecurityContext());
					int counter = 0;
					while (ImportExcecutor.getTask(di.getTaskId()) == null) {
						try {
							Thread.sleep(100);
							if (counter++ > 300) {
								break;
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					// New forms go to the form progress page, existing ones to the record import
					// progress page, which also receives updateCsv.
					if (di.isGenerateForm()) {
						getResponse().redirectSeeOther("/magicflu/html/import/formmfdimportprogress.jsp?spaceId=" + spaceId + "&taskId="
								+ di.getTaskId()+"&generateForm="+true);
					}
					else {
						getResponse().redirectSeeOther("/magicflu/html/import/importprogress.jsp?spaceId=" + spaceId + "&taskId="
								+ di.getTaskId()+"&generateForm="+false+"&updateCsv="+updateCsv);
					}
				}
				else{
					// Non-CSV files in the same domain, or any target with an existing form, are
					// not imported here.
					throw new RuntimeException("此版本不能直接导入MFD");
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// The error redirect carries the space, the storage area and the URL-encoded exception
			// message.
			rurl = getRequest().getReferrerRef() == null ? rurl : getRequest().getReferrerRef().getPath();
			getResponse().redirectSeeOther(
					rurl + "?spaceId=" + this.spaceId + "&areaId=" + areaId
							+ "&error=" + URLUTF8Encoder.encode(ex.getMessage()));
		}
		finally{
			// Runs after success or failure alike, closing the transaction and logging an IMPORT
			// operation with the client address, space and form.
			TransactionContext.close();
			OPLogger.log(getRequest().getClientInfo().getAddress(),
					spaceId, formId, "IMPORT",
					"",null);
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
		// Reading is not supported; this resource only handles representations posted to
		// acceptRepresentation.
		throw new RuntimeException("该方法未实现");
	}
	
	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

}
