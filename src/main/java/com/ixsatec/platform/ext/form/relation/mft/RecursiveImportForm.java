/*
 * Starts an import of related forms from a POST and replies at once with a task id as plain text.
 * It builds the import XML either from a stored tool or from an uploaded file, then hands it to a
 * background task through ImportFormExcecutor. The ids come from request attributes read in the
 * constructor. When toolId is set it wins over fileId.
 */
package com.ixsatec.platform.ext.form.relation.mft;

import com.ixsatec.platform.ext.form.FormsResource;
import com.ixsatec.platform.ext.form.relation.mft.progress.ImportFormTask;
import com.ixsatec.platform.ext.tool.Tool;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.XmlSerializer;

import groovy.lang.Binding;
import groovy.xml.DOMBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.UUID;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 这个类用来处理工具或mft文件的导入，用来处理关联表单的导入，在后台线程中执行
 */
public class RecursiveImportForm extends FormsResource {
	private String fileId;
	private String toolId;
	private String spaceId;
	public RecursiveImportForm(Context context, Request request,
			Response response) {
		super(context, request, response);
		fileId = (String)request.getAttributes().get("fileId");
		toolId = (String)request.getAttributes().get("toolId");
		spaceId = (String)request.getAttributes().get("spaceId");
		// The item context uses the "Form" directory and an empty Groovy binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		this.setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			String xml = null;
			if (toolId!=null) {
				Tool tool = new Tool();
				tool.setId(toolId);
				tool = (Tool)tool.getContext().load(tool);
				xml = tool.getContent();
				Document doc = DOMBuilder.parse(new StringReader(xml), false, false);
				// A recursive value of 2 exports the first "app" element, and any other value
				// exports the first "feed" element. Only that first match is kept.
				if (tool.getRecursive().intValue()==2) {
					xml = XmlSerializer.serialize((Element)doc.getElementsByTagName("app").item(0), true);
				} else {
					xml = XmlSerializer.serialize((Element)doc.getElementsByTagName("feed").item(0), true);
				}
				
			} else {
				// The upload path is the form.upload setting plus "/" plus fileId. For example, a
				// setting of /data/up and fileId abc give /data/up/abc.
				String fileName = SystemConfig.getInstance().getProperty("form.upload")+
				"/"+fileId;
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),"UTF-8"));
				StringBuffer sb = new StringBuffer();
				String line = null;
				while ((line=br.readLine())!=null) {
					// Lines are joined with "\n", so every line ending becomes LF and the text
					// always ends with a newline.
					sb.append(line+"\n");
				}
				xml = sb.toString();
			}
			ImportFormTask ift = new ImportFormTask();
			ift.setXml(xml);
			ift.setSpaceId(spaceId);
			ift.setNickName(getNickName());
			ift.setDigitalId(getDigitalID());
			// The random UUID is both the task's key in the executor map and the response body.
			String taskId = UUID.randomUUID().toString();
			ImportFormExcecutor.execute(ift,taskId,getSecurityContext());
			Representation result = new StringRepresentation(taskId);
			result.setMediaType(MediaType.TEXT_PLAIN);
			getResponse().setEntity(result);				
		} catch (Exception ex) {
			// Load, parse, read and submit failures all end up here.
			handleException("创建Item时出现异常",ex);
		}
	}

	@Override
	protected Representation representItem(Variant variant) {
		// Reading this resource is not supported and always throws.
		throw new RuntimeException("该方法未实现");
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {

	}

	@Override
	public void removeRepresentations() throws ResourceException {

	}

}
