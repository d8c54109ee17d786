/*
 * Runs Compass full-text queries over indexed form records and turns each hit into a Record for
 * display. User text first goes through parseQuery, which escapes query-syntax characters and adds
 * boosts. searchInForm then limits hits to one form table, and searchInSpace limits them to one
 * space or to all spaces but some. Both are narrowed by per-form permission filters that may add a
 * creator match. Each search stores the hit total in totalCount, which callers read through
 * getTotalCount after the call for paging, and returns only the page from start to start plus
 * limit.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.conf.SystemConfig;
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
     * Hit count of the most recent search that reached the query; a search that returns early on
     * an empty query leaves the previous value in place.
     */
    private int totalCount;

    //此处的返回结果是该结果条件下的总数,注意不要搞混了,因为翻页功能需要该结果
    public int getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Searches a single form: hits must carry this form's formTableId, and when filters is
     * non-empty one of them must name the same table or nothing is returned. An empty filters set
     * places no permission limit beyond the form itself. Any failure after the session opens is
     * printed, the transaction is rolled back, and the records built so far are returned.
     */
    public List<Record> searchInForm(Set<FormFilter> filters, Form form, String queryTxt, int start,
            int limit) {
        String formTableId = form.getTableId();

        Compass compass = CompassManager.getCompass();
        CompassSession session = null;
        CompassTransaction tx = null;
        List<Record> ids = new ArrayList<Record>();

        try {
            queryTxt = parseQuery(queryTxt);
            if (queryTxt.equals("")) {
                return ids;
            }
            session = compass.openSession();
            CompassQueryBuilder queryBuilder = session.queryBuilder();
            // A between filter with equal bounds, both inclusive, matches only documents whose
            // formTableId is exactly this value.
            CompassQueryFilter formFilter = session.queryFilterBuilder().between("formTableId", formTableId,
                    formTableId, true, true);
            //只检索有权查看的表单，只能查看自己数据的加上创建人条件
            FormFilter match = null;
            // If several filters name this table, the last one met in the set's iteration order
            // wins.
            for (FormFilter f : filters) {
                if (formTableId.equals(f.getFormTableId())) {
                    match = f;
                }
            }
            // A non-empty filter set with no entry for this form means the user may not see it, so
            // the empty list is returned before any query runs.
            if (match == null && !filters.isEmpty()) {
                return ids;
            }
            if (match != null && match.createdByMe()) {
                CompassQueryFilter creatorFilter = session.queryFilterBuilder().between("creatornum",
                        match.getCreatorNum(), match.getCreatorNum(), true, true);
                // Combines both filters with AND, so only this form's records whose creatornum
                // equals the filter's creator number remain.
                formFilter = session.queryFilterBuilder().bool().and(formFilter).and(creatorFilter).toFilter();
            }

            tx = session.beginTransaction();

            // useAndDefaultOperator makes every boosted term of the parsed query required, so a
            // hit must contain all words the user typed.
            CompassHits hits = queryBuilder.queryString(queryTxt).useAndDefaultOperator().toQuery().setFilter(formFilter).hits();

            this.setTotalCount(hits.getLength());
            int startIndex = start;
            int endIndex = start + limit;
            // Pages over the hits: i runs from start up to start + limit and stops at the total.
            // For 25 hits, start 20 and limit 10, records 20 to 24 are built, five in all; a start
            // past the total yields an empty list while totalCount still holds 25.
            for (int i = startIndex; i < this.getTotalCount() && i < endIndex; i++) {
                Resource r = hits.resource(i);
                String recordId = r.getValue("formId");
                Record record = new Record(form);
                recordId = r.getValue("id");
                record.setId(recordId);
                // Each display value prefers the highlighted fragment and falls back to the stored
                // value when the highlighter returns null.
                String id = hits.highlighter(i).fragment("id");
                record.setFullTextFragmentedId(id != null ? id : r.getValue("id"));
                String updated = hits.highlighter(i).fragment("updated");
                record.setFullTextUpdated(updated != null ? updated : r.getValue("updated"));
                String created = hits.highlighter(i).fragment("created");
                record.setFullTextCreated(created != null ? created : r.getValue("created"));
                String creatorname = hits.highlighter(i).fragment("creatorname");
                record.setCreatorname(creatorname != null ? creatorname : r.getValue("creatorname"));
                record.setCreatornum(r.getValue("creatornum"));
                String updatorname = hits.highlighter(i).fragment("updatorname");
                record.setUpdatorname(updatorname != null ? updatorname : r.getValue("updatorname"));
                record.setUpdatornum(r.getValue("updatornum"));

                List<String> fieldNames = null;
                fieldNames = form.getFieldNames();

                for (String fieldName : fieldNames) {
                    String fieldType = form.fieldType(fieldName);
                    // System fields and comment, reference and embed fields are left unset on the
                    // record.
                    if (TableConstants.isSystemField(fieldName) || "comment".equals(fieldType)
                            || "reference".equals(fieldType) || "embed".equals(fieldType)) {
                        continue;
                    }
                    try {
                        StringBuffer sb = new StringBuffer();
                        // A null or blank fragment string falls back to the stored field value,
                        // and the result is stored under the form's table column name rather than
                        // the field name.
                        String value = hits.highlighter(i).fragmentsWithSeparator(fieldName);
                        value = (value != null && value.trim().length() >= 1) ? value : r
                                .getValue(fieldName);
                        sb.append(value);
                        record.set(record.getForm().tableFieldName(fieldName), sb.toString());
                    } catch (Exception ex) {
                        // A failure reading one field blanks only that column, and the remaining
                        // fields are still filled.
                        record.set(record.getForm().tableFieldName(fieldName), "");
                    }
                }
                ids.add(record);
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

    /**
     * Turns free user text into a query string: it is trimmed, each query-syntax character is
     * escaped with a backslash, the text is split on whitespace, and each word gets a boost. The
     * counter starts at 8 and is halved before each word while above 2, so the first word gets ^4
     * and every later one ^2. For example c++ a:b becomes c\+\+^4 a\:b^2 with a trailing space.
     * Null or blank input yields the empty string, which both searches treat as nothing to search.
     */
    protected String parseQuery(String queryTxt) {
        if (queryTxt == null || queryTxt.trim().equals("")) {
            queryTxt = "";
        }
        queryTxt = queryTxt.trim();

        // Backslashes are doubled first, because escaping them later would also double the
        // backslashes that the following steps insert.
        String parsedQuery = queryTxt.replaceAll("\\\\", "\\\\\\\\");
        parsedQuery = parsedQuery.replaceAll("\\+", "\\\\+");
        parsedQuery = parsedQuery.replaceAll("\\-", "\\\\-");
        // Only the paired forms && and || are escaped, so a single & or | passes through as is.
        parsedQuery = parsedQuery.replaceAll("\\&\\&", "\\\\&&");
        parsedQuery = parsedQuery.replaceAll("\\|\\|", "\\\\||");
        parsedQuery = parsedQuery.replaceAll("\\!", "\\\\!" );
        parsedQuery = parsedQuery.replaceAll("\\(", "\\\\(");
        parsedQuery = parsedQuery.replaceAll("\\)", "\\\\)");
        parsedQuery = parsedQuery.replaceAll("\\{", "\\\\{" );
        parsedQuery = parsedQuery.replaceAll("\\}", "\\\\}");
        parsedQuery = parsedQuery.replaceAll("\\[", "\\\\[");
        parsedQuery = parsedQuery.replaceAll("\\]", "\\\\]" );
        parsedQuery = parsedQuery.replaceAll("\\^", "\\\\^");
        parsedQuery = parsedQuery.replaceAll("\"", "\\\\\"" );
        parsedQuery = parsedQuery.replaceAll("~", "\\\\~" );
        parsedQuery = parsedQuery.replaceAll("\\*", "\\\\*");
        parsedQuery = parsedQuery.replaceAll("\\?", "\\\\?");
        parsedQuery = parsedQuery.replaceAll(":", "\\\\:");
        parsedQuery = parsedQuery.replaceAll("\\\\", "\\\\");

        StringBuffer sb = new StringBuffer();
        String[] parts = parsedQuery.split("\\s+");
        int counter = 8;
        for (String part : parts) {
            if (counter > 2) counter /= 2;
            if (part.trim().equals("")) {
                continue;
            }
            sb.append(part + "^" + counter + " ");
        }
        return sb.toString();
    }

    /**
     * Searches across forms, either in one space or, when spaceId is "-1", in every space except
     * those in filteredSpaceIds. The permission filters are ORed together and then ANDed with the
     * space condition; unlike searchInForm, an empty filters set adds no form limit. Space ids
     * must parse as UUIDs; otherwise the exception is caught below and an empty list is returned.
     */
    public List<Record> searchInSpace(String spaceId, Set<String> filteredSpaceIds, Set<FormFilter> filters, String queryTxt, int start, int limit) {
        Compass compass = CompassManager.getCompass();
        CompassSession session = null;
        CompassTransaction tx = null;
        List<Record> ids = new ArrayList<Record>();

        try {
            queryTxt = parseQuery(queryTxt);
            if (queryTxt.equals("")) {
                return ids;
            }
            session = compass.openSession();
            CompassQueryBuilder queryBuilder = session.queryBuilder();
            CompassQueryFilterBuilder.CompassBooleanQueryFilterBuilder queryFilterBuilder = session.queryFilterBuilder().bool();
            boolean hasSpaceFilters = false;
            CompassQueryFilterBuilder.CompassBooleanQueryFilterBuilder queryFilterSpaceBuilder = session.queryFilterBuilder().bool();
            if (!"-1".equals(spaceId)) {
                // Spaces are matched on the int hashCode of the parsed UUID, held in the
                // spaceIdHashCode field, not on the id string.
                int spaceIdHashCode = UUID.fromString(spaceId).hashCode();
                CompassQueryFilter spaceFilter = session.queryFilterBuilder().between("spaceIdHashCode", spaceIdHashCode,
                        spaceIdHashCode, true, true);
                queryFilterBuilder = queryFilterBuilder.and(spaceFilter);
            }
            else {
                for (String sid : filteredSpaceIds) {
                    int spaceIdHashCode = UUID.fromString(sid).hashCode();
                    CompassQueryFilter spaceFilter = session.queryFilterBuilder().between("spaceIdHashCode",
                            spaceIdHashCode, spaceIdHashCode, true, true);
                    // Each excluded space is added with andNot, so the boolean filter keeps only
                    // documents outside all of them. hasSpaceFilters records that at least one was
                    // added, and only then is the exclusion ANDed in below.
                    queryFilterSpaceBuilder = queryFilterSpaceBuilder.andNot(spaceFilter);
                    hasSpaceFilters = true;
                }
            }

            if (hasSpaceFilters)
            	queryFilterBuilder = queryFilterBuilder.and(queryFilterSpaceBuilder.toFilter());

            CompassQueryFilterBuilder.CompassBooleanQueryFilterBuilder queryFilterFormBuilder = session.queryFilterBuilder().bool();
            boolean hasFilters = false;
            for (FormFilter filter : filters) {
                CompassQueryFilter formFilter = session.queryFilterBuilder().between("formTableId", filter.getFormTableId(),
                        filter.getFormTableId(), true, true);
                if (filter.createdByMe()) {
                    CompassQueryFilter creatorFilter = session.queryFilterBuilder().between("creatornum",
                            filter.getCreatorNum(), filter.getCreatorNum(), true, true);
                    // A createdByMe filter contributes the pair form AND creator, and any other
                    // filter contributes the form alone. Each is ORed in, so a hit passes if any
                    // one filter admits it.
                    queryFilterFormBuilder = queryFilterFormBuilder.or(session.queryFilterBuilder().bool()
                            .and(formFilter).and(creatorFilter).toFilter());
                } else {
                    queryFilterFormBuilder = queryFilterFormBuilder.or(formFilter);
                }
                hasFilters = true;
            }

            if (hasFilters) {
            	queryFilterBuilder = queryFilterBuilder.and(queryFilterFormBuilder.toFilter());
            }

            tx = session.beginTransaction();
            CompassHits hits = null;
            if (!"-1".equals(spaceId)) {
                hits = queryBuilder.queryString(queryTxt).useAndDefaultOperator().toQuery().setFilter(
                        queryFilterBuilder.toFilter()).hits();
            }
            else {
            	// With spaceId "-1", no excluded spaces and no form filters, the query runs
            	// unfiltered over the whole index.
            	if (!hasFilters && !hasSpaceFilters) {
                	hits = queryBuilder.queryString(queryTxt).useAndDefaultOperator().toQuery().hits();
            	}
            	else {
                    hits = queryBuilder.queryString(queryTxt).useAndDefaultOperator().toQuery().setFilter(
                            queryFilterBuilder.toFilter()).hits();
            	}
            }

            this.setTotalCount(hits.getLength());
            int startIndex = start;
            int endIndex = start + limit;
            for (int i = startIndex; i < this.getTotalCount() && i < endIndex; i++) {
                // Each hit is built inside its own try, so a hit whose form or workspace fails to
                // load is skipped, printed only in debug mode, and the page then holds fewer
                // records than the window.
                try {
                    Resource r = hits.resource(i);
                    String formId = r.getValue("formId");

                    // Hits can come from any form, so the form is loaded from the stored formId
                    // for each one.
                    Form form = Form.load(formId);
                    // Only in the all-spaces search is the workspace loaded, to label the form
                    // with its space name.
                    if ("-1".equals(spaceId)) {
                    	Workspace w = new Workspace();
                    	w.setId(form.getSpaceId());
                    	w = (Workspace)w.getContext().load(w);

                    	form.setSpaceLabel(w.getLabel());
                    }
                    Record record = new Record(form);
                    String recordId = r.getValue("id");
                    record.setId(recordId);
                    String id = hits.highlighter(i).fragment("id");
                    record.setFullTextFragmentedId(id != null ? id : r.getValue("id"));
                    String updated = hits.highlighter(i).fragment("updated");
                    record.setFullTextUpdated(updated != null ? updated : r.getValue("updated"));
                    String created = hits.highlighter(i).fragment("created");
                    record.setFullTextCreated(created != null ? created : r.getValue("created"));
                    String creatorname = hits.highlighter(i).fragment("creatorname");
                    record.setCreatorname(creatorname != null ? creatorname : r.getValue("creatorname"));
                    record.setCreatornum(r.getValue("creatornum"));
                    String updatorname = hits.highlighter(i).fragment("updatorname");
                    record.setUpdatorname(updatorname != null ? updatorname : r.getValue("updatorname"));
                    record.setUpdatornum(r.getValue("updatornum"));

                    List<String> fieldNames = null;
                    fieldNames = form.getFieldNames();

                    for (String fieldName : fieldNames) {
                        // Skips the same field kinds as searchInForm, and field values follow the
                        // same fragment-or-stored fallback.
                        if (TableConstants.isSystemField(fieldName) || "comment".equals(form.fieldType(fieldName))) {
                            continue;
                        }
                        String fieldType = form.fieldType(fieldName);
                        if ("reference".equals(fieldType) || "embed".equals(fieldType)) {
                            continue;
                        }
                        try {
                            StringBuffer sb = new StringBuffer();
                            String value = hits.highlighter(i).fragmentsWithSeparator(fieldName);
                            value = (value != null && value.trim().length() >= 1) ? value : r
                                    .getValue(fieldName);
                            sb.append(value);
                            record.set(record.getForm().tableFieldName(fieldName), sb.toString());
                        } catch (Exception ex) {
                            record.set(record.getForm().tableFieldName(fieldName), "");
                        }
                    }
                    ids.add(record);
                } catch (Exception e) {
                	if (SystemConfig.getInstance().isDebug())
                		e.printStackTrace();
                }
            }

            // The commit happens only after the whole page is built; the session is closed in
            // finally on every path.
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
        	LuceneSearchEngineInternalSearch ise;
        	ise = LuceneHelper.getLuceneInternalSearch(session);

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
