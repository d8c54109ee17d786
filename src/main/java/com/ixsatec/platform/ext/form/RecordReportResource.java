/*
 * Builds a report resource for form records from the request's route attributes. The constructor
 * takes formId and reportType, gives the resource an item context from the "Record" directory, and
 * wraps the query attribute in a URIInstance that carries both values as parameters for the
 * ReportResource base class.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ReportResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * 记录报表
 */
public class RecordReportResource extends ReportResource {

  private String formId;

  private String reportType;

  public RecordReportResource(Context context, Request request,
      Response response) {
    super(context, request, response);
    // formId and reportType come from the route attributes and are null when the route does not
    // supply them.
    this.formId = (String) request.getAttributes().get("formId");
    this.reportType = (String) request.getAttributes().get("reportType");
    // 表单访问
    ItemContext itemContext = ItemContextBuilder.createItemContext(
        ContextDirectory.getDirectory("Record"), new Binding());
    this.setItemContext(itemContext);
    // URI解析
    URIInstance uriInstance = new URIInstance();
    Object query = request.getAttributes().get("query");
    // A missing query attribute becomes an empty URI rather than null.
    uriInstance.setUri(query == null ? "" : query.toString());
    uriInstance.addParam("reportType", reportType);
    uriInstance.addParam("formId", formId);
    setUriInstance(uriInstance);
  }
}
