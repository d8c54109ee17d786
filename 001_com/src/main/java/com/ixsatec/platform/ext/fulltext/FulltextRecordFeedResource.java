/*
 * Serves a read-only text/xml feed of full-text search results for one space or for one form. The
 * constructor reads the space id from the request attributes, and the search text, form id, start
 * and limit from the query attribute. It also builds form and space filters from the current
 * security context. represent runs the matching FulltextSearcher method with these values and
 * passes the page of records and the total hit count to serialize. serialize writes each record as
 * an entry with its metadata and an HTML content block of its non-system fields.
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

public class FulltextRecordFeedResource extends Resource {

	private String spaceId;

	private String formId;

	/**
	 * Search text from the "bq" parameter; null or blank text makes either search return no
	 * records.
	 */
	private String queryTxt;

	/**
	 * Zero-based index of the first hit to return; together with limit it selects hits start
	 * through start+limit-1.
	 */
	private int start;

	private int limit;

	/**
	 * Per-form restrictions for the current user, passed to both searches, where a filter can also
	 * restrict hits to the user's own records.
	 */
	private Set<FormFilter> filters;

	/**
	 * Space ids to leave out when the search runs across all spaces with space id "-1".
	 */
	private Set<String> spaceFilters;

	public FulltextRecordFeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		// Only a text/xml variant is offered, and the resource is marked non-modifiable, so it
		// serves reads only.
		this.getVariants().add(new Variant(MediaType.TEXT_XML));
		setModifiable(false);
		this.spaceId = (String) request.getAttributes().get("spaceId");
		URIInstance inst = new URIInstance();
		// The raw query attribute is parsed by URIInstance, and the named parameters below are
		// read from it.
		inst.setUri((String) request.getAttributes().get("query"));
		this.queryTxt = inst.getString("bq");
		this.formId = inst.getString("formId");
		this.start = inst.getInteger("start");
		this.limit = inst.getInteger("limit");

		// Security context placed in the request attributes by the login filter; the filters are
		// built from it and the space id, and spaceFilters is read from the same builder
		// afterwards.
		SecurityContext sc = (SecurityContext) request.getAttributes().get(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
		FormFilterBuilder ffb = new FormFilterBuilder();
		this.filters = ffb.buildFormFilter(sc, this.spaceId);
		this.spaceFilters = ffb.getSpaceFilters();
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		Representation result = null;
		try {
			FulltextSearcher searcher = new FulltextSearcher();
			List<Record> records = null;
			// A form id narrows the search to that form's index table, so the form is loaded to
			// get its table id; otherwise the whole space, or every space for "-1", is searched.
			if (formId != null) {
				Form form = new Form();
				form.setId(formId);
				form = (Form) form.getContext().load(form);
				records = searcher.searchInForm(this.filters, form.getTableId(), queryTxt, start, limit);
			} else {
				records = searcher.searchInSpace(this.spaceId, this.spaceFilters, this.filters, queryTxt, start, limit);
			}

			// The total is read from the searcher after the search, so it counts every hit, not
			// just the records on this page.
			result = new StringRepresentation(serialize(records, searcher.getTotalCount()), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
		} catch (Exception ex) {
			// On any failure the trace is printed and null is returned.
			ex.printStackTrace();
		} finally {
			// The transaction context is closed on success and on failure, after the form load and
			// search above.
			TransactionContext.close();
		}
		return result;
	}

	/**
	 * Builds the feed as one string: a totalCount element followed by one entry per record in list
	 * order; an empty list gives a feed with only the count.
	 */
	protected String serialize(List<Record> records, int totalCount) {
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
		xml.append("<feed>");
		xml.append("<totalCount>").append(totalCount).append("</totalCount>");
		for (Record record : records) {
			xml.append("<entry>");
			xml.append("<id>").append(record.getId() + "</id>");
			// Metadata values can carry highlight markup from the searcher, so they go into CDATA
			// unescaped instead of being escaped.
			xml.append("<updated><![CDATA[").append(record.getFullTextUpdated() + "]]></updated>");
			xml.append("<created><![CDATA[").append(record.getFullTextCreated() + "]]></created>");
			xml.append("<updatorname><![CDATA[").append(record.getUpdatorname() + "]]></updatorname>");
			xml.append("<creatorname><![CDATA[").append(record.getCreatorname() + "]]></creatorname>");
			xml.append("<updatornum><![CDATA[").append(record.getUpdatornum() + "]]></updatornum>");
			xml.append("<creatornum><![CDATA[").append(record.getCreatornum() + "]]></creatornum>");

			xml.append("<formId>").append(record.getForm().getId() + "</formId>");
			xml.append("<spaceId>").append(record.getForm().getSpaceId() + "</spaceId>");
			// Labels are plain text and are escaped, so markup characters in a label cannot break
			// the feed.
			xml.append("<formLabel>").append(escapeMarkup(record.getForm().getLabel()) + "</formLabel>");
			xml.append("<spaceLabel>").append(escapeMarkup(record.getForm().getSpaceLabel()) + "</spaceLabel>");
			// All field spans of a record are HTML inside this one CDATA section, which is closed
			// after the field loop.
			xml.append("<content type=\"html\"><![CDATA[");

			for (DynaProperty prop : record.getData().getDynaClass().getDynaProperties()) {
				// Hidden system columns are skipped first; the remaining column names are mapped
				// to form field names, and system fields are then skipped as well.
				if (!TableConstants.isSystemHiddenField(prop.getName())) {
					String fieldName = TableConstants.formFieldName(prop.getName());
					if (!TableConstants.isSystemField(fieldName)) {
						String value = (String) record.getData().get(prop.getName());
						// A field with no value still gets a label and an empty value span.
						if (value == null)
							value = "";

						String fieldLabel = record.getForm().fieldLabel(fieldName);
						xml.append("<span class=fieldLabel>【").append(escapeMarkup(fieldLabel) + "】</span>");
						// Highlighted values are written unescaped, and each "]]>" inside them is
						// split across two CDATA sections so it cannot end the content section
						// early.
						xml.append("<span class=fieldValue>");
						// highlighted fragments are kept whole, plain values are truncated
						if (value.indexOf("highlightedText") > -1)
							xml.append(value.replace("]]>", "]]]]><![CDATA[>"));
						else {
							// Truncation happens before escaping, so an entity is never cut in
							// half; a 25-character value keeps its first 20 characters plus "...",
							// 23 in all.
							if (value.length() > 20)
								value = value.substring(0, 20) + "...";

							// Escaping turns any bold tags in the value into text, and the two
							// replaces turn just those tags back into markup.
							xml.append(escapeMarkup(value).replace("&lt;b&gt;", "<b>").replace("&lt;/b&gt;", "</b>"));
						}

						xml.append("</span>");
					}
				}
			}
			xml.append("]]></content>");
			xml.append("</entry>");
		}
		xml.append("</feed>");

		return xml.toString();
	}

	/**
	 * String.valueOf turns null into "null". The ampersand is replaced first so the entities added
	 * next are not escaped again; "a<b" becomes "a&lt;b".
	 */
	private static String escapeMarkup(Object text) {
		String s = String.valueOf(text);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
