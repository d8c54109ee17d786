/*
 * Holds one form record whose field values live in a DynaBean built for the form's table. The Item
 * properties for id, timestamps, creator and updater are mirrored into that bean, and when a bean
 * is attached the getters read from it first. putData fills the bean from a map, and for html
 * fields it loads the text of the referenced attachment file into the attachments map.
 * outlineString, toList and headerList each have a Groovy-created RecordSerializer render the
 * record as XML. They then walk the children of /entry/content/record to build a short summary, a
 * data row or the matching header row.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.form.attachment.AttachmentFileManager;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemSerializer;
import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.groovy.GroovyObjectFactory;
import com.ixsatec.platform.util.CloseHelper;

import groovy.lang.Binding;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.DynaBean;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Record extends Item {
    public static final long serialVersionUID = 1L;

    private String action;

    private String fullTextUpdated;

    private String fullTextCreated;

    /**
     * Cached copy of the bean's ATTACHMENTPATH; the getter overwrites it from the bean whenever a
     * bean is attached, so the bean value wins.
     */
    private String attachmentPath;

    private String customViewContent;

    public String getCustomViewContent() {
        return customViewContent;
    }

    public void setCustomViewContent(String customViewContent) {
        this.customViewContent = customViewContent;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAttachmentPath() {
        if (this.data != null) {
            this.attachmentPath = (String) data.get("ATTACHMENTPATH");
        }
        return this.attachmentPath;
    }

    /**
     * Writes both the bean and the cached field so that later reads agree whether or not a bean is
     * present.
     */
    public void setAttachmentPath(String attachmentPath) {
        if (this.data != null) {
            this.data.set("ATTACHMENTPATH", attachmentPath);
        }
        this.attachmentPath = attachmentPath;
    }

    /**
     * 内分表类
     */
    private Form form;

    /**
     * 记录容器
     */
    private DynaBean data;

    /**
     * 时间格式化类
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 需要清空的字段列表
     */
    private List<String> clearFieldNames;

    public List<String> getClearFieldNames() {
        return clearFieldNames;
    }

    public void setClearFieldNames(List<String> clearFieldNames) {
        this.clearFieldNames = clearFieldNames;
    }

    /**
     * 需要更新的字段列表
     */
    private List<String> updateFieldNames = new ArrayList<String>();

    public List<String> getUpdateFieldNames() {
        return updateFieldNames;
    }

    public void setUpdateFieldNames(List<String> updateFieldNames) {
        this.updateFieldNames = updateFieldNames;
    }

    /**
     * 构造函数
     */
    public Record(Form form) {
        this.form = form;
        // Every field of the form starts out in the clear list.
        setClearFieldNames(form.getFieldNames()); // 默认清空全部字段
        // The dyna-class name is "TAB" followed by the form's table id, e.g. table id 7 gives
        // "TAB7".
        this.data = DatabaseModel.getInstance().getModel().createDynaBeanFor(
                new StringBuilder("TAB").append(form.getTableId()).toString(),
                false);
    }

    /**
     * Leaves form and data null, so putData and getAbsoluteAttachmentPath need setForm and setData
     * called first; the getters then fall back to Item's own fields.
     */
    public Record() {

    }

    /**
     * Each key is mapped to a form field name to look up its type; html fields get their file
     * content loaded into attachments, and every key's raw value is stored in the bean.
     */
    public void putData(Map<String, Object> dataMap) {
        for (String key : dataMap.keySet()) {
            String fieldName = TableConstants.formFieldName(key);
            String fieldType = this.form.fieldType(fieldName);
            Object value = dataMap.get(key);
            if ("html".equals(fieldType)) {
                BufferedReader br = null;
                try {
                    String baseDir = new StringBuilder(String.valueOf(SystemConfig
                            .getInstance().getProperty("attachment.base"))).append("/").append(
                            form.getId()).toString();
                    // The path is built as base/formId + ATTACHMENTPATH + field + "/" + value,
                    // e.g. "/data" + "/f1" + "/r1/" + "body" + "/" + "x.html" gives
                    // "/data/f1/r1/body/x.html".
                    String attachmentPath = new StringBuilder(baseDir).append(
                            (String) dataMap.get("ATTACHMENTPATH")).append(
                            fieldName).append("/").append(value).toString();
                    File attachmentFile = new File(attachmentPath);
                    // A path resolving outside base/formId throws here, and the catch below
                    // absorbs it, so that field simply gets no attachment entry.
                    if (!isInsideDirectory(new File(baseDir), attachmentFile)) {
                        throw new IOException("Invalid attachment path");
                    }
                    br = new BufferedReader(new InputStreamReader(
                            new FileInputStream(attachmentFile), "UTF-8"));
                    String line = null;
                    StringBuffer htmlContent = new StringBuffer();
                    // Each line is re-terminated with "\n", so CRLF files come back with LF
                    // endings and the last line always ends with a newline.
                    while ((line = br.readLine()) != null) {
                        htmlContent.append(new StringBuilder(line)
                                .append("\n").toString());
                    }
                    this.getAttachments().put(fieldName, htmlContent.toString());
                    CloseHelper.closeReader(br);

                } catch (Exception ex) {
                    // Any read failure is swallowed after closing the reader; the loop continues
                    // with the next key.
                    CloseHelper.closeReader(br);
                }

            }
            // For html fields the stored value is the file name, not the loaded content.
            this.data.set(key, value);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the check.
     */
    private static boolean isInsideDirectory(File base, File file)
            throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/f10" from passing as inside
        // "/data/f1".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public DynaBean getData() {
        return data;
    }

    /**
     * A null bean is ignored, and the current bean is kept.
     */
    public void setData(DynaBean data) {
        if (data == null) {
            return;
        }
        this.data = data;
        // Copies the bean's core columns into Item through the setters, which also write back into
        // this same bean; an ID of Long 42 becomes "42" and is stored again as Integer 42.
        Object id = data.get("ID");
        this.setId(id == null ? null : id.toString());
        this.setUpdated((Date) data.get("UPDATED"));
        this.setCreated((Date) data.get("CREATED"));
        this.setAttachmentPath((String) data.get("ATTACHMENTPATH"));
    }

    /**
     * A non-null bean ID takes precedence over the id held by Item.
     */
    @Override
    public String getId() {
        if (this.data != null) {
            Object obj = this.data.get("ID");
            if (obj != null)
                return obj.toString();
        }
        return super.getId();
    }

    @Override
    public void setId(String id) {
        // Null or blank ids are ignored, so an id can never be cleared through this setter.
        if (id == null || id.trim().equals("")) {
            return;
        }
        if (this.data != null) {
            // Integer.decode also accepts hex and octal forms, e.g. "0x1F" gives 31 and "010"
            // gives 8; a non-numeric id throws NumberFormatException.
            this.data.set("ID", Integer.decode(id));
        }
        super.setId(id);
    }

    @Override
    public Date getUpdated() {
        if (this.data != null) {
            return (Date) this.data.get("UPDATED");
        }
        return super.getUpdated();
    }

    @Override
    public void setUpdated(Date updated) {
        // A null date is ignored, so the timestamp cannot be cleared this way.
        if (updated == null) {
            return;
        }
        if (this.data != null) {
            // Stored as java.sql.Timestamp, the type the bean column holds.
            this.data.set("UPDATED", new Timestamp(updated.getTime()));
        }
        super.setUpdated(updated);
    }

    @Override
    public Date getCreated() {
        if (this.data != null) {
            return (Date) this.data.get("CREATED");
        }
        return super.getCreated();
    }

    @Override
    public void setCreated(Date created) {
        if (created == null) {
            return;
        }
        if (this.data != null) {
            this.data.set("CREATED", new Timestamp(created.getTime()));
        }
        super.setCreated(created);
    }

    /**
     * With a bean attached, this and the other creator and updater getters read only the bean,
     * returning null there even if Item holds a value.
     */
    @Override
    public String getCreatorname() {
        if (this.data != null) {
            return (String) this.data.get("CREATORNAME");
        }
        return super.getCreatorname();
    }

    @Override
    public void setCreatorname(String creatorname) {
        if (this.data != null) {
            this.data.set("CREATORNAME", creatorname);
        }
        super.setCreatorname(creatorname);
    }

    @Override
    public String getCreatornum() {
        if (this.data != null) {
            return (String) this.data.get("CREATORNUM");
        }
        return super.getCreatornum();
    }

    @Override
    public void setCreatornum(String creatornum) {
        if (this.data != null) {
            this.data.set("CREATORNUM", creatornum);
        }
        super.setCreatornum(creatornum);
    }

    @Override
    public String getUpdatorname() {
        if (this.data != null) {
            return (String) this.data.get("UPDATORNAME");
        }
        return super.getUpdatorname();
    }

    @Override
    public void setUpdatorname(String updatorname) {
        if (this.data != null) {
            this.data.set("UPDATORNAME", updatorname);
        }
        super.setUpdatorname(updatorname);
    }

    @Override
    public String getUpdatornum() {
        if (this.data != null) {
            return (String) this.data.get("UPDATORNUM");
        }
        return super.getUpdatornum();
    }

    @Override
    public void setUpdatornum(String updatornum) {
        if (this.data != null) {
            this.data.set("UPDATORNUM", updatornum);
        }
        super.setUpdatornum(updatornum);
    }

    /**
     * Formats with the pattern yyyy-MM-dd HH:mm:ss, e.g. "2001-02-03 04:05:06".
     */
    public String getUpdatedString() {
        if (this.getUpdated() == null) {
            return null;
        }
        return sdf.format(this.getUpdated());
    }

    /**
     * A blank or unparsable string leaves the updated date unchanged; parse errors are only
     * printed.
     */
    public void setUpdatedString(String updated) {
        try {
            if (updated == null || updated.trim().equals("")) {
                return;
            }
            setUpdated(sdf.parse(updated));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getCreatedString() {
        if (this.getCreated() == null) {
            return null;
        }
        return sdf.format(this.getCreated());
    }

    public void setCreatedString(String created) {
        try {
            if (created == null || created.trim().equals("")) {
                return;
            }
            setCreated(sdf.parse(created));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 记录简要信息
     * 
     * @return
     */
    public String outlineString() {
        // Any failure, such as a field with no type or a non-numeric pointnum, makes the whole
        // outline an empty string.
        try {
            ItemSerializer is = (ItemSerializer) GroovyObjectFactory
                    .getInstance().createObject(
                            "com.ixsatec.platform.ext.form.RecordSerializer");
            String xml = is.serialize(this);
            StringBuffer outline = new StringBuffer();
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(
                    xml)));
            NodeList nodes = XPathAPI.selectNodeList(document,
                    "/entry/content/record/*");
            // Only the first four elements (indexes 0 to 3) take part in the outline.
            for (int i = 0; i < nodes.getLength(); i++) {
                if (i > 3) {
                    break;
                }
                String nodeName = nodes.item(i).getNodeName();
                String fieldLabel = form.fieldLabel(nodeName);
                String fieldType = form.fieldType(nodeName);
                String fieldValue = nodes.item(i).getTextContent();
                // Number values are cut to pointnum decimals: "3.14159" with pointnum 2 gives
                // substring(0, 4) = "3.14"; with pointnum 0 it gives "3"; and "3.1" with pointnum
                // 2 is left alone because 1 + 2 is not below 3.
                if (fieldType.equals("number")) {
                    String pointNum = form.fieldAttr(nodeName, "pointnum");
                    int pn = Integer.parseInt(pointNum);
                    int pp = fieldValue.indexOf(".");
                    if (fieldValue.indexOf(".") > -1
                            && pp + pn < fieldValue.length())
                        fieldValue = fieldValue.substring(0, fieldValue
                                .indexOf(".")
                                + (pn == 0 ? -1 : pn) + 1);
                }
                // Values longer than 20 characters become their first 20 plus "...". This cut
                // happens before the placeholder check and the tree lookup, so both see the
                // shortened text.
                if (fieldValue.length() > 20) {
                    fieldValue = new StringBuilder(fieldValue.substring(0, 20))
                            .append("...").toString();
                }
                if (fieldValue.equals("请选择...")) {
                    fieldValue = "未选定";
                }
                if (fieldType.equals("tree")) {
                    fieldValue = this.getForm().treeNodeValue(nodeName,
                            fieldValue);
                }
                // Each entry is rendered as 【label】value followed by ", ", and the trailing
                // separator is stripped after the loop.
                outline.append(new StringBuilder("【").append(fieldLabel)
                        .append("】").append(fieldValue).append(", ")
                        .toString());
            }
            String str = outline.toString();
            if (str.endsWith(", ")) {
                return str.substring(0, str.length() - 2);
            }
            return str;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 记录转为列表
     * 
     * @return
     */
    public List<String> toList() {
        try {
            List<String> result = new ArrayList<String>();
            ItemSerializer is = (ItemSerializer) GroovyObjectFactory
                    .getInstance().createObject(
                            "com.ixsatec.platform.ext.form.RecordSerializer");
            result.add(this.getId());
            // Uses transform here, whereas headerList and outlineString use serialize.
            String xml = is.transform(this);
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(
                    xml)));
            NodeList nodes = XPathAPI.selectNodeList(document,
                    "/entry/content/record/*");
            for (int i = 0; i < nodes.getLength(); i++) {
                String nodeName = nodes.item(i).getNodeName();
                if ("true".equals(form.fieldAttr(nodeName, "inlist"))) {
                    String fieldValue = nodes.item(i).getTextContent();
                    // The placeholder option text becomes an empty cell.
                    if (fieldValue.equals("请选择...")) {
                        fieldValue = "";
                    }
                    result.add(fieldValue);
                }
            }
            result.add(this.getCreatedString());
            result.add(this.getUpdatedString());
            result.add(this.getCreatorname());
            result.add(this.getCreatornum());
            result.add(this.getUpdatorname());
            result.add(this.getUpdatornum());
            return result;
        } catch (Exception ex) {
            // Unlike outlineString, failures propagate as UnknownException.
            throw new UnknownException(ex.getMessage(), ex);
        }
    }

    /**
     * 记录表头
     * 
     * @return
     */
    public List<String> headerList() {
        try {
            List<String> result = new ArrayList<String>();
            ItemSerializer is = (ItemSerializer) GroovyObjectFactory
                    .getInstance().createObject(
                            "com.ixsatec.platform.ext.form.RecordSerializer");
            // This header sits above the id column that toList puts first.
            result.add("序号");
            String xml = is.serialize(this);
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(
                    xml)));
            NodeList nodes = XPathAPI.selectNodeList(document,
                    "/entry/content/record/*");
            for (int i = 0; i < nodes.getLength(); i++) {
                String nodeName = nodes.item(i).getNodeName();
                if ("true".equals(form.fieldAttr(nodeName, "inlist"))) {
                    String fieldLabel = form.fieldLabel(nodeName);
                    result.add(fieldLabel);
                }
            }
            // These six headers match, in order, the created, updated, creator name, creator id,
            // updater name and updater id values that close each toList row.
            result.add("创建时间");
            result.add("更新时间");
            result.add("创建人");
            result.add("创建人ID");
            result.add("更新人");
            result.add("更新人ID");
            return result;
        } catch (Exception ex) {
            throw new UnknownException(ex.getMessage(), ex);
        }
    }

    /**
     * Each call builds a fresh context from the "Record" directory with an empty Groovy Binding.
     */
    @Override
    public ItemContext getContext() {
        return ItemContextBuilder.createItemContext(ContextDirectory
                .getDirectory("Record"), new Binding());
    }

    public String getFullTextUpdated() {
        return fullTextUpdated;
    }

    public void setFullTextUpdated(String fullTextUpdated) {
        this.fullTextUpdated = fullTextUpdated;
    }

    public String getFullTextCreated() {
        return fullTextCreated;
    }

    public void setFullTextCreated(String fullTextCreated) {
        this.fullTextCreated = fullTextCreated;
    }

    public String getAbsoluteAttachmentPath() {
        String attachmentDir = SystemConfig.getInstance().getProperty(
                "attachment.base");
        String baseDir = new StringBuilder(String.valueOf(attachmentDir)).append("/").append(
                this.form.getId()).toString();
        // This call also refreshes this.attachmentPath from the bean, so the value appended below
        // is current.
        String ap = this.getAttachmentPath();
        if (ap == null || ap.trim().length() < 1) {
            // With no stored path, a new resource directory is created under base/formId, and its
            // path is saved in both the field and the bean.
            this.attachmentPath = AttachmentFileManager.createResourceDir(
                    baseDir);
            this.data.set("ATTACHMENTPATH", this.attachmentPath);
        }
        return new StringBuilder(baseDir).append(this.attachmentPath)
                .toString();
    }
}
