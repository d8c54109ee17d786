/*
 * Produces chart data text for an ExtJS chart from a form. The constructor gathers spaceId,
 * formId, the URL-decoded chartLabel and the decoded query into one URIInstance. GET uses that
 * instance with the stored form loaded by id; POST uses it with a form deserialized from the
 * request body. Both pass their form to ExtJSChartDataSource.make. Both first load the workspace
 * and refuse unless the edition is enterprise or professional or the workspace is a test one. The
 * item context is closed after every request.
 */
package com.ixsatec.platform.ext.form.chart;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.FileWriter;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.workspace.Workspace;

import groovy.lang.Binding;

import java.net.URLDecoder;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * 提供ExtJS图表数据的Resource
 */
public class PrepareExtJSChartDataResource extends ItemResource {

	private String spaceId;
	private String formId;
	private String chartLabel;
	/**
	 * Parameters and query handed to ExtJSChartDataSource.make by both GET and POST.
	 */
	private URIInstance uriInstance;

	public PrepareExtJSChartDataResource(Context context, Request request, Response response) {
		super(context, request, response);
		spaceId = (String) request.getAttributes().get("spaceId");
		formId = (String) request.getAttributes().get("formId");
		try {
			// If the attribute is missing, decode throws and is swallowed, leaving chartLabel
			// null, which is then added as the parameter value.
			chartLabel = URLDecoder.decode((String) request.getAttributes().get("chartLabel"), "UTF-8");
		} catch (Exception ex) {
		}
		uriInstance = new URIInstance();
		Object query = request.getAttributes().get("query");
		uriInstance.addParam("formId", request.getAttributes().get("formId"));
		uriInstance.addParam("spaceId", request.getAttributes().get("spaceId"));
		uriInstance.addParam("chartLabel", chartLabel);
		try {
			// A missing query becomes an empty URI; a decoding failure is swallowed and leaves the
			// URI unset.
			uriInstance.setUri(query == null ? "" : URLDecoder.decode(query.toString(), "UTF-8"));
		} catch (Exception ex) {
		}

		ItemContext itemContext = (ItemContext) ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
		setModifiable(true);
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		StringRepresentation result = null;
		try {
			Workspace w = new Workspace();
			w.setId(spaceId);
			// The load replaces the id-only placeholder with the stored workspace, including its
			// isTest flag.
			w = (Workspace) w.getContext().load(w);			
			// Rejects only when neither edition flag is set and isTest is 0; for example, a
			// non-enterprise edition with isTest 1 passes. A null isTest throws here and is
			// reported through handleException.
			if (!SystemConfig.getInstance().isEnterpriseEdition()
					&& !SystemConfig.getInstance().isProfessionalEdition() && w.getIsTest().intValue() == 0) {
				throw new RuntimeException("图表功能只能在开发空间中使用");
			}
			result = new StringRepresentation(ExtJSChartDataSource.make(uriInstance, Form.load(formId)), MediaType.valueOf("text/plain"));
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		} catch (Exception ex) {
			handleException("下载Item时出现异常", ex);
			// After an error the result is still null, so null is returned.
			return result;
		} finally {
			getItemContext().close();
		}
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		StringRepresentation result = null;
		try {
			// 检查图表功能是否可用
			Workspace w = new Workspace();
			w.setId(spaceId);
			w = (Workspace) w.getContext().load(w);
			if (!SystemConfig.getInstance().isEnterpriseEdition()
					&& !SystemConfig.getInstance().isProfessionalEdition() && w.getIsTest().intValue() == 0) {
				throw new RuntimeException("图表功能只能在开发空间中使用");
			}
			new FileWriter();
			String xml = streamToString(entity.getStream());
			// Here the chart is built from the form described in the body, not the one stored
			// under formId.
			Form form = (Form) getItemContext().deserialize(xml);
			result = new StringRepresentation(ExtJSChartDataSource.make(uriInstance, form), MediaType.valueOf("text/plain"));
			result.setCharacterSet(CharacterSet.UTF_8);
			// POST returns its data by setting the response entity rather than returning a
			// representation.
			getResponse().setEntity(result);
		} catch (Exception ex) {
			handleException("下载Item时出现异常", ex);
		} finally {
			getItemContext().close();
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
		// Item-level access is not supported; GET is served by represent instead.
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}
}
