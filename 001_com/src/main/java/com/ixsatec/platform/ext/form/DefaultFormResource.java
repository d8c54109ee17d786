/*
 * Restlet resource that records a form id as the system's default form. The constructor reads
 * formId and type from the request attributes; a POST then writes the id into SystemConfig under a
 * key chosen by type and saves the configuration.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class DefaultFormResource extends Resource
{
  private String formId;
  private String type;

  public DefaultFormResource(Context context, Request request, Response response)
  {
    super(context, request, response);
    getVariants().add(new Variant(MediaType.TEXT_XML));

    // Marks the resource modifiable so Restlet routes POST requests to acceptRepresentation.
    setModifiable(true);
    this.formId = ((String)request.getAttributes().get("formId"));
    this.type = ((String)request.getAttributes().get("type"));
  }

  public Representation represent(Variant variant) throws ResourceException
  {
    return null;
  }

  public void storeRepresentation(Representation representation) throws ResourceException
  {
  }

  public void removeRepresentations() throws ResourceException
  {
  }

  public void acceptRepresentation(Representation representation) throws ResourceException
  {
    try
    {
      // Only the exact value normal selects the normal-form key; any other type, including a
      // missing one, sets defaultWebpageForm.
      if ("normal".equals(this.type))
        SystemConfig.getInstance().setProperty("defaultNormalForm", this.formId);
      else {
        SystemConfig.getInstance().setProperty("defaultWebpageForm", this.formId);
      }
      SystemConfig.getInstance().save();
      // 201 is sent only after save returns; any exception from setting or saving yields 500
      // instead.
      getResponse().setStatus(Status.SUCCESS_CREATED);
    } catch (Exception e) {
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    }
  }
}
