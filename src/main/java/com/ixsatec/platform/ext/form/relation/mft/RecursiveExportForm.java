/*
 * Exports a set of forms together with the forms they reach through relations, either as an
 * encoded .mft download or as a saved Tool. The constructor reads the form ids, title, description
 * and export type from the request and creates the item context. acceptRepresentation (POST) and
 * representItem (GET) then run the same pipeline: RecursiveRelateFormFinder expands the ids, each
 * form is serialized into one feed document, and exportType picks the output. Each handler closes
 * the item context in its finally block, so an instance serves one handler call.
 */
package com.ixsatec.platform.ext.form.relation.mft;

import com.ixsatec.platform.ext.exchange.export.ExportFormUtil;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormsResource;
import com.ixsatec.platform.ext.form.storage.FileWriter;
import com.ixsatec.platform.ext.tool.Tool;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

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

/**
 * 这个类用来处理导出mft格式的请求。这个类通过查找关联表单来实现，查找出表单关联的子表单并一起导出，
 * 导出为mft文件或保存为工具
 */
public class RecursiveExportForm extends FormsResource {
	/**
	 * Starting form ids that the relation search expands.
	 */
	private String[] formIds;
	private String spaceId;
	private String title;
	private String description;
	private String exportType;
    public RecursiveExportForm(Context context, Request request,
            Response response) {
        super(context, request, response);
        // The entity must carry a formIds parameter; e.g. "a,b" yields ["a","b"], with no trimming
        // of spaces.
        String formIdList = request.getEntityAsForm().getFirstValue("formIds");
        formIds = formIdList.split(",");
        spaceId = (String) request.getAttributes().get("spaceId");
        String query = (String)request.getAttributes().get("query");
        URIInstance inst = new URIInstance();
        inst.setUri(query);
        // Title and description come from the query string. Description defaults to empty; title
        // has no default and becomes both the feed title and the download name.
        title = inst.getString("formlabel");
        description = inst.getString("formdesc");
        if (description == null) {
        	description = "";
        }
        exportType = inst.getString("exportType");
        // The query value wins and the entity is consulted only when the query lacks exportType;
        // any value other than "mft" means saving as a Tool.
        if (exportType == null) {
        	exportType = request.getEntityAsForm().getFirstValue("exportType");
        }
		// This Form item context is closed in the finally block of each handler.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		this.setItemContext(itemContext);

    }

    @Override
    public void acceptRepresentation(Representation entity)
            throws ResourceException {
        try {
    		RecursiveRelateFormFinder rrf = new RecursiveRelateFormFinder();
    		// Expands the requested ids with the related forms found recursively.
    		List<String> relateFormIds = rrf.findRelateForms(Arrays.asList(formIds));
    		StringBuffer sb = new StringBuffer();
    		sb.append("<feed>");
    		sb.append("<totalCount>"+relateFormIds.size() + "</totalCount>");
    		sb.append("<title>"+ title + "</title>");
    		sb.append("<description>" + (description==null?"":description) + "</description>");
    		for (String formId : relateFormIds) {
    			Form form = Form.load(formId);
    			// Forms with a null or blank label are left out of the feed, though totalCount
    			// above still counts them; representItem does not skip them.
    			if (form.getLabel()==null || form.getLabel().trim().length()==0) {
    				continue;
    			}
    			sb.append(ExportFormUtil.serialize(form, null, false));
    		}
    		sb.append("</feed>");
    		if ("mft".equals(exportType)) {
    			OutputStreamRepresentation osr = null;
    			osr = new OutputStreamRepresentation(MediaType.APPLICATION_CAB);
    			// Re-decodes the title's default-charset bytes as ISO-8859-1 so each byte becomes
    			// one char in the header value; e.g. a UTF-8 title of two three-byte characters
    			// becomes six chars.
    			osr.setDownloadName(
    					new String(title.getBytes(), "ISO-8859-1")
    					 + ".mft");
				osr.setDownloadable(true);
				// A fixed prefix is placed ahead of the feed before encoding.
				String xml = "5.7.4.0002VER" + sb.toString();
				byte[] data = xml.getBytes("UTF-8");
				// mft 文件内容按字节异或编码
				for (int i=0;i<data.length;i++) {
					// Every byte is XORed with the same fixed mask, so applying the same XOR again
					// restores the UTF-8 bytes.
					data[i] = (byte)(data[i] ^ Integer.parseInt("10011010",2));
				}
				// The encoded bytes go to a randomly named file under the form.upload directory.
				// The file is written and closed before FileWriter gets its path, so the download
				// streams a complete file and an MD5 is generated for it.
				String fileId = SystemConfig.getInstance().getProperty("form.upload")+
				"/"+UUID.randomUUID().toString();
				FileOutputStream fos = new FileOutputStream(fileId);
				fos.write(data);
				fos.close();
				FileWriter fw = new FileWriter();
				fw.setFilePath(fileId);
				fw.setGenerateMd5(true);
				osr.setWriter(fw);
				this.getResponse().setEntity(osr);
    		} else {
        		try {
	    			// Tool mode wraps the feed as the tool content of an entry with recursive set
	    			// to 1. It deserializes that into a Tool, stamps the current user as creator
	    			// and updater, and creates it. The item commit, global commit and execute run
	    			// in that order. Any failure rolls back and returns the error entity before
	    			// the success status is set.
	    			TransactionContext.begin();
	    			TransactionContext.setGlobalTransactionFlag();
	    			String xml = "<entry><id></id><title>"+title+"</title><description>"+description+"</description><recursive>1</recursive><content><tool>";
	    			xml = xml + sb.toString() + "</tool></content></entry>";
	    			Tool tool = new Tool();
	    			tool = (Tool)tool.getContext().deserialize(xml);
	    			tool.setCreatorname(getNickName());
	    			tool.setCreatornum(getDigitalID());
	    			tool.setUpdatorname(getNickName());
	    			tool.setUpdatornum(getDigitalID());
	    			tool.getContext().create(tool);
	    			tool.getContext().commit();
	    				TransactionContext.commit();
	    			TransactionContext.execute();
        		} catch (Exception ex) {
        			TransactionContext.rollback();
        			getResponse().setEntity(handleException("创建表单时出现异常",ex));
        			return;
        		}
        		// Reached only when the transaction completed.
        		getResponse().setStatus(Status.SUCCESS_CREATED);
        		StringRepresentation sr = new StringRepresentation("导出成功",MediaType.TEXT_PLAIN);
        		sr.setCharacterSet(CharacterSet.UTF_8);
        		getResponse().setEntity(sr);
    		}
        } catch (Exception ex) {
        	ex.printStackTrace();
        	getResponse().setEntity(handleException(ex.getMessage(),ex));
        } finally {
        	this.getItemContext().close();
        }

    }

