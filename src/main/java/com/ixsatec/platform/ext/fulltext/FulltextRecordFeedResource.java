/*
 * Serves a read-only fulltext search feed as UTF-8 XML. The constructor reads spaceId and a query
 * string (bq, formId, start, limit) from the request. It then gets form and space filters from the
 * caller's security context, building and caching them there on first use. represent searches
 * either within one form or across a space, and serialize writes the total count and one entry per
 * record, with the record's visible fields rendered as HTML inside CDATA. The transaction context
 * is closed after every represent call.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;

import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.DynaProperty;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * Resource，用于全文检索
 * （请参考org.restlet.resource实现类的签名）
 */
public class FulltextRecordFeedResource extends Resource{
	
	private String spaceId;
	private String formId;
	private String queryTxt;
	private int start;
	private int limit;
	private Set<FormFilter> filters;
	private Set<String> spaceFilters;
	
	public FulltextRecordFeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		// NOTE: Only return an XML document
		getVariants().add(new Variant(MediaType.TEXT_XML));
		setModifiable(false);
		
		spaceId = (String)request.getAttributes().get("spaceId");
		URIInstance inst = new URIInstance();
		inst.setUri((String)request.getAttributes().get("query"));
		this.queryTxt = inst.getString("bq");
		this.formId = inst.getString("formId");
		this.start = inst.getInteger("start");
		this.limit = inst.getInteger("limit");

		
		SecurityContext sc = (SecurityContext)request.getAttributes().get(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
		
		//fetch filters from cache
		this.filters = sc.getFullTextFormFilters(spaceId);
		
		// On a cache miss, FormFilterBuilder builds both filter sets and the form filters are
		// stored on the security context. Space filters are stored only when spaceId is "-1",
		// while the else branch reads them from the context whatever spaceId is.
		if(this.filters == null){
			FormFilterBuilder ffb = new FormFilterBuilder();
			
			this.filters = ffb.buildFormFilter(sc, this.spaceId);
			this.spaceFilters  = ffb.getSpaceFilters();
			
			sc.setFullTextFormFilters(this.spaceId, this.filters);
			if("-1".equals(this.spaceId)) sc.setFullTextSpaceFilters(this.spaceFilters);
		}else{
			this.filters = sc.getFullTextFormFilters(this.spaceId);
			this.spaceFilters = sc.getFullTextSpaceFilters();
		}
		
	}
	
	public Representation represent(Variant variant) throws ResourceException {
		Representation result = null;
		
		try {
			
			FulltextSearcher searcher = new FulltextSearcher();
			
			List<Record> records = null;
			
			// A formId in the query restricts the search to that form using the form filters only;
			// otherwise the whole space is searched with both filter sets.
			if(this.formId!= null){
				Form form = Form.load(formId);
				
				records = searcher.searchInForm(this.filters, form, this.queryTxt, this.start, this.limit);
			}else
				records = searcher.searchInSpace(this.spaceId, this.spaceFilters, this.filters, queryTxt, start, limit);
			
			
			// The total count is read from the same searcher after the search has run, alongside
			// the start/limit page of records.
			result = new StringRepresentation(serialize(records, searcher.getTotalCount()), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			TransactionContext.close();
		}
		
		// Reached only when an exception was printed, so the caller receives null rather than an
		// error.
		return result;
	}
	
	
	protected String serialize(List<Record> records, int totalCount){		
		
		
		StringBuffer xml = new StringBuffer();
		
		
		
		xml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
		xml.append("<feed>");
		//写分页记录数
		xml.append("<totalCount>");
		xml.append(totalCount);
		xml.append("</totalCount>");
		
		
		//写入表单
		for(Record record : records){
			xml.append("<entry>");
			xml.append("<id>" + record.getId() + "</id>");
			xml.append("<fulltextId><![CDATA[" + record.getFullTextFragmentedId() + "]]></fulltextId>");
			xml.append("<updated><![CDATA[" + record.getFullTextUpdated() + "]]></updated>");
			xml.append("<created><![CDATA[" + record.getFullTextCreated()+ "]]></created>");
			xml.append("<updatorname><![CDATA[" + record.getUpdatorname() + "]]></updatorname>");
			xml.append("<creatorname><![CDATA[" + record.getCreatorname()+ "]]></creatorname>");
			
			xml.append("<updatornum><![CDATA[" + record.getUpdatornum() + "]]></updatornum>");
			xml.append("<creatornum><![CDATA[" + record.getCreatornum()+ "]]></creatornum>");
			
			xml.append("<formId>" + record.getForm().getId() + "</formId>");
			xml.append("<spaceId>" + record.getForm().getSpaceId() + "</spaceId>");
			xml.append("<formLabel>" + escapeXml(record.getForm().getLabel()) + "</formLabel>");
			xml.append("<spaceLabel>" + escapeXml(record.getForm().getSpaceLabel()) + "</spaceLabel>");
			
			
			// Each entry's field label and value spans are written as HTML inside a single CDATA
			// section.
			xml.append("<content type=\"html\"><![CDATA[");
			
			for(DynaProperty prop : record.getData().getDynaClass().getDynaProperties()){
				
				//过滤系统隐藏字段
				if(TableConstants.isSystemHiddenField(prop.getName()))
					continue;
				
				// Data property names are mapped to form field names, which key the type,
				// system-field and label lookups below.
				String fieldName = record.getForm().formFieldName(prop.getName());
				String fieldType = record.getForm().fieldType(fieldName);
				
				//过滤引用字段，嵌入字段，系统字段
				if("reference".equals(fieldType) || "embed".equals(fieldType) ||  TableConstants.isSystemField(fieldName))
					continue;
				
				String value = (String)record.getData().get(prop.getName());
				if(value == null)
					value = "";
				
				String fieldLabel = record.getForm().fieldLabel(fieldName);
				xml.append("<span class=fieldLabel>【" + fieldLabel + "】</span>");
				xml.append("<span class=fieldValue>");
				// Already-highlighted values are written unescaped. Any "]]>" inside becomes
				// "]]]]><![CDATA[>", which ends the section after "]]" and reopens it before ">",
				// so the value cannot close the CDATA early.
				if(value.indexOf("highlightedText") > -1)
					xml.append(value.replace("]]>", "]]]]><![CDATA[>"));
				else{
					// Other values are cut to 20 characters plus "...", so a 25-character value
					// keeps only its first 20. After escaping, only <b> and </b> are turned back
					// into tags.
					if(value.length() > 20)
						value = value.substring(0, 20) + "...";
					//检索词的高亮标记保留
					xml.append(escapeXml(value).replace("&lt;b&gt;", "<b>").replace("&lt;/b&gt;", "</b>"));
				}
					
				xml.append("</span>");
				
				
			}
			
			xml.append("]]></content>");
			
			xml.append("</entry>");
			
		}
		
		xml.append("</feed>");
		
		return xml.toString();
	}
	
	/**
	 * Null passes through and prints as "null" when concatenated. & is replaced first so later
	 * entities are not re-escaped, e.g. "<" gives "&lt;" and not "&amp;lt;".
	 */
	private static String escapeXml(String s){
		if(s == null)
			return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
}
