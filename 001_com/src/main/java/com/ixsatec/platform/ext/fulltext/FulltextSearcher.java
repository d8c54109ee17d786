/*
 * Runs Compass full-text queries and turns each hit in the requested page into a Record with
 * highlighted metadata and field values. Both search methods escape and boost the raw text through
 * parseQuery and return an empty list for blank text. They then open a session and build filters
 * on form table id, creator number and space id hash. The query runs inside a transaction that is
 * committed after the page is read and rolled back on failure, and the session is closed at the
 * end. Each search stores the full hit count in totalCount, which callers read after the call, so
 * an instance holds the count of its latest search.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.workspace.Workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.compass.core.Compass;
import org.compass.core.CompassHits;
import org.compass.core.CompassQueryBuilder;
import org.compass.core.CompassQueryFilter;
import org.compass.core.CompassQueryFilterBuilder;
import org.compass.core.CompassSession;
import org.compass.core.CompassTransaction;
import org.compass.core.Resource;
import org.compass.core.lucene.engine.LuceneSearchEngineInternalSearch;
import org.compass.core.lucene.util.LuceneHelper;

public class FulltextSearcher {
	
	/**
	 * Hit count of the latest search, set before paging; it keeps its previous value, 0 on a new
	 * instance, when a search returns before querying.
	 */
	private int totalCount;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public FulltextSearcher() {
	}

	/**
	 * Searches one form's index table. If filters is non-empty, the form must have a filter of its
	 * own or nothing is returned, and such a filter marked createdByMe adds a creator-number
	 * restriction.
	 */
	public List<Record> searchInForm(Set<FormFilter> filters,String formTableId, String queryTxt, int start, int limit) {
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		List<Record> ids = new ArrayList<Record>();
		try {

			// Blank text returns before a session is opened, so the finally block finds nothing to
			// close.
			queryTxt = parseQuery(queryTxt);
			if (queryTxt.equals("")) {
				return ids;
			}

			session = compass.openSession();
			CompassQueryBuilder queryBuilder = session.queryBuilder();

			// Equal inclusive bounds make the range filter match exactly this table id.
			CompassQueryFilter formFilter = session.queryFilterBuilder().between("formTableId", formTableId, formTableId, true, true);
			FormFilter match = null;
			// The loop does not break, so if several filters share this table id the last one
			// wins.
			for (FormFilter f : filters) {
				if (formTableId.equals(f.getFormTableId())) {
					match = f;
				}
			}
			// An empty filter set means no restriction, while a non-empty set without this table
			// means the form's records are not returned.
			if (match == null && !filters.isEmpty()) {
				return ids;
			}
			if (match != null && match.createdByMe()) {
				CompassQueryFilter creatorFilter = session.queryFilterBuilder().between("creatornum", match.getCreatorNum(), match.getCreatorNum(), true, true);
				formFilter = session.queryFilterBuilder().bool().and(formFilter).and(creatorFilter).toFilter();
			}

			tx = session.beginTransaction();
			// With the AND default operator every boosted term must occur in a hit.
			CompassHits hits = queryBuilder.queryString(queryTxt).useAndDefaultOperator().toQuery().setFilter(formFilter).hits();
			totalCount = hits.getLength();

			// Paging example: start 20, limit 10 and 25 hits read indices 20 to 24, five records.
			int startIndex = start;
			int endIndex = start + limit;

			for (int i = startIndex; i < totalCount && i < endIndex; i++) {
				Resource r = hits.resource(i);
				String formId = r.getValue("formId");
				Form form = new Form();
				form.setId(formId);
				// Each hit's form is loaded so the Record has its field names, types and labels.
				form = (Form) form.getContext().load(form);
				Record record = new Record(form);

				String recordId = r.getValue("id");
				record.setId(recordId);

				// Each metadata field takes the highlighted fragment when there is one, and the
				// stored value otherwise; the creator and updator numbers are never highlighted.
				String updated = hits.highlighter(i).fragment("updated");
				record.setFullTextUpdated((updated == null) ? r.getValue("updated") : updated);

				String created = hits.highlighter(i).fragment("created");
				record.setFullTextCreated((created == null) ? r.getValue("created") : created);

				String creatorname = hits.highlighter(i).fragment("creatorname");
				record.setCreatorname((creatorname == null) ? r.getValue("creatorname") : creatorname);
				record.setCreatornum(r.getValue("creatornum"));

				String updatorname = hits.highlighter(i).fragment("updatorname");
				record.setUpdatorname((updatorname == null) ? r.getValue("updatorname") : updatorname);
				record.setUpdatornum(r.getValue("updatornum"));
				
				// A probe filter holding only this table id is checked against filters; when
				// filters contains it, only the form's list fields are filled, otherwise all of
				// its fields.
				List<String> fieldNames= null;
				FormFilter filter = new FormFilter();
				filter.setFormTableId(form.getTableId());
				if(filters.contains(filter)){
					fieldNames= form.getFieldNamesInList();
				}else{
					fieldNames = form.getFieldNames();
				}
				for (String fieldName : fieldNames) {
					if (!TableConstants.isSystemField(fieldName)) {
						// Fields of type "comment" are left out of the record data.
						if (!"comment".equals(form.fieldType(fieldName))) {
							try {
								StringBuffer sb = new StringBuffer();
								// Fragments are joined with no separator, with the stored value
								// used in place of a null fragment; any failure leaves this field
								// empty but keeps the record.
								for (String value : hits.highlighter(i).fragments(fieldName)) {
									sb.append(value = (value == null) ? r.getValue(fieldName) : value);
								}
								record.getData().set(TableConstants.tableFieldName(fieldName), sb.toString());
							} catch (Exception ex) {
								record.getData().set(TableConstants.tableFieldName(fieldName), "");
							}
						}
					}
				}

				ids.add(record);
			}

			// The transaction is committed only after the whole page is read, because hits and
			// highlighters are used inside it.
			tx.commit();

		} catch (Exception ex) {
			// On failure the list built so far is returned, and the transaction is rolled back if
			// it was begun.
			ex.printStackTrace();
			if (tx != null) {
				tx.rollback();
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return ids;
	}

	/**
	 * Escapes Lucene query syntax and boosts terms by position. Backslashes are doubled first so
	 * that the backslashes added by later steps are not doubled again; "a+b" becomes "a\+b" and
	 * "x:y" becomes "x\:y".
	 */
	protected String parseQuery(String queryTxt) {
		// Null or blank text becomes empty, which yields an empty result that makes both searches
		// return no records.
		if (queryTxt == null || queryTxt.trim().equals("")) {
			queryTxt = "";
		}

		queryTxt = queryTxt.trim();
		String parsedQuery = queryTxt.replaceAll("\\\\", "\\\\\\\\");
		parsedQuery = parsedQuery.replaceAll("\\+", "\\\\+");
		parsedQuery = parsedQuery.replaceAll("\\-", "\\\\-");
		parsedQuery = parsedQuery.replaceAll("\\&\\&", "\\\\&&");
		parsedQuery = parsedQuery.replaceAll("\\|\\|", "\\\\||");
		parsedQuery = parsedQuery.replaceAll("\\!", "\\\\!");
		parsedQuery = parsedQuery.replaceAll("\\(", "\\\\(");
		parsedQuery = parsedQuery.replaceAll("\\)", "\\\\)");
		parsedQuery = parsedQuery.replaceAll("\\{", "\\\\{");
		parsedQuery = parsedQuery.replaceAll("\\}", "\\\\}");
		parsedQuery = parsedQuery.replaceAll("\\[", "\\\\[");
		parsedQuery = parsedQuery.replaceAll("\\]", "\\\\]");
		parsedQuery = parsedQuery.replaceAll("\\^", "\\\\^");
		parsedQuery = parsedQuery.replaceAll("\"", "\\\\\"");
		parsedQuery = parsedQuery.replaceAll("~", "\\\\~");
		parsedQuery = parsedQuery.replaceAll("\\*", "\\\\*");
		parsedQuery = parsedQuery.replaceAll("\\?", "\\\\?");
		parsedQuery = parsedQuery.replaceAll(":", "\\\\:");
		parsedQuery = parsedQuery.replaceAll("\\\\", "\\\\");

		StringBuffer sb = new StringBuffer();
		String[] parts = parsedQuery.split("\\s+");
		// The counter halves before each term while it is above 2, so boosts run 4, 2, 2 and so
		// on; "foo bar baz" gives "foo^4 bar^2 baz^2 " with a trailing space.
		int counter = 8;
		for (String part : parts) {
			if (counter > 2)
				counter = counter / 2;
			// Empty text splits into one empty part, which is skipped, so empty input returns
			// empty text.
			if (!part.trim().equals("")) {
				sb.append(part + "^" + counter + " ");
			}
		}
		return sb.toString();
	}

	/**
	 * Searches one space, or all spaces except filteredSpaceIds when spaceId is "-1". Space and
	 * form restrictions are collected in boolean filter builders and applied only when they hold
	 * something.
	 */
	public List<Record> searchInSpace(String spaceId,Set<String> filteredSpaceIds, Set<FormFilter> filters,String queryTxt, int start, int limit) {
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		List<Record> ids = new ArrayList<Record>();
		try {

			queryTxt = parseQuery(queryTxt);
			if(queryTxt.equals("")){
				return ids;
			}
			session = compass.openSession();
			CompassQueryBuilder queryBuilder = session.queryBuilder();

			// queryFilterBuilder gathers the AND of all restrictions, while
			// queryFilterSpaceBuilder collects the excluded spaces separately until the query is
			// built.
			CompassQueryFilterBuilder.CompassBooleanQueryFilterBuilder queryFilterBuilder = session.queryFilterBuilder().bool();
			boolean hasSpaceFilters = false;
			CompassQueryFilterBuilder.CompassBooleanQueryFilterBuilder queryFilterSpaceBuilder = session.queryFilterBuilder().bool();
			// "-1" searches all spaces except the filtered ones
			if ("-1".equals(spaceId))
			{
				for (String sid : filteredSpaceIds)
				{
					// Spaces are matched through the int hash of their UUID, which is indexed as
					// spaceIdHashCode. An id that is not a UUID throws, which ends the search with
					// an empty list.
					int spaceIdHashCode = UUID.fromString(sid).hashCode();
					CompassQueryFilter spaceFilter = session.queryFilterBuilder().between("spaceIdHashCode", spaceIdHashCode, spaceIdHashCode, true, true);
					queryFilterSpaceBuilder = queryFilterSpaceBuilder.andNot(spaceFilter);
					hasSpaceFilters = true;
				}
			}
			else
			{
				int spaceIdHashCode = UUID.fromString(spaceId).hashCode();
				CompassQueryFilter spaceFilter = session.queryFilterBuilder().between("spaceIdHashCode", spaceIdHashCode, spaceIdHashCode, true, true);
				queryFilterBuilder = queryFilterBuilder.and(spaceFilter);
			}

			// Form filters are OR-ed together, each one optionally AND-ed with the user's creator
			// number, and the result joins the main filter only if there was at least one.
			CompassQueryFilterBuilder.CompassBooleanQueryFilterBuilder queryFilterFormBuilder = session.queryFilterBuilder().bool();
			boolean hasFilters = false;
			for (FormFilter filter : filters)
			{
				CompassQueryFilter formFilter = session.queryFilterBuilder().between("formTableId", filter.getFormTableId(), filter.getFormTableId(), true, true);
				if (filter.createdByMe())
				{
					CompassQueryFilter creatorFilter = session.queryFilterBuilder().between("creatornum", filter.getCreatorNum(), filter.getCreatorNum(), true, true);
					queryFilterFormBuilder = queryFilterFormBuilder.or(session.queryFilterBuilder().bool().and(formFilter).and(creatorFilter).toFilter());
				}
				else
				{
					queryFilterFormBuilder = queryFilterFormBuilder.or(formFilter);
				}
				hasFilters = true;
			}
			if (hasFilters)
			{
				queryFilterBuilder = queryFilterBuilder.and(queryFilterFormBuilder.toFilter());
			}
			
			tx = session.beginTransaction();

			CompassHits hits = null;
			// A single space always has its space filter; for "-1" the exclusions are added here,
			// and the query runs unfiltered when there is nothing to restrict.
			if(!"-1".equals(spaceId)){
				hits = queryBuilder.queryString(queryTxt).useAndDefaultOperator().toQuery().setFilter(queryFilterBuilder.toFilter()).hits();
			}
			else{
				if(hasSpaceFilters){
					queryFilterBuilder = queryFilterBuilder.and(queryFilterSpaceBuilder.toFilter());
				}
				if(!hasFilters && !hasSpaceFilters){
					hits =queryBuilder.queryString(queryTxt).useAndDefaultOperator().toQuery().hits();
				}
				else {
					hits = queryBuilder.queryString(queryTxt).useAndDefaultOperator().toQuery().setFilter(queryFilterBuilder.toFilter()).hits();
				}
			}
			totalCount = hits.getLength();

			int startIndex = start;
			int endIndex = start + limit;

			for (int i = startIndex; i < totalCount && i < endIndex; i++) {
				// A hit that throws is left out, so the list can be shorter than the page while
				// totalCount still counts that hit.
				try{
					Resource r = hits.resource(i);
					String formId = r.getValue("formId");
					Form form = new Form();
					form.setId(formId);
					form = (Form) form.getContext().load(form);
					// Hits from any space need a space label in the feed, so the form's workspace
					// is loaded to supply it.
					if("-1".equals(spaceId)){
						Workspace w = new Workspace();
						w.setId(form.getSpaceId());
						w = (Workspace)w.getContext().load(w);
						form.setSpaceLabel(w.getLabel());
					}
	
					Record record = new Record(form);
	
					String recordId = r.getValue("id");
					record.setId(recordId);
	
					String updated = hits.highlighter(i).fragment("updated");
					record.setFullTextUpdated((updated == null) ? r.getValue("updated") : updated);
	
					String created = hits.highlighter(i).fragment("created");
					record.setFullTextCreated((created == null) ? r.getValue("created") : created);
	
					String creatorname = hits.highlighter(i).fragment("creatorname");
					record.setCreatorname((creatorname == null) ? r.getValue("creatorname") : creatorname);
					record.setCreatornum(r.getValue("creatornum"));
	
					String updatorname = hits.highlighter(i).fragment("updatorname");
					record.setUpdatorname((updatorname == null) ? r.getValue("updatorname") : updatorname);
					record.setUpdatornum(r.getValue("updatornum"));
	
					List<String> fieldNames= null;
					FormFilter filter = new FormFilter();
					filter.setFormTableId(form.getTableId());
					// Same list-field choice as in searchInForm: a form with a filter shows only
					// its list fields.
					if(filters.contains(filter)){
						fieldNames= form.getFieldNamesInList();
					}else{
						fieldNames = form.getFieldNames();
					}
					for (String fieldName : fieldNames) {
						if (!TableConstants.isSystemField(fieldName)) {
							if (!"comment".equals(form.fieldType(fieldName))) {
								try {
									StringBuffer sb = new StringBuffer();
	
									// Fragments come already joined by the highlighter's
									// separator; a null or blank result falls back to the stored
									// value.
									String value = hits.highlighter(i).fragmentsWithSeparator(fieldName);
									sb.append(value = value != null && value.trim().length() >= 1 ? value : r.getValue(fieldName));
									record.getData().set(TableConstants.tableFieldName(fieldName), sb.toString());
								} catch (Exception ex) {
									record.getData().set(TableConstants.tableFieldName(fieldName), "");
								}
							}
						}
					}
	
					ids.add(record);
				}
				catch(Exception e){};
			}

			tx.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
			if (tx != null) {
				tx.rollback();
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return ids;
	}

	public List<String> searchInSpaceNative(String spaceId, String digitalId, String queryTxt, int start, int limit) {
		Compass compass = CompassManager.getCompass();
		CompassSession session = null;
		CompassTransaction tx = null;
		List<String> ids = new ArrayList<String>();
		try {
			session = compass.openSession();

			LuceneSearchEngineInternalSearch ise = LuceneHelper.getLuceneInternalSearch(session);
			ise.getSearcher();

			tx = session.beginTransaction();

		} catch (Exception ex) {
			ex.printStackTrace();
			if (tx != null) {
				tx.rollback();
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return ids;
	}
}
