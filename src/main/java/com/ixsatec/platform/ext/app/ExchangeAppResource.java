/*
 * Exports an App as one XML document, together with the forms it references, found recursively.
 * The constructor reads the app and workspace ids and the query parameters applabel, appdesc and
 * exportType; GET does all the work. With exportType mft, the XML is XOR-encoded, written to a
 * file in the form.upload directory and returned as a download. Otherwise it is wrapped into a
 * Tool entry and saved through the transaction context, and the response is 201 with a short text.
 */
package com.ixsatec.platform.ext.app;

import com.ixsatec.platform.ext.exchange.export.ExportFormUtil;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.mft.RecursiveRelateFormFinder;
import com.ixsatec.platform.ext.form.storage.FileWriter;
import com.ixsatec.platform.ext.tool.Tool;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.restlet.OutputStreamRepresentation;

import groovy.lang.Binding;

import java.io.FileOutputStream;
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

public class ExchangeAppResource extends ItemResource
{
    private String appId;
    private String spaceId;
    private String exportType;//导出类型，mft时导出为文件
    private String label;
    private String description;

    public ExchangeAppResource(Context context, Request request, Response response)
    {
        super(context, request, response);
        appId = (String) request.getAttributes().get("appId");
        spaceId = (String) request.getAttributes().get("spaceId");
        String query = (String) request.getAttributes().get("query");

        URIInstance inst = new URIInstance();
        inst.setUri(query);
        label = inst.getString("applabel");
        description = inst.getString("appdesc");
        // A missing appdesc becomes an empty string so it can be concatenated into the XML.
        if(description==null)
        {
            description = "";
        } 

        exportType = inst.getString("exportType");
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("App"), new Binding());
        setItemContext(itemContext);
    }

    @Override
    protected Representation representItem(Variant variant)
    {
        try
        {
            App item = new App();
            item.setId(appId);
            item = (App) getItemContext().load(item);
            // Form ids are taken from the app as loaded, before the label and description are
            // overwritten with the query values. Those overrides only affect the exported copy.
            List<String> formIds = AppFormIds.getFormIds(item);
            item.setLabel(label);
            item.setDesc(description);
            String appXml = getItemContext().serialize(item);

            //获取关联的表单
            RecursiveRelateFormFinder rrf = new RecursiveRelateFormFinder();
            // This list of related form ids drives both totalCount and the forms appended below.
            List<String> relateFormIds = rrf.findRelateForms(formIds);

            StringBuffer sb = new StringBuffer();
            sb.append("<app>" + appXml);
            //附加表单
            sb.append("<feed>");
            sb.append("<totalCount>" + relateFormIds.size() + "</totalCount>");
            sb.append("<title>" + label + "</title>");
            sb.append("<description>" + (description == null ? "" : description) + "</description>");
            for (String formId : relateFormIds)
            {
                try
                {
                    Form form = new Form();
                    form.setId(formId);
                    form = (Form) form.getContext().load(form);
                    // Each form is loaded in full and serialized by ExportFormUtil. Any failure
                    // aborts the whole export through the outer catch.
                    sb.append(ExportFormUtil.serialize(form, null, false));
                } catch (Exception ex)
                {
                    throw ex;
                }
            }
            sb.append("</feed></app>");        

            //mft时导出为加密文件，否则创建Tool
            if ("mft".equals(exportType))
            {
                OutputStreamRepresentation result = null;
                result = new OutputStreamRepresentation(MediaType.APPLICATION_CAB);
                // The label's bytes in the platform charset are reread as ISO-8859-1, so each byte
                // maps to one header character.
                result.setDownloadName(new String(label.getBytes(), "ISO-8859-1") + ".mft");
                result.setDownloadable(true);

                // A fixed prefix is placed ahead of the XML and is encoded along with it.
                String xml = "5.7.4.0002VER" + sb.toString();
                byte[] data = xml.getBytes("UTF-8");
                //加密，将byte异或
                for (int i = 0; i < data.length; i++)
                {
                    // Each byte is XORed with the same fixed mask, so applying the mask again
                    // restores the UTF-8 text.
                    data[i] ^= Integer.parseInt("10011010", 2);
                }

                // A random UUID file name keeps concurrent exports from overwriting each other in
                // the upload directory.
                String fileId = SystemConfig.getInstance().getProperty("form.upload") + "/" + UUID.randomUUID().toString();
                FileOutputStream fos = new FileOutputStream(fileId);
                fos.write(data);
                fos.close();

                FileWriter fw = new FileWriter();
                fw.setFilePath(fileId);
                fw.setGenerateMd5(true);
                // FileWriter streams the file written above to the client and is also asked to
                // generate an MD5.
                result.setWriter(fw);
                return result;
            } else
            {
                try
                {
                    //创建Tool
                    TransactionContext.begin();
                    // The Tool is created inside a TransactionContext that is begun and flagged
                    // global here. It is committed and executed after the Tool context commits,
                    // and a failure at any step rolls it back.
                    TransactionContext.setGlobalTransactionFlag();

                    // The entry has an empty id and recursive set to 2, with the assembled app XML
                    // as the tool content. The label and description are inserted as given.
                    String xml = "<entry><id></id><title>" + label + "</title><description>" + description + "</description><recursive>2</recursive><content><tool>";
                    xml += sb.toString() + "</tool></content></entry>";
                    Tool tool = new Tool();
                    tool = (Tool) tool.getContext().deserialize(xml);

                    tool.setCreatorname(getNickName());
                    tool.setCreatornum(getDigitalID());
                    tool.setUpdatorname(getNickName());
                    tool.setUpdatornum(getDigitalID());
                    tool.getContext().create(tool);
                    tool.getContext().commit();
                    TransactionContext.commit();
                    TransactionContext.execute();
                } catch (Exception ex)
                {
                    TransactionContext.rollback();
                    handleException("创建表单时出现异常", ex);
                    // Returning null after handleException means the 201 response below is reached
                    // only after a full commit.
                    return null;
                }

                getResponse().setStatus(Status.SUCCESS_CREATED);
                StringRepresentation result = new StringRepresentation("导出成功", MediaType.TEXT_PLAIN);
                result.setCharacterSet(CharacterSet.UTF_8);
                return result;    
            }             
        } catch (Exception ex)
        {
            // Catches failures from loading, serialization and file writing in either branch.
            handleException(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public void storeRepresentation(Representation entity) throws ResourceException
    {
    }

    @Override
    protected void removeItem()
    {
    }
}