    @Override
    protected Representation representItem(Variant variant) {
        // Runs the same pipeline as acceptRepresentation but returns the entity instead of setting
        // it, and does not skip unlabeled forms; any outer exception yields null.
        try {
    		RecursiveRelateFormFinder rrf = new RecursiveRelateFormFinder();
    		List<String> relateFormIds = rrf.findRelateForms(Arrays.asList(formIds));
    		StringBuffer sb = new StringBuffer();
    		sb.append("<feed>");
    		sb.append("<totalCount>"+relateFormIds.size() + "</totalCount>");
    		sb.append("<title>"+ title + "</title>");
    		sb.append("<description>" + (description==null?"":description) + "</description>");
    		for (String formId : relateFormIds) {
    			Form form = Form.load(formId);
    			sb.append(ExportFormUtil.serialize(form, null, false));
    		}
    		sb.append("</feed>");
			Representation result = null;
    		if ("mft".equals(exportType)) {
    			OutputStreamRepresentation osr = null;
    			result = osr = new OutputStreamRepresentation(MediaType.APPLICATION_CAB);
    			osr.setDownloadName(
    					new String(title.getBytes(), "ISO-8859-1")
    					 + ".mft");
				osr.setDownloadable(true);
				String xml = "5.7.4.0002VER" + sb.toString();
				byte[] data = xml.getBytes("UTF-8");
				// mft 文件内容按字节异或编码
				for (int i=0;i<data.length;i++) {
					data[i] = (byte)(data[i] ^ Integer.parseInt("10011010",2));
				}
				String fileId = SystemConfig.getInstance().getProperty("form.upload")+
				"/"+UUID.randomUUID().toString();
				FileOutputStream fos = new FileOutputStream(fileId);
				fos.write(data);
				fos.close();
				FileWriter fw = new FileWriter();
				fw.setFilePath(fileId);
				fw.setGenerateMd5(true);
				osr.setWriter(fw);
				// The file-backed representation is returned, and the finally block still closes
				// the item context first.
				return result;
    		} else {
        		try {
	    			TransactionContext.begin();
	    			TransactionContext.setGlobalTransactionFlag();
	    			String xml = "<entry><id></id><title>"+title+"</title><description>"+description+"</description><recursive>1</recursive><content><tool>";
	    			xml = xml + sb.toString() + "</tool></content></entry>";
	    			Tool tool = new Tool();
	    			tool = (Tool)tool.getContext().deserialize(xml);
	    			tool.setCreatorname(getNickName());
	    			tool.setCreatornum(getDigitalID());
	    			tool.setUpdatorname(getNickName());
	    			tool.setUpdatornum(getDigitalID());
	    			tool.getContext().create(tool);
	    			tool.getContext().commit();
	    				TransactionContext.commit();
	    			TransactionContext.execute();
        		} catch (Exception ex) {
        			TransactionContext.rollback();
        			return handleException("创建表单时出现异常",ex);
        		}
        		getResponse().setStatus(Status.SUCCESS_CREATED);
        		StringRepresentation sr = new StringRepresentation("导出成功",MediaType.TEXT_PLAIN);
        		sr.setCharacterSet(CharacterSet.UTF_8);
        		return sr;
    		}
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return null;
        }finally {
        	this.getItemContext().close();
        }
    }

    /**
     * PUT and DELETE are accepted but do nothing.
     */
    @Override
    public void storeRepresentation(Representation entity)
            throws ResourceException {
    }

    @Override
    public void removeRepresentations() throws ResourceException {

    }

}
