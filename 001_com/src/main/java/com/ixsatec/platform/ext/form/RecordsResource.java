/*
 * RecordsResource serves one record of a form over REST. The constructor stores the route's
 * recordId, formId and action and binds the "Record" item context. Both GET and DELETE first load
 * the form by id, because a Record needs the form's table id and field names. GET loads the record
 * and returns its serialized XML; DELETE removes it by id.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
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
 * 一条记录，也就是轨迹
 */
public class RecordsResource extends ItemResource {

  /**
   * 记录的ID
   */
  private String recordId;

  /**
   * 表单ID
   */
  private String formId;

  /**
   * 记录动作
   */
  private String action;

  /**
   * 构造函数，这里继承了ItemResource完成大部分逻辑，本身只是完成必要的初始化工作
   */
  public RecordsResource(Context context, Request request, Response response) {
    super(context, request, response);
    this.recordId = (String) request.getAttributes().get("recordId");
    this.formId = (String) request.getAttributes().get("formId");
    this.action = (String) request.getAttributes().get("action");
    // 表单访问
    ItemContext itemContext = ItemContextBuilder.createItemContext(
        ContextDirectory.getDirectory("Record"), new Binding());
    setItemContext(itemContext);
  }

  @Override
  protected org.restlet.resource.Representation representItem(Variant variant) {
    Representation result = null;
    // The form must be loaded before the Record is built, since the constructor reads its table id
    // and field names.
    Form form = new Form();
    form.setId(this.formId);
    form = (Form) form.getContext().load(form);
    Record record = new Record(form);
    record.setId(this.recordId);
    record.setAction(this.action);
    // The id and action set above let the context find and fill the record.
    Item item = this.getItemContext().load(record);
    result = new StringRepresentation(getItemContext().serialize(item),
        MediaType.TEXT_XML);
    // UTF-8 is set explicitly on the XML text.
    result.setCharacterSet(CharacterSet.UTF_8);
    return result;
  }

  @Override
  protected void removeItem() {
    Form form = new Form();
    form.setId(this.formId);
    form = (Form) form.getContext().load(form);
    Record record = new Record(form);
    record.setId(this.recordId);
    getItemContext().delete(record);
  }
}
