/*
 * Starts a background export of the records that this request's query selects, then redirects the
 * browser to a progress page for that task. It builds one DataExporter from the first feed item's
 * form, fills in which reference fields may be exported, where-clause and parameters, ordering,
 * selected columns and storage details, and hands it to ExportExcecutor. Filters are layered onto
 * the where clause in order: the form filter, then the app form filter, then the custom filter.
 * Any failure redirects back to the referring page with the error message, and the finally block
 * always closes the transaction context and writes an operation log entry.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.export.AppendAttachmentListener;
import com.ixsatec.platform.ext.exchange.export.DataExporter;
import com.ixsatec.platform.ext.exchange.export.ExportExcecutor;
import com.ixsatec.platform.ext.form.FilterWhereBuilder;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.RecordFeedResource;
import com.ixsatec.platform.ext.form.relation.exchange.FormView;
import com.ixsatec.platform.ext.form.relation.exchange.FormViewFactory;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.relation.record.QueryResultRow;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.log.OPLogger;
import com.ixsatec.platform.util.URLUTF8Encoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class ExportData extends RecordFeedResource {

	private String spaceId;

	private String host;

	public ExportData(Context context, Request request, Response response) {

		super(context, request, response);
		spaceId = (String) request.getAttributes().get("spaceId");

		host = request.getHostRef().getHostIdentifier();
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {

		// The privilege checks below read the security context from TransactionContext, so it must
		// be set before any of them run.
		TransactionContext.setSecurityContext(this.getSecurityContext());

		Reference r = getRequest().getReferrerRef();
		// Used only for the error redirect: without a referrer the user is sent back to the export
		// record page.
		String rurl = r == null ? "/magicflu/html/form/exportrecord.jsp" : r
				.getPath();
		String exportType = getUriInstance().getString("exportType");
		String storageDesc = getUriInstance().getString("storageDesc");
		String allColumns = getUriInstance().getString("allColumns");
		String exportNumber = getUriInstance().getString("exportNumber");
		getUriInstance().getString("exportAsAnonymous");
		getUriInstance().getString("includeAttachment");
		String exportAttachmentLink = getUriInstance().getString(
				"includeAttachmentLink");

		getUriInstance().getString("lockContent");

		String appFormFilterId = getUriInstance().getString("formFilterId");

		String formId = null;
		try {
			ItemFeed feed = this.getFirstItem();

			if (feed == null) {
				throw new ItemException("没有可导出的记录");
			}
			// Only the first row is read, to find out which form is being exported; the rows
			// themselves are fetched later by the exporter through querySql.
			QueryResultRow record = (QueryResultRow) feed.getItems().get(0);
			DataExporter de = DataExporter
					.createExporter(Integer.parseInt(exportType));
			de.setServerName(host);
			StorageArea sa = new StorageArea();
			sa.setCreatorname(this.getNickName());
			sa.setCreatornum(this.getDigitalID());
			sa.setUpdatorname(this.getNickName());
			sa.setUpdatornum(this.getDigitalID());
			sa.setDesc(storageDesc);
			sa.setSpaceId(spaceId);

			Form form = record.getForm();
			formId = form.getId();
			FormViewFactory fvf = new FormViewFactory();
			FormView fv = fvf.create(form);

			// Each reference field gets a code in cantExportFields: 1 if the source form check
			// fails, 2 if the record check fails, 3 if only the ignore-creator record check fails,
			// and 0 when all three checks pass.
			for (String fieldName : fv.getFieldNames()) {

				if ("reference".equals(form.fieldType(fieldName))) {
					String sformId = form.fieldAttr(fieldName,
							"sourceFormId");
					boolean readForm =

					PriviledgeChecker
							.check(spaceId,
									sformId,
									spaceId,
									Integer.valueOf(2),
									Integer.valueOf(23),
									TransactionContext.getSecurityContext());

					boolean readRecord = PriviledgeChecker.check(spaceId, null,
							sformId, Integer.valueOf(3),
							Integer.valueOf(29),
							TransactionContext.getSecurityContext());

					if (!readForm) {
						de.getCantExportFields().put(fieldName, 1);
					} else if (!readRecord) {
						de.getCantExportFields().put(fieldName, 2);
					} else {

						boolean readRecordIC = PriviledgeChecker
								.checkIgnoreCreator(spaceId, null, sformId,
										3,
										29,
										TransactionContext.getSecurityContext());
						if (readRecordIC) {
							de.getCantExportFields().put(fieldName, 0);
						} else {
							de.getCantExportFields().put(fieldName, 3);
						}
					}
				}
			}

			QueryRecordSqlBuilder qrsb = new QueryRecordSqlBuilder();
			qrsb.setSelectType(QueryRecordSqlBuilder.SELECT_ALL);
			// The limit parameter is added to the URI parameters before build reads them, so it
			// also shows up in the parameters logged in the finally block.
			this.getUriInstance().addParam("limit", "-1");
			String querySql = qrsb.build(this.getUriInstance());
			// Parameters are gathered in the order the builders produce them: the accessory ones
			// first, then those the filter builders append, and finally the where parameters at
			// the end.
			List<Object> params = new ArrayList<Object>();
			params.addAll(qrsb.getAccessoryParameters());
			String where = qrsb.getWhere();
			// 使用表单过滤器
			where = FilterWhereBuilder.build(form, where, params);

			// 某些先决条件下面才能生效主实体过滤器
			// 例如：
			// 1 过滤器存在
			// 2 来源表单界面不存在mainForm以及对应的mainFormId参数..
			String mainFormId = getUriInstance().getString(
					"mainFormId");

			/**
			 * 即便是应用表单过滤器也需要受限制...
			 */
			if (!exportType.equals("3")) {
				// The app form filter is applied only when no mainFormId is given, and never for
				// export type 3.
				if (mainFormId == null || mainFormId.trim().length() == 0) {
					where = FilterWhereBuilder.buildAppFormFilter(form, where,
							params, appFormFilterId);
				}
			}

			// 自定义过滤器ID customFilterId
			String customFilterId = getUriInstance().getString(
					"customFilterId");
			StringBuffer customOrderBy = new StringBuffer();

			if (!exportType.equals("3") && customFilterId != null) {

				where = FilterWhereBuilder.buildCustomFilter(form, where,
						params, customFilterId, customOrderBy, null);
			}

			// 如果排序字段存在于自定义过滤器中, 在原位置使用当前排序方式, 否则追加到最后
			querySql = qrsb.getSelect() + qrsb.getFrom() + where;
			String co = customOrderBy.toString();
			// This merges the builder's single sort with the custom filter's ORDER BY. With
			// builder " ORDER BY f1 DESC" and custom "ORDER BY f2 ASC,f1 ASC", the result is
			// "ORDER BY f2 ASC,f1 DESC", so f1 keeps its place but takes the current direction. If
			// f1 is absent it is added at the end. Each term must be a field and a direction
			// separated by whitespace.
			if (co.trim().length() > 0) {
				int index = -1;
				String sortField = "";
				String sortType = "";
				if ((index = qrsb.getOrderBy().indexOf("ORDER BY")) > -1) {
					sortField = qrsb.getOrderBy().substring(index + 9).trim();
					String[] parts = sortField.split("\\s");
					sortField = parts[0].trim();
					sortType = parts[1].trim();
				}

				// The +9 skips "ORDER BY" and the space after it.
				co = co.substring(co.indexOf("ORDER BY") + 9);

				String[] parts = co.split(",");

				boolean finded = false;
				StringBuffer orderby = new StringBuffer();
				orderby.append(" ORDER BY ");
				for (String part : parts) {
					String[] sparts = part.split("\\s");
					String sf = sparts[0].trim();
					String st = sparts[1].trim();
					if (sortField.equals(sf)) {
						orderby.append(sortField + " " + sortType + ",");
						finded = true;
					} else {
						orderby.append(sf + " " + st + ",");
					}
				}
				if (!finded) {
					orderby.append(sortField + " " + sortType);
				}

				String sorderby = orderby.toString().trim();
				// When the builder has no ORDER BY, the empty sort field is appended as a blank.
				// Trimming then leaves a trailing comma, which is removed here.
				if (sorderby.endsWith(",")) {
					sorderby = sorderby.substring(0, sorderby.length() - 1);
				}

				querySql = querySql + " " + sorderby;

			} else {
				querySql = querySql + qrsb.getOrderBy();
			}
			de.setQuerySql(querySql);
			params.addAll(qrsb.getWhereParameters());
			de.setWhereParameters(params);
			// The count query reuses the same filtered where clause but has no ordering.
			de.setCountSql(qrsb.getSelectCountSql() + where);
			// A description that still starts with the input placeholder is replaced by the form
			// label and a timestamp, giving label_yyyy_MM_dd_HH_mm_ss.
			if (sa.getDesc().startsWith("请输入描述")) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				sa.setDesc(form.getLabel() + "_" + sdf.format(new Date()));
			}

			if ("0".equals(exportType)) {
				throw new RuntimeException("此版本不能直接导出MFD");
			} else {
				// These exceptions are caught below and become the error parameter of the
				// redirect.
				if (fv.isContentLock()) {
					throw new RuntimeException("表单内容受保护，不能导出CSV");
				}

				// With allColumns "0", only queryable fields marked inlist="true" are exported;
				// otherwise every queryable field is. Comment fields are always skipped.
				if ("0".equals(allColumns)) {
					for (String fieldName : fv.getFieldNames()) {
						if ("comment".equals(fv.fieldType(fieldName))) {
							continue;
						}

						if (form.getFieldAclChecker().canQuery(fieldName)
								&& "true".equals(fv.fieldAttr(fieldName,
										"inlist"))) {
							de.getSelectedFieldNames().add(fieldName);
						}
					}
				} else {
					for (String fieldName : fv.getFieldNames()) {
						if ("comment".equals(fv.fieldType(fieldName))) {
							continue;
						}
						if (form.getFieldAclChecker().canQuery(fieldName)) {
							de.getSelectedFieldNames().add(fieldName);
						}
					}
				}
			}

			if ("0".equals(exportAttachmentLink)) {
				de.setExportAttachmentLink(0);
			}

			if ("1".equals(exportNumber)) {
				de.setExportNumber(true);
			}

			de.setExportAttachment(2);

			sa.setCsv(true);
			sa.setZip("2".equals(exportType));
			de.setNewFormlabel(this.getUriInstance().getString("newFormLabel"));

			de.setStorageArea(sa);

			if ("0".equals(exportType)) {
				de.setAttachmentListener(new AppendAttachmentListener(form));
			}

			de.setForm(form);
			de.setFormView(fv);

			ExportExcecutor.execute(de, de.getTaskId(),
					getUriInstance().getString("selector"),
					super.getSecurityContext());
			int counter = 0;
			// This waits for the executor to register the task, sleeping 100 ms per loop and
			// giving up after about 30 seconds. The redirect happens either way.
			while (ExportExcecutor.getTask(de.getTaskId()) == null) {
				try {
					Thread.sleep(100);
					if (counter++ > 300) {
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			this.getResponse().redirectSeeOther(
					"/magicflu/html/import/exportprogress.jsp?spaceId="
							+ spaceId + "&taskId=" + de.getTaskId());
		} catch (Exception ex) {
			ex.printStackTrace();
			this.getResponse().redirectSeeOther(
					rurl
							+ "?formId="
							+ getUriInstance().getString("formId")
							+ "&error="
							+ URLUTF8Encoder.encode(ex.getMessage()));
		} finally {
			TransactionContext.close();
			// formId is still null here if the failure came before the form was read.
			OPLogger.log(getRequest().getClientInfo().getAddress(), spaceId,
					formId, "EXPORT", getUriInstance().getParams().toString(),
					null);
		}
		return null;
	}
}
