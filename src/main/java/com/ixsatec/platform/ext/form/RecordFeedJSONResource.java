/*
 * Serves form records matching a custom query as JSON. The constructor builds a URI instance from
 * the request's formId, spaceId and query attributes and keeps the servlet session. represent runs
 * the query through RecordFinder and writes the total count and each serialized virtual record as
 * XML. It then converts that XML to JSON text with org.json.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.relation.record.VirtualRecord;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordSerializer;
import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.SelectorManager;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import javax.servlet.http.HttpSession;

import org.json.XML;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class RecordFeedJSONResource extends FeedResource{
	
	private HttpSession httpSession;

	public RecordFeedJSONResource(Context context, Request request, Response response) {
		super(context, request, response);
		
		// Each resource instance gets its own item context over the "Record" directory with an
		// empty Groovy binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Record"), new Binding());
			
		setItemContext(itemContext);
		
		URIInstance uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		uriInstance.addParam("formId",request.getAttributes().get("formId"));
		uriInstance.addParam("spaceId",request.getAttributes().get("spaceId"));
		// A missing query attribute becomes the empty string, so toString is never called on null.
		uriInstance.setUri(query==null?"":query.toString());
		
		setUriInstance(uriInstance);
		
		httpSession =(HttpSession) request.getAttributes().get("SERVLET_SESSION");
		
	}
	
	@Override
	public Representation represent(Variant variant) throws ResourceException {
		Representation result = null;
		
		try{
			// The SessionTimeoutNotifier is stored only once per session; later requests keep the
			// existing instance.
			if (httpSession.getAttribute("MF_QUERYRESULT")==null){
				httpSession.setAttribute("MF_QUERYRESULT", new SessionTimeoutNotifier());
			}
			
			// The security context must be set before the finder runs; TransactionContext.close in
			// the finally block ends it.
			TransactionContext.setSecurityContext(getSecurityContext());
			RecordFinder f = new RecordFinder();
			ItemFeed feed = f.findForCustomQuery(getUriInstance());
			int totalCount = feed.getTotalCount();
			
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");			
			// totalCount and feed are sibling elements, so the JSON gets one key for each, e.g. a
			// count of 3 yields "totalCount":3 beside "feed".
			sb.append("<totalCount>" + totalCount + "</totalCount>");
			sb.append("<feed>");
			for(Item record : feed.getItems()){
				VirtualRecord vr = VirtualRecordOperator.getVirtualRecord((Record)record,false);
				// 设置虚拟记录的序号- 表单上的查询列表使用该序号
				vr.getMainRecord().setNo(record.getNo());
				sb.append(VirtualRecordSerializer.serializeForCustomView(vr,false,-1,-1,false,false));
			}
			sb.append("</feed>");
			String qresult = sb.toString();
			// The JSON text is sent as text/plain in UTF-8.
			result = new StringRepresentation(XML.toJSONObject(qresult).toString(),MediaType.TEXT_PLAIN);
			result.setCharacterSet(CharacterSet.UTF_8);
		}
		catch(Exception ex){
			// On any exception the response built by handleException is returned, and the finally
			// block still runs.
			return handleException("查询Item Feed时出现异常", ex);
		}
		finally{
			// This runs on success and failure alike, dropping the selector named by the URI's
			// "selector" parameter.
			SelectorManager.dropSelector(getUriInstance().getString("selector"));
			TransactionContext.close();
		}
		
		return result;
	}
	
	
}
