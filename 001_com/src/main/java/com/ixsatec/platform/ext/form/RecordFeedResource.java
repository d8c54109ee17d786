/*
 * RecordFeedResource serves a feed of records through FeedResource. The constructor only binds the
 * "Record" item context and builds a URIInstance from the route's query text and formId for the
 * inherited listing logic.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * 一段记录的集合，也就是流
 */
public class RecordFeedResource extends FeedResource {

  /**
   * 构造函数，这里继承了FeedResource完成大部分逻辑，本身只是完成必要的初始化工作
   */
  public RecordFeedResource(Context context, Request request, Response response) {
    super(context, request, response);
    // 表单访问
    ItemContext itemContext = ItemContextBuilder.createItemContext(
        ContextDirectory.getDirectory("Record"), new Binding());
    setItemContext(itemContext);
    // URI解析
    URIInstance uriInstance = new URIInstance();
    // A missing query attribute becomes an empty URI rather than null.
    Object query = request.getAttributes().get("query");
    uriInstance.addParam("formId", request.getAttributes().get("formId"));
    uriInstance.setUri(query == null ? "" : query.toString());
    setUriInstance(uriInstance);
  }
}
