/*
 * Exposes the directory that backups are copied to as a REST item. A POST takes the "path" request
 * attribute, URL-decodes it, requires an existing directory, stores it as the copyToPath system
 * property, and saves the configuration unless debug mode is on. A GET returns the stored value as
 * UTF-8 plain text, or an empty string when none is set.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.exception.DefaultItemExceptionHandler;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.net.URLDecoder;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class CopyToPathResource extends ItemResource {

	private String path;
	public CopyToPathResource(Context context, Request request, Response response) {
		super(context, request, response);
		// The path comes from the request's URL attributes, not from the posted entity, and stays
		// undecoded until acceptRepresentation runs.
		this.path = (String) request.getAttributes().get("path");
		ItemContext ic = new ItemContext();
	    ic.setExceptionHandler(new DefaultItemExceptionHandler());
	    this.setItemContext(ic);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try{
			if(path==null||path.trim().equals(""))
				throw new ItemException("目录不能为空");
			// Decoding comes after the blank check, so an encoded value such as "%20" passes that
			// check.
			path = URLDecoder.decode(path,"UTF-8");
			
			if(!new File(path).exists())
				throw new ItemException("该目录不存在");
			if(!new File(path).isDirectory())
				throw new ItemException("该路径不是目录");
			
			SystemConfig.getInstance().setProperty("copyToPath", path);
			// In debug mode the new value is set only in memory and not saved.
			if(!SystemConfig.getInstance().isDebug()){
				SystemConfig.getInstance().save();
				
			}
			getResponse().setStatus(Status.SUCCESS_OK);
			
		}catch(Exception ex){
			// Each validation failure is raised as an ItemException whose message is passed on to
			// handleException.
			handleException(ex.getMessage(), ex);
		}
	}

	@Override
	protected Representation representItem(Variant variant) {

		Representation result = null;
	    String path = SystemConfig.getInstance().getProperty("copyToPath");
		result = new StringRepresentation(path==null?"":path, MediaType.TEXT_PLAIN);
        result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

}
