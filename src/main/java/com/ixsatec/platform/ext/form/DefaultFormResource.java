/*
 * Records in the system configuration which form is the default, either for normal forms or for
 * webpage forms. Only POST does any work: GET returns no representation, and PUT and DELETE do
 * nothing.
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

/**
 * 设置缺省的普通表单或webpage表单
 *
 */
public class DefaultFormResource extends Resource {
    private String formId;
    private String type;

    public DefaultFormResource(Context context, Request request, Response response) {
       super(context, request, response);
       this.getVariants().add(new Variant(MediaType.TEXT_XML));
       // Marks the resource modifiable so that Restlet routes POST to acceptRepresentation below.
       this.setModifiable(true);
       this.formId = (String)request.getAttributes().get("formId");
       this.type = (String)request.getAttributes().get("type");
    }

    public Representation represent(Variant variant) throws ResourceException {
      return null;
    }

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {

	}

	@Override
	public void removeRepresentations() throws ResourceException {
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
        try{
             // Only the exact type normal sets the normal default. Any other value, including a
             // missing one, sets the webpage default.
             if("normal".equals(this.type))
                 SystemConfig.getInstance().setProperty("defaultNormalForm", this.formId);
             else
                 SystemConfig.getInstance().setProperty("defaultWebpageForm", this.formId);

            // Any exception from setting or saving is caught and reported as 500 instead of 201.
            SystemConfig.getInstance().save();

            this.getResponse().setStatus(Status.SUCCESS_CREATED);
        }
        catch(Exception ex){
           this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
        }
	}
}
