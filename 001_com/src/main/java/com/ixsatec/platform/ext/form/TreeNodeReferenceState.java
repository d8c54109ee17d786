/*
 * TreeNodeReferenceState answers "true" or "false" for whether any record of a form uses a tree
 * node, or one of its sub-nodes, in a given field. The constructor parses the "params" route
 * attribute into a URIInstance and takes fieldName and nodeId from it. representState loads the
 * form, builds an "in" query over the node and its sub-nodes, and asks the Record context for at
 * most one match.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemStateResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * 树节点是否被记录引用的状态
 */
public class TreeNodeReferenceState extends ItemStateResource {

  private String formId;

  private String fieldName;

  private String nodeId;

  public TreeNodeReferenceState(Context context, Request request,
      Response response) {
    super(context, request, response);
    // 表单访问
    this.formId = (String) request.getAttributes().get("formId");
    ItemContext itemContext = ItemContextBuilder.createItemContext(
        ContextDirectory.getDirectory("Record"), new Binding());
    setItemContext(itemContext);
    // URI解析
    URIInstance uriInstance = new URIInstance();
    Object query = request.getAttributes().get("params");
    uriInstance.setUri(query == null ? "" : query.toString());
    setUriInstance(uriInstance);

    // Read only after setUri, since the parameters come from the parsed params text.
    this.fieldName = uriInstance.getString("fieldName");
    this.nodeId = uriInstance.getString("nodeId");
  }

  @Override
  protected org.restlet.resource.Representation representState(Variant variant) {
    // 输入
    URIInstance uri = new URIInstance();
    uri.addParam("formId", this.formId);
    // Only existence matters, so the search asks for one row from offset 0 and checks the total
    // count.
    uri.addParam("start", "0");
    uri.addParam("limit", "1");
    // Filter is "(" + field + ",in," + nodeId, then the form's sub-node string, then ")"; e.g.
    // field CAT and node 5 start as "(CAT,in,5".
    String bq = new StringBuilder("(").append(this.fieldName).append(",in,")
        .append(this.nodeId).toString();
    Form form = new Form();
    form.setId(this.formId);
    form = (Form) form.getContext().load(form);
    bq = new StringBuilder(bq).append(form.getSubNodeString(this.fieldName,
        this.nodeId)).append(")").toString();
    uri.addParam("bq", bq);
    // 输出
    ItemFeed feed = this.getItemContext().find(uri);
    Representation result = null;
    // A null feed or a zero count both answer "false".
    if (feed != null && feed.getTotalCount() >= 1) {
      result = new StringRepresentation("true", MediaType.TEXT_XML);
    } else {
      result = new StringRepresentation("false", MediaType.TEXT_XML);
    }
    result.setCharacterSet(CharacterSet.UTF_8);
    return result;
  }
}
