/*
 * Turns a form record, or a map of column values together with its form, into a Compass Resource
 * whose alias is the form's table id. Both builders add formTableId, spaceIdHashCode and formId,
 * then one property per non-hidden column with a non-null value, named after its form field.
 * webpage2 values outside the attachments prefix become attachment paths, and html fields are
 * rendered through HtmlTemplate from the record's attachment content. Other values are stored as
 * they are, and a field that fails is printed and skipped.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.html.HtmlTemplate;
import com.ixsatec.platform.ext.form.table.TableConstants;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.beanutils.DynaProperty;
import org.compass.core.Compass;
import org.compass.core.Resource;
import org.compass.core.ResourceFactory;

public class CompassResourceBuilder {

	/**
	 * @param record
	 * @return
	 */
	public static Resource buildResourceFromRecord(Record record) {
		Compass compass = CompassManager.getCompass();
		ResourceFactory resourceFactory = compass.getResourceFactory();
		Resource r=resourceFactory.createResource(record.getForm().getTableId());
		r.addProperty("formTableId", record.getForm().getTableId());
		// The space id must parse as a UUID; a failure here is outside the per-field try and
		// propagates to the caller.
		r.addProperty("spaceIdHashCode", UUID.fromString(record.getForm().getSpaceId()).hashCode());
		r.addProperty("formId", record.getForm().getId());
		for(DynaProperty prop:record.getData().getDynaClass().getDynaProperties()){
			if(TableConstants.isSystemHiddenField(prop.getName()))continue;
			String fieldName=TableConstants.formFieldName(prop.getName());
			String fieldType=record.getForm().fieldType(fieldName);
			Object value=record.getData().get(prop.getName());
			if(value!=null) {
				try{
					// With form id F, attachment path /att/, field doc and value a.html, the
					// property is /F/att/doc/a.html.
					if("webpage2".equals(fieldType)&&!value.toString().startsWith("/magicflu/html/form/attachments")){
						r.addProperty(fieldName, "/"+record.getForm().getId()+record.getAttachmentPath()+fieldName+"/"+value);
					}else if("html".equals(fieldType)){
						try{
							String html=(String)record.getAttachments().get(fieldName);
							if(html==null)html="";
							// Strips a CDATA wrapper: 9 is the length of "<![CDATA[" and 3 is the
							// length of "]]>".
							if(html.startsWith("<![CDATA[")&&html.endsWith("]]>"))html=html.substring(9, html.length()-3);
							HtmlTemplate ht=new HtmlTemplate();
							ht.setRecord(record);
							ht.setTemplate(html);
							html=ht.process(true);
							r.addProperty(fieldName, html);
						}catch(Exception ex){
							r.addProperty(fieldName, "");
						}
					}else r.addProperty(fieldName, value);
				}catch(Exception ex){
					System.out.println("CompassResourceBuilder.buildResourceFromRecord: "+ex.getMessage());
				}
			}
		}
		
		return r;
	}
	
	public static Resource buildResourceFromHashMap(Map<String, Object> data, Form form) {
		Compass compass = CompassManager.getCompass();
		ResourceFactory resourceFactory = compass.getResourceFactory();
		Resource r=resourceFactory.createResource(form.getTableId());
		r.addProperty("formTableId", form.getTableId());
		r.addProperty("spaceIdHashCode", UUID.fromString(form.getSpaceId()).hashCode());
		r.addProperty("formId", form.getId());
		for(String key:data.keySet()){
			if(TableConstants.isSystemHiddenField(key))continue;
			String fieldName=TableConstants.formFieldName(key);
			String fieldType=form.fieldType(fieldName);
			Object value=data.get(key);
			if(value!=null) {
				try{
					if("webpage2".equals(fieldType)&&!value.toString().startsWith("/magicflu/html/form/attachments")){
						// Here the attachment path comes from the ATTACHMENTPATH entry of the same
						// map.
						r.addProperty(fieldName, "/"+form.getId()+(String)data.get("ATTACHMENTPATH")+fieldName+"/"+value);
					}else if("html".equals(fieldType)){
						try{
							// A temporary Record built from the map supplies the attachments and
							// template context, as in buildResourceFromRecord.
							Record record=new Record(form);
							record.putData(data);
							String html=(String)record.getAttachments().get(fieldName);
							if(html==null)html="";
							if(html.startsWith("<![CDATA[")&&html.endsWith("]]>"))html=html.substring(9, html.length()-3);
							HtmlTemplate ht=new HtmlTemplate();
							ht.setRecord(record);
							ht.setTemplate(html);
							html=ht.process(true);
							r.addProperty(fieldName, html);
						}catch(Exception ex){
							r.addProperty(fieldName, "");
						}
					}else r.addProperty(fieldName, value);
				}catch(Exception ex){
					System.out.println("CompassResourceBuilder.buildResourceFromHashMap: "+ex.getMessage());
				}
			}
		}
		
		return r;
	}
	
}
