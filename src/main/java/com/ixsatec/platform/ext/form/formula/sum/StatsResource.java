/*
 * Computes sum formula statistics for the records of one form and returns them as UTF-8 XML. The
 * constructor builds a URIInstance from the route's query attribute and adds the formId parameter.
 * represent passes that instance to StatsCalculator, then drops the selector named in its
 * parameters and closes the transaction context.
 */
package com.ixsatec.platform.ext.form.formula.sum;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ReportResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.SelectorManager;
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

public class StatsResource extends ReportResource {
	private String formId;
	
	public StatsResource(Context context, Request request, Response response) {
		super(context, request, response);
		this.formId = (String) request.getAttributes().get("formId");
		
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Record"), new Binding());
		this.setItemContext(itemContext);

		URIInstance uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		// A missing query becomes an empty URI, so formId is still attached as a parameter.
		uriInstance.setUri(query == null ? "" : query.toString());
		uriInstance.addParam("formId", formId);
		this.setUriInstance(uriInstance);
	}
	
	@Override
	public Representation represent(Variant variant) throws ResourceException {
		Representation result = null;
		try {
			// Obtains a connection from TransactionContext before the calculation runs; the
			// returned value is not kept here.
			TransactionContext.getConnection();
			result = new StringRepresentation(StatsCalculator.calculate(getUriInstance(), false), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		} catch (Exception ex) {
			// On failure the representation built by handleException is returned in place of the
			// statistics.
			return this.handleException("计算汇总公式出现异常", ex);
		} finally {
			// Runs after success or failure. It drops the selector named by the selector parameter
			// before closing the context.
			SelectorManager.dropSelector(getUriInstance().getString("selector"));
			TransactionContext.close();
		}
	}
}
