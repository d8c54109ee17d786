/*
 * Returns the distinct values of one form field as an XML dimension list, giving each value chart
 * styling. The constructor reads the form and field from the route and builds an item context over
 * the Form directory. representItem fetches the values from DimensionItems and one color per value
 * from ColorSelector, then writes one item element per non-empty value. Storing and removing do
 * nothing.
 */
package com.ixsatec.platform.ext.form.chart;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import java.util.List;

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

public class DimensionItemListResource extends ItemResource {

	private String formId;
	
	private String spaceId;
	
	private String fieldName;
	
	private String chartLabel;
	
	public DimensionItemListResource(Context context, Request request, Response response) {
		super(context, request, response);
		formId = (String) request.getAttributes().get("formId");
		fieldName = (String) request.getAttributes().get("fieldName");
		spaceId = (String) request.getAttributes().get("spaceId");
		chartLabel = (String) request.getAttributes().get("chartLabel");
		ItemContext itemContext = (ItemContext)ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);		
	}
	
	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {

	}

	@Override
	protected Representation representItem(Variant variant) {
		try {
			List<String> items = DimensionItems.items(formId, fieldName);
			// Colors are requested for the full list, so the index, which counts only kept values,
			// always stays within range even when values are skipped.
			List<String> colors = ColorSelector.colors(items.size());
			StringBuffer sb = new StringBuffer();
			// Markers cycle by index; for example, index 8 gives 8 % 7 = 1, which is "line".
			String[] markerType = {"circle", "line", "triangle", "diamond", "cross", "plus", "arrow"};
			sb.append("<entry><content><dimension>");
			int index = 0;
			for(String item : items){
				// Skips null, empty and the literal text "null"; index advances only for kept
				// values, so colors and markers stay consecutive.
				if(item !=null && !"null".equals(item) && !"".equals(item)){
					// Color is used for stroke, fill and line alike; the value itself goes inside
					// a CDATA section.
					sb.append("<item color=\"" + colors.get(index) + "\" fillColor=\""+colors.get(index)+"\" markerType=\""+ markerType[index % markerType.length] +"\" lineType=\"straight\" lineWidth=\"2\" useFillColor=\"false\" lineColor=\""+ colors.get(index) +"\"><val><![CDATA[" + item + "]]></val></item>");
					index++;
				}
			}
			sb.append("</dimension></content></entry>");
			getResponse().setStatus(Status.SUCCESS_OK);
			StringRepresentation result = new StringRepresentation(sb.toString(), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		} catch (Exception ex) {
			// On error the failure is reported and the method falls through to return null.
			handleException(ex.getMessage(), ex);
		}
		return null;
	}

	@Override
	protected void removeItem() {

	}

}
