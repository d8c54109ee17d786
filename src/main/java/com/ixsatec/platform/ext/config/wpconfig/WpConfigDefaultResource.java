/*
 * REST resource for one WpConfig record, identified by the "wpconfigId" request attribute. The
 * constructor binds an item context for the "WpConfig" directory. Each handler builds a WpConfig
 * carrying that id and asks the context to load, delete or update it. A read returns the loaded
 * record serialized as UTF-8 XML. A store does not read the entity: it reloads the record, sets
 * isautosave to "1" and updates it.
 */
package com.ixsatec.platform.ext.config.wpconfig;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class WpConfigDefaultResource extends ItemResource {
  private String wpconfigId;

  public WpConfigDefaultResource(Context context, Request request,
      Response response) {
    super(context, request, response);
    // Read once per request; if the route supplies no such attribute, the id is null.
    this.wpconfigId = (String) request.getAttributes().get("wpconfigId");
    ItemContext itemContext = ItemContextBuilder.createItemContext(
        ContextDirectory.getDirectory("WpConfig"), new Binding());
    setItemContext(itemContext);
  }

  @Override
  protected Representation representItem(Variant variant) {
    Representation result = null;
    try {
      WpConfig fr = new WpConfig();
      fr.setId(wpconfigId);
      fr = (WpConfig) getItemContext().load(fr);
      result = new StringRepresentation(getItemContext().serialize(fr),
          MediaType.TEXT_XML);
      result.setCharacterSet(CharacterSet.UTF_8);
      return result;
    } catch (Exception ex) {
      // handleException receives the failure, and null is returned because result was never set.
      handleException(ex.getMessage(), ex);
    }
    return result;
  }

  @Override
  protected void removeItem() {
    WpConfig fr = new WpConfig();
    fr.setId(wpconfigId);
    getItemContext().delete(fr);
  }

  @Override
  public void storeRepresentation(Representation entity)
      throws ResourceException {
    Representation result = null;
    try {
      WpConfig fr = new WpConfig();
      fr.setId(wpconfigId);
      fr = (WpConfig) getItemContext().load(fr);
      fr.setIsautosave("1");
      WpConfig form = (WpConfig) getItemContext().update(fr);
    } catch (Exception ex) {
      handleException(ex.getMessage(), ex);
    } finally {
      // Runs on both the success and the exception path, so the transaction context is closed
      // after every store.
      TransactionContext.close();
    }
  }
}
