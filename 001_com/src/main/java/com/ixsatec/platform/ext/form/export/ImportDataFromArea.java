/*
 * Starts a background import from a stored data file into a form. It reads the form settings and
 * the area id from the posted form, then builds a Form: a new one when no formId is posted,
 * otherwise one carrying the posted id. It loads the StorageArea, picks an importer from the
 * area's CSV and zip flags, and hands it to ImportExcecutor under the importer's task id. The
 * client is redirected to a progress page, or on any failure back to the referring page with the
 * error text.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.importe.ImportExcecutor;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormProperty;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.util.URLUTF8Encoder;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 数据文件导入
 * 
 */
public class ImportDataFromArea extends ItemResource {

	String formId = null;
	String spaceId = null;
	URIInstance uriInstance = null;

	public ImportDataFromArea(Context context, Request request,
			Response response) {
		super(context, request, response);

		// This route value is overwritten in acceptRepresentation by the posted formId field, so
		// only the posted value decides whether a new form is generated.
		this.formId = (String) request.getAttributes().get("formId");
		this.spaceId = (String) request.getAttributes().get("spaceId");

		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Storage"), new Binding());
		this.setItemContext(itemContext);

	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {

		String rurl = this.getRequest().getReferrerRef().getPath();
		String areaId = null;
		String formAclLevel = null;
		String formPublick = null;
		FormProperty fp=new FormProperty();
		try {
			areaId = this.getRequest().getEntityAsForm()
					.getFirstValue("areaId");
			formAclLevel = this.getRequest().getEntityAsForm()
					.getFirstValue("formAclLevel");
			 formPublick = this.getRequest().getEntityAsForm()
					.getFirstValue("formPublick");			
				fp.setShowtype( this.getRequest().getEntityAsForm().getFirstValue("showtype"));
				fp.setDisplayRecordInfo(this.getRequest().getEntityAsForm().getFirstValue("displayRecordInfo"));
				fp.setExpandFilter(this.getRequest().getEntityAsForm().getFirstValue("expandFilter"));
				fp.setDisplayNumber(this.getRequest().getEntityAsForm().getFirstValue("displayNumber"));
				fp.setHideProperty(this.getRequest().getEntityAsForm().getFirstValue("hideProperty"));
				fp.setDisplayLine(this.getRequest().getEntityAsForm().getFirstValue("displayLine"));

			
			this.formId = this.getRequest().getEntityAsForm()
					.getFirstValue("formId");

			Form form = new Form();
			form.setCreatorname(super.getNickName());
			form.setCreatornum(super.getDigitalID());
			form.setUpdatorname(super.getNickName());
			form.setUpdatornum(super.getDigitalID());
			form.setId(formId);
			form.setSpaceId(spaceId);
			try {
				// Integer.decode accepts decimal, hex and octal, so "0x10" gives 16 and "010"
				// gives 8; a missing or unparsable value throws and falls back to 0, as does the
				// ACL level below.
				form.setPublick(Integer.decode(formPublick));
			} catch (Exception ex) {
				form.setPublick(0);
			}

			try {
				form.setAclLevel(Integer.decode(formAclLevel));
			} catch (Exception ex) {
				form.setAclLevel(0);
			}
			form.setFormProperty(fp);
			boolean keepTime = false;

			// With no posted formId the form is new: label and description come from the post, a
			// null description becomes empty, and keepTime is forced on.
			if (this.formId == null) {
				form.setLabel(this.getRequest().getEntityAsForm()
						.getFirstValue("formLabel"));
				form.setDesc(this.getRequest().getEntityAsForm()
						.getFirstValue("formDesc"));
				if (form.getDesc() == null) {
					form.setDesc("");
				}
				keepTime = true;
			} else {
				try {
					// Boolean.parseBoolean does not throw; only "true" in any letter case gives
					// true, so a missing field gives false.
					keepTime = Boolean.parseBoolean(this.getRequest()
							.getEntityAsForm().getFirstValue("keepTime"));
				} catch (Exception ex) {
					keepTime = false;
				}
			}

			StorageArea sa = new StorageArea();
			sa.setId(areaId);
			sa = (StorageArea) sa.getContext().load(sa);
			sa.setExpOrImp(1);
			// The loaded area must report import status "100"; any other value aborts with a
			// message that someone else is using this data file.
			if (!"100".equals(sa.getImportStatus())) {
				throw new ItemException("其他人正在使用此数据文件，请稍后重试");
			}

			DataImporter di = null;
			// CSV areas use importer 1, or 2 when also zipped; every other area uses importer 0.
			if (sa.isCsv()) {
				di = DataImporter.createImporter(1);
				if (sa.isZip()) {
					di = DataImporter
							.createImporter(2);
				}
			} else {
				di = DataImporter.createImporter(0);
			}
			di.setKeepTime(keepTime);
			di.setStorageArea(sa);
			di.setTargetForm(form);

			di.setUser(this.getNickName());
			di.setUserNo(this.getDigitalID());

			// This is the same formId test as above, so the importer generates a form exactly when
			// a new Form was built.
			di.setGenerateForm((formId == null));

			// The redirects below carry this same task id.
			ImportExcecutor.execute(di, di.getTaskId());

			if (di.isGenerateForm()) {
				this.getResponse().redirectSeeOther(
						"/magicflu/html/import/formmfdimportprogress.jsp?"
								+ "spaceId=" + spaceId + "&taskId="
								+ di.getTaskId() + "&generateForm=true");
			} else {
				this.getResponse().redirectSeeOther(
						"/magicflu/html/import/importprogress.jsp?"
								+ "spaceId=" + spaceId + "&taskId="
								+ di.getTaskId() + "&generateForm=false");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// The error message is URL-encoded onto the referrer path along with spaceId and
			// areaId; areaId is still null if the failure came before it was read.
			rurl = this.getRequest().getReferrerRef().getPath();
			this.getResponse().redirectSeeOther(
					rurl + "?spaceId=" + this.spaceId + "&areaId=" + areaId
							+ "&error="
							+ URLUTF8Encoder.encode(ex.getMessage()));
		}

	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");

	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

}
