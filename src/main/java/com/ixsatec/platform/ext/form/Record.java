/*
 * Wraps one row of a form's table as a BasicDynaBean and exposes it as an Item. While a bean is
 * present, the overridden Item accessors read and write its ID, CREATED, UPDATED, creator, updator
 * and ATTACHMENTPATH columns; without one they fall back to Item's own fields. putData and
 * putDataByFieldLabel fill the bean in bulk, and for html fields they also load a file from under
 * the form's directory into the attachments map, but only after a containment check. Outline, row
 * and header views serialize the record through a serializer built by GroovyObjectFactory and walk
 * the children of /entry/content/record with XPath. The Form itself is not held: it is reloaded by
 * id on every getForm call.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.form.attachment.AttachmentFileManager;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.table.TableHelper;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemSerializer;
import com.ixsatec.platform.model.exception.ItemException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.BasicDynaBean;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Record extends Item {
	public static final long serialVersionUID = 8L;
	/**
	 * Transient, so it is not carried through Java serialization.
	 */
	private transient String action;
	private String fullTextUpdated;	
	private String fullTextCreated;
	
	private String fullTextFragmentedId;
	private String attachmentPath;//附件文件存放目录
	
	private String formId;
	
	private String customViewContent; // 自定义视图的临时展现内容
	
	// 当更新表单时，表明是否需要更新依赖字段
	private boolean updateDepend=false;
	
	// 缓存重算公式的出错信息
	private Map<String,EvalError> lastErrors=null;
	
	private boolean recalculateAll=false; // 强制重算所有字段
	
	private String recalculateFieldName=null; // 当前正在或者即将重算的字段名
	
	private Map<String,String> fieldValueList=null;
	
	/**
	 * Once set, this bean is the source of truth for the id, timestamps, creator, updator and
	 * attachment path. The overridden accessors write to it as well as to Item.
	 */
	private BasicDynaBean data;
	
	/**
	 * 获取该对象用来临时记录需要传递给更上层的业务对象的数据
	 */
	public Map<String,String> getFieldValueList() {
		// Created on first access, so callers can always add entries without checking for null.
		if(null==this.fieldValueList) {
			this.fieldValueList=new HashMap<String,String>();
		}
		return this.fieldValueList;
	}

	/**
	 * 强制重算所有字段，无论字段是否被引用
	 */
	public boolean isRecalculateAll() {
		return recalculateAll;
	}

	/**
	 * 设置是否强制重算
	 */
	public void setRecalculateAll(boolean recalculateAll) {
		this.recalculateAll = recalculateAll;
	}

	/**
	 * 重算公式时，记录下当前正在或者即将重算的字段名
	 */	
	public String getRecalculateFieldName() {
		return recalculateFieldName;
	}

	/**
	 * 设置当前正要重算的字段名称
	 */
	public void setRecalculateFieldName(String recalculateFieldName) {
		this.recalculateFieldName = recalculateFieldName;
	}

	/**
	 * 获取最近一次记录公式错误的信息
	 */
	public Map<String, EvalError> getLastErrors() {
		return lastErrors;
	}

	/**
	 * 记录公式错误的信息
	 */
	public void setLastErrors(Map<String, EvalError> lastErrors) {
		this.lastErrors = lastErrors;
	}

	public boolean isUpdateDepend() {
		return updateDepend;
	}

	public void setUpdateDepend(boolean updateDepend) {
		this.updateDepend = updateDepend;
	}

	public String getFullTextFragmentedId(){
		return this.fullTextFragmentedId;
	}
	public void setFullTextFragmentedId(String fullTextFragmentedId){
		this.fullTextFragmentedId = fullTextFragmentedId;
	}
	
	/**
	 * 返回自定义视图将要展现的内容
	 */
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

	/**
	 * 获取相对该数据表附件目录路径
	 */
	public String getAttachmentPath() {
		// Whenever a bean exists its value wins, even a null one, and the cached field is
		// refreshed from it.
		if(data!=null) {
			this.attachmentPath=(String)data.get("ATTACHMENTPATH");
		}
		return this.attachmentPath;
	}
	
	/**
	  * 设定相对该数据表附件目录路径
	  */
	public void setAttachmentPath(String attachmentPath) {
		// Both copies are updated, so getAttachmentPath returns the same value whether or not a
		// bean is present.
		if(this.data!=null) {
			this.data.set("ATTACHMENTPATH", attachmentPath);
		}
		this.attachmentPath=attachmentPath;
	}

	// 设置字段为表单不可见
	private List<String> notEditFieldNames =null;
	
	// 设置字段为表单不可见
	public List<String> getNotEditFieldNames() {
		// Like the other name lists below, this one is created lazily and returned live, so
		// callers mutate it in place. A setter given null resets it to a fresh empty list on the
		// next get.
		if(this.notEditFieldNames == null) {
			this.notEditFieldNames = new ArrayList<String>();
		}
		return this.notEditFieldNames;
	}

	// 设置字段为表单不可见
	public void setNotEditFieldNames(List<String> notEditFieldNames) {
		this.notEditFieldNames=notEditFieldNames;
	}
	
	//	设置字段为需要重算的字段
	
	private List<String> dependUpdateFieldNames;
	
	public List<String> getDependUpdateFieldNames() {
		if(this.dependUpdateFieldNames == null) {
			this.dependUpdateFieldNames = new ArrayList<String>();
		}
		return this.dependUpdateFieldNames;
	}

	public void setDependUpdateFieldNames(List<String> dependUpdateFieldNames) {
		this.dependUpdateFieldNames=dependUpdateFieldNames;
	}
	
	
	// 设置字段清空的字段
	private List<String> clearFieldNames;
	
	
	public List<String> getClearFieldNames() {
		if(this.clearFieldNames == null) {
			this.clearFieldNames = new ArrayList<String>();
		}
		return this.clearFieldNames;
	}

	public void setClearFieldNames(List<String> clearFieldNames) {
		this.clearFieldNames=clearFieldNames;
	}
	

	// 设置字段需要更新的字段
	
	private List<String> updateFieldNames;
	
	
	public List<String> getUpdateFieldNames() {
		if(this.updateFieldNames == null) {
			this.updateFieldNames = new ArrayList<String>();
		}
		return this.updateFieldNames;
	}

	public void setUpdateFieldNames(List<String> updateFieldNames) {
		this.updateFieldNames=updateFieldNames;
	}
	
	// 设置字段只读状态
	private List<String> notModifyFieldNames;
	
	public List<String> getNotModifyFieldNames() {
		if(this.notModifyFieldNames == null) {
			this.notModifyFieldNames = new ArrayList<String>();
		}
		return this.notModifyFieldNames;
	}

	public void setNotModifyFieldNames(List<String> notModifyFieldNames) {
		this.notModifyFieldNames=notModifyFieldNames;
	}
	
	private SimpleDateFormat sdf;
	
	/**
	 * Fails when the form's table has no bean class. Any exception becomes an ItemException, and
	 * the stack trace is printed only in debug mode.
	 */
	public Record(Form form){
		try {
			formId = form.getId();
			data = (BasicDynaBean)DatabaseModel.getInstance().createDynaBeanFor(
					String.valueOf(TableHelper.tableName(form.getTableId())),false);
		}
		catch (Exception ex) {
			if(SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			throw new ItemException("无法构造记录对象");
		}
	}		
		
	/**
	 * Leaves data null, so every overridden accessor uses the Item fields until setData supplies a
	 * bean.
	 */
	public Record(){
	}
	
	@SuppressWarnings("unchecked")
	public void putData(Map<String,Object> dataMap){
		String fieldName;
		BufferedReader br=null;
		for(String key : dataMap.keySet()){
			// The form field name is used only to find the field type; the value is stored under
			// the original key.
			fieldName = getForm().formFieldName(key);
			String fieldType = getForm().fieldType(fieldName);
			Object value = dataMap.get(key);
			if("html".equals(fieldType))
			{
				try{
					String formDir= SystemConfig.getInstance().getProperty("") +"/"+getForm().getId();
					// Built by plain concatenation of the form directory, the map's
					// ATTACHMENTPATH, the field name and the value. isInsideDir then rejects any
					// result that resolves outside formDir.
					String attachmentPath= formDir+(String)dataMap.get("ATTACHMENTPATH")+fieldName+"/"+value;  //读出附件路径
					if(isInsideDir(formDir, attachmentPath)){
					 br = new BufferedReader(new	InputStreamReader(new FileInputStream(attachmentPath),"UTF-8"));
					 String line = null;
					 StringBuffer htmlContent = new StringBuffer(); 
					 while ((line = br.readLine())!=null){    	
					 htmlContent.append(line+"\n");		    	
					 }
					 
					 String htmlFieldName = fieldName;
					 getAttachments().put(htmlFieldName, htmlContent.toString());
					 CloseHelper.closeReader(br);
					}
				}catch(Exception ex){
					CloseHelper.closeReader(br);
				}
			}
			data.set(key, value);
		}
	}
	
	
	public void set(String name,Object value){
		try{
			// Any exception from the bean is discarded, so a failed set leaves the record
			// unchanged.
			data.set(name, value);
		}catch(Exception ex){}
	}
	@SuppressWarnings("unchecked")
	public void putDataByFieldLabel(Map<String,? super Object> dataMap){
		String fieldName;
		BufferedReader br=null;
		for(String key : dataMap.keySet()){
			fieldName = getForm().fieldNameByLabel(key);
			// Labels that do not resolve to a field are skipped entirely, not stored.
			if(fieldName==null || fieldName.trim().length()==0) continue;
			String fieldType = getForm().fieldType(fieldName);
			Object value = dataMap.get(key);
			if("html".equals(fieldType))
			{
				try{
				String formDir= SystemConfig.getInstance().getProperty("") +"/"+getForm().getId();
				String attachmentPath= formDir+(String)dataMap.get("ATTACHMENTPATH")+fieldName+"/"+value;  //读出附件路径
				if(isInsideDir(formDir, attachmentPath)){
				br = new BufferedReader(new	InputStreamReader(new FileInputStream(attachmentPath),"UTF-8"));
				 String line = null;
				 StringBuffer htmlContent = new StringBuffer(); 
				 while ((line = br.readLine())!=null){    	
				 htmlContent.append(line+"\n");		    	
				 }

				 String htmlFieldName = fieldName;
				 getAttachments().put(htmlFieldName, htmlContent.toString());
				 CloseHelper.closeReader(br);
				}
				}
				catch(Exception ex){
					CloseHelper.closeReader(br);
				}
			}
			// Unlike putData, the value goes under the table column name derived from the field
			// name, not under the map key.
			data.set(getForm().tableFieldName(fieldName), value);
		}
	}
	
	/**
	 * Both paths are canonicalized before comparison. A separator is appended to the base, so for
	 * base /a/b the path /a/b/../bc resolves to /a/bc and is rejected, while /a/b/x is accepted.
	 */
	private static boolean isInsideDir(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	public Form getForm(){
		// A fresh load happens on each call, and the loops below call this several times per
		// field.
		return Form.load(formId);
	}
	
	public void setForm(Form form){
		this.formId=form.getId();
	}
	
	public BasicDynaBean getData(){
		return data;
	}
	
	
	public void setData(BasicDynaBean data){
		// Null is ignored, so an existing bean is never cleared. The setters below run only after
		// the bean is in place, so they also push values back into it.
		if(data == null) return;
		this.data = data;
		Object id = data.get("ID");
		// Goes through setId, so the ID is re-decoded to an Integer in the bean.
		this.setId(id==null?null:id.toString());
		this.setUpdated((Date)data.get("UPDATED"));
		this.setCreated((Date)data.get("CREATED"));
		this.setAttachmentPath((String)data.get("ATTACHMENTPATH"));
	}
	
	@Override
	public String getId(){
		// A non-null bean ID takes precedence over the id held by Item.
		if(data!=null){
			Object obj = data.get("ID");
			if(obj!=null) return obj.toString();
		}
		return super.getId();
	}
	
	@Override
	public void setId(String id){
		// A blank or null id clears the bean's ID column.
		if(id==null || id.trim().equals(""))
		{
			if(data!=null) data.set("ID", null);
			super.setId(id);
			return;
		}
		// Integer.decode accepts hex and octal forms, so "0x1F" is stored as 31 and "012" as 10. A
		// non-numeric id throws NumberFormatException before Item is updated.
		if(data!=null) data.set("ID", Integer.decode(id));
		super.setId(id);
	}
	
	@Override
	public Date getUpdated(){
		if(data!=null){
			// Stored values are Timestamps, which are Dates, so the cast holds for values written
			// by setUpdated.
			return (Date)data.get("UPDATED");
		}
		return super.getUpdated();
	}
	
	@Override
	public void setUpdated(Date updated){
		// Null is ignored, so these setters cannot clear a timestamp.
		if (updated==null) 
			return;
		
		if(data != null){
			// Converted to a Timestamp, keeping millisecond precision, so the bean holds a
			// JDBC-compatible value.
			data.set("UPDATED", new Timestamp(updated.getTime()));
		}
		super.setUpdated(updated);
	}
	
	@Override
	public Date getCreated(){
		if(data!=null){
			return (Date)data.get("CREATED");
		}
		return super.getCreated();
	}
	
	@Override
	public void setCreated(Date created){
		if (created==null) 
			return;
		
		if(data != null){
			data.set("CREATED", new Timestamp(created.getTime()));
		}
		super.setCreated(created);
	}
	
	@Override
	public String getCreatorname(){
		if(data!=null){
			return (String)data.get("CREATORNAME");
		}
		return super.getCreatorname();
	}	
	
	@Override
	public void setCreatorname(String creatorname){
		if(data != null){
			data.set("CREATORNAME", creatorname);
		}
		super.setCreatorname(creatorname);
	}
	
	@Override
	public String getCreatornum(){
		if(data!=null){
			return (String)data.get("CREATORNUM");
		}
		return super.getCreatornum();
	}	
	
	@Override
	public void setCreatornum(String creatornum){
		if(data != null){
			data.set("CREATORNUM", creatornum);
		}
		super.setCreatornum(creatornum);
	}	
	
	@Override
	public String getUpdatorname(){
		if(data!=null){
			return (String)data.get("UPDATORNAME");
		}
		return super.getUpdatorname();
	}
	
	@Override
	public void setUpdatorname(String updatorname){
		if(data != null){
			data.set("UPDATORNAME", updatorname);
		}
		super.setUpdatorname(updatorname);
	}
	
	@Override
	public String getUpdatornum(){
		if(data!=null){
			return (String)data.get("UPDATORNUM");
		}
		return super.getUpdatornum();
	}
	
	@Override
	public void setUpdatornum(String updatornum){
		if(data != null){
			data.set("UPDATORNUM", updatornum);
		}
		super.setUpdatornum(updatornum);
	}
	
	
	public String getUpdatedString(){
		if (getUpdated() == null)
			return null;
		
		return getSdf().format(getUpdated());
	}
	
	private SimpleDateFormat getSdf(){
		// One formatter per record, created on first use and shared by all four string accessors.
		if (sdf == null)
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		return sdf;
	}
	
	/**
	 * Blank input is ignored. A parse failure prints a stack trace and leaves the timestamp
	 * unchanged.
	 */
	public void setUpdatedString(String updated){
		try{
			if (updated == null || updated.trim().equals(""))
				return;
			
			setUpdated(getSdf().parse(updated));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public String getCreatedString(){
		if (getCreated() == null)
			return null;
		
		return getSdf().format(getCreated());
	}
	
	public void setCreatedString(String created){
		try{
			if (created == null || created.trim().equals(""))
				return;
			
			setCreated(getSdf().parse(created));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public String outlineString(){
		try{
			ItemSerializer is = (ItemSerializer)GroovyObjectFactory.getInstance()
						.createObject("com.ixsatec.platform.ext.form.RecordSerializer");
			String xml = is.serialize(this);
			StringBuffer outline = new StringBuffer();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			NodeList nodes = XPathAPI.selectNodeList(document , "/entry/content/record/*");
			// Only the first four child elements contribute, since i runs from 0 to 3.
			for(int i=0; i<nodes.getLength() && i<=3; i++){
				String nodeName = nodes.item(i).getNodeName();

				String fieldLabel = getForm().fieldLabel(nodeName);
				String fieldType = getForm().fieldType(nodeName);

				String fieldValue = nodes.item(i).getTextContent();
				if (fieldType.equals("number")){
					String pointNum = getForm().fieldAttr(nodeName, "pointnum");
					
					// Truncates to pointnum decimals without rounding. For "12.3456" with pointnum
					// 2, pp is 2 and 2+2 < 7, giving substring(0,5) = "12.34". With pointnum 0 the
					// -1 drops the point, giving "12".
					int pn = Integer.parseInt(pointNum);
					int pp = fieldValue.indexOf(".");
					if (fieldValue.indexOf(".") > -1 && pp+pn < fieldValue.length())
						fieldValue = fieldValue.substring(0, fieldValue.indexOf(".")+ (pn==0?-1:pn)+1);
				}

				// Long values are cut to 20 characters plus "...". This happens before the tree
				// lookup, so tree values are looked up from the possibly shortened text.
				if (fieldValue.length() > 20)
					fieldValue = fieldValue.substring(0, 20) + "...";
				if (fieldValue.equals("请选择...")) fieldValue = "未选定";

				if (fieldType.equals("tree")){
					fieldValue = getForm().treeNodeValue(nodeName, fieldValue);
				}
					
				outline.append("【"+fieldLabel+"】"+fieldValue+", ");
			}

			String str = outline.toString();
			// Removes the trailing separator left by the last field. Any failure in this method
			// yields an empty string.
			if (str.endsWith(", ")) return str.substring(0, str.length()-2);
			else return str;
			
		}
		catch(Exception ex){
			return "";
		}
	}
	
	public List<String> toList(){
		try{
			List<String> result = new ArrayList<String>();
			ItemSerializer is = (ItemSerializer)GroovyObjectFactory.getInstance()
						.createObject("com.ixsatec.platform.ext.form.RecordSerializer");
			
			// The record id is always the first column, matching the first header in headerList.
			result.add(getId());
			
			// Uses transform, while outlineString and headerList use serialize. Field columns come
			// only from elements whose inlist attribute is exactly "true".
			String xml = is.transform(this);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			NodeList nodes = XPathAPI.selectNodeList(document , "/entry/content/record/*");
			for(int i=0; i<nodes.getLength(); i++){
				String nodeName = nodes.item(i).getNodeName();
				if (!"true".equals(getForm().fieldAttr(nodeName, "inlist"))) continue;
				
				String fieldValue = nodes.item(i).getTextContent();
				// The select prompt value becomes an empty cell here, but outlineString shows
				// another label instead.
				if (fieldValue.equals("请选择...")) fieldValue = "";
				result.add(fieldValue);
			}
			
			// The six trailing columns follow the same order as the fixed headers appended in
			// headerList.
			result.add(getCreatedString());
			result.add(getUpdatedString());

			result.add(getCreatorname());
			result.add(getCreatornum());
			result.add(getUpdatorname());
			result.add(getUpdatornum());

			return result;
		}
		catch(Exception ex){
			// Any failure, including XML parsing, is rethrown as UnknownException with the cause
			// kept.
			throw new UnknownException(ex.getMessage(), ex);
		}
	}	
	
	public List<String> headerList(){
		try{
			List<String> result = new ArrayList<String>();
			ItemSerializer is = (ItemSerializer)GroovyObjectFactory.getInstance()
						.createObject("com.ixsatec.platform.ext.form.RecordSerializer");
			
			result.add("序号");
			
			String xml = is.serialize(this);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			NodeList nodes = XPathAPI.selectNodeList(document, "/entry/content/record/*");
			for(int i=0; i<nodes.getLength(); i++){
				String nodeName = nodes.item(i).getNodeName();
				if (!"true".equals(getForm().fieldAttr(nodeName, "inlist"))) continue;
				
				result.add(getForm().fieldLabel(nodeName));
			}
			
			result.add("创建时间");
			result.add("更新时间");
			result.add("创建人");
			result.add("创建人ID");
			result.add("更新人");
			result.add("更新人ID");
			
			return result;
		}
		catch(Exception ex){
			throw new UnknownException(ex.getMessage(), ex);
		}
		
	}
	
	@Override
	public ItemContext getContext(){
		// Each call builds a new context with an empty Binding, so nothing is shared between
		// calls.
		return ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Record"), new Binding());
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
	
	public String getAbsoluteAttachmentPath(){
		String attachmentDir=SystemConfig.getInstance().getProperty("attachment.base");
		String baseDir=attachmentDir+"/"+getForm().getId();
		String ap=getAttachmentPath();
		// When no relative path is set yet, a resource directory is created under the form's base
		// directory and recorded in the bean. This branch requires a bean.
		if(ap==null || ap.trim().length()<1){
			this.attachmentPath=AttachmentFileManager.createResourceDir(baseDir);
			this.data.set("ATTACHMENTPATH", this.attachmentPath);
		}
		// The base and the relative path are joined with no separator between them.
		return baseDir+this.attachmentPath;
	}
	
	public String getAttachmentContent(String fieldName){
		return RecordPersister.loadAttachmentContent(this,fieldName);
	}
	
	@Override
	public int hashCode() {
		// Hashes a copy of the bean's property map. Records with equal column values hash alike,
		// and a record without a bean hashes as an empty map, which is 0.
		Map map=new HashMap();
		if(this.data!=null) map.putAll(this.data.getMap());
		return map.hashCode();
	}

}
