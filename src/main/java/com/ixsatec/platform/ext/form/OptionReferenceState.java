/*
 * Answers whether any record of a form uses a given option value. The constructor reads formId
 * from the path and fieldName, fieldType and optionId from the params query, and binds a "Record"
 * item context. representState runs a one-row search and replies with the text true or false.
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
 * 获取可选记录状态资源
 */
public class OptionReferenceState extends ItemStateResource {

	private String formId;
	private String fieldName;
	private String optionId;
	private String fieldType;
	
	public OptionReferenceState(Context context, Request request,Response response) {
		super(context, request, response);
		this.formId = (String) request.getAttributes().get("formId");

		//装配上下文
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"),new Binding());
		setItemContext(itemContext);

		//URI实例
		URIInstance uriInstance = new URIInstance();

		//URI请求参数
		Object query = request.getAttributes().get("params");
		uriInstance.setUri(query == null ? "" : query.toString());

		setUriInstance(uriInstance);
		
		this.fieldName = uriInstance.getString("fieldName");
		this.fieldType = uriInstance.getString("fieldType");

		this.optionId = uriInstance.getString("optionId");
		
	}

	@Override
	protected Representation representState(Variant variant){
		
		URIInstance uri = new URIInstance();
		uri.addParam("formId", formId);
		// Only existence matters, so one row from offset 0 is enough; the total count decides the
		// answer.
		uri.addParam("start", "0");
		uri.addParam("limit", "1");
		// Checkbox fields are matched with checkbox_in and every other type with eq. For example,
		// fieldName color with optionId 3 gives the filter color(eq):3.
		if("checkbox".equals(fieldType)){
			uri.addParam("bq", fieldName+"(checkbox_in):"+optionId+"");
		}else{
			uri.addParam("bq", fieldName + "(eq):"+ optionId + "");
		}
		ItemFeed feed = getItemContext().find(uri) ;
		Representation result = null;
		
		// A null feed counts as no match.
		if(feed==null || feed.getTotalCount()<1){
			result = new StringRepresentation("false", MediaType.TEXT_XML);
		}else{
			result = new StringRepresentation("true", MediaType.TEXT_XML);
		}

		//应答
		result.setCharacterSet(CharacterSet.UTF_8);

		// The item context is closed once the answer has been built.
		getItemContext().close() ;
		
		return result ;
		
	}
}
