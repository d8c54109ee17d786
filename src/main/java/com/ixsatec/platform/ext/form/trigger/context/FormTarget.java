/*
 * Turns a stored SQL template with placeholders into a runnable select and its bound parameter
 * list, driven by the filter's items in order. getSelectSql walks each FilterItem and takes caller
 * values from a shared index. It rewrites the matching placeholder in a working copy of the
 * template and collects the values to bind in newParams. Boolean items become always-true or
 * always-false conditions, pattern items get wildcards, and IN and NOT IN items expand to
 * placeholder lists and subqueries, while ordering and null-test items take no value.
 */
package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class FormTarget {

    /**
     * Template whose placeholders are "_" plus an item label or full column name; getSelectSql
     * never reassigns it, so repeated calls start from the same text.
     */
    private String selectSql;

    private String orderBy;

    /**
     * Only the id is held: setForm stores it and getForm passes it to Form.load on each call.
     */
    private String formId;

    private Filter filter;

    public Form getForm() {
        return Form.load(formId);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * params needs one entry per value-taking item in filter order, and an IN or NOT IN item takes
     * as many entries as its value list has; with fewer entries get throws
     * IndexOutOfBoundsException.
     */
    public SelectObject getSelectSql(List<Object> params) {

        List<Object> newParams = new ArrayList<Object>();
        String sql = new String(this.selectSql);
        int index = 0;

        for (FilterItem fi : this.filter.getFilterItems()) {

            // A BOOL item binds nothing: true, non-zero, and non-blank strings other than "false"
            // give 1=1, while false, zero, blank, "false" or null give 1=2; replaceFirst reads the
            // placeholder as a regular expression.
            if (fi.getFilterType().equals("BOOL")) {
                Object val = params.get(index);

                if (val != null) {
                    if (val instanceof Boolean) {
                        if ((Boolean) val) {
                            sql = sql.replaceFirst("_" + fi.getLabel(), "1=1");
                        } else {
                            sql = sql.replaceFirst("_" + fi.getLabel(), "1=2");
                        }
                    } else if (val instanceof String) {
                        if (((String) val).trim().equals("") || ((String) val).trim().equalsIgnoreCase("false")) {
                            sql = sql.replaceFirst("_" + fi.getLabel(), "1=2");
                        } else {
                            sql = sql.replaceFirst("_" + fi.getLabel(), "1=1");
                        }
                    } else if (val instanceof Number) {
                        if (((Number) val).intValue() != 0) {
                            sql = sql.replaceFirst("_" + fi.getLabel(), "1=1");
                        } else {
                            sql = sql.replaceFirst("_" + fi.getLabel(), "1=2");
                        }
                    }
                } else {
                    sql = sql.replaceFirst("_" + fi.getLabel(), "1=2");
                }
                index++;
                continue;
            } else if (fi.getFilterType().equals("ASC") || fi.getFilterType().equals("DESC") || fi.getFilterType().equals("ISNOTNULL") || fi.getFilterType().equals("ISNULL")) {
                continue;
            } else if (fi.getFilterType().equals("LIKE")) {
                Object val = params.get(index);
                if (val != null) {
                    newParams.add("%" + val + "%");
                } else {
                    newParams.add(new NullType(fi.getJdbcType()));
                }
                index++;
                continue;
            } else if (fi.getFilterType().equals("STARTWITH")) {
                Object val = params.get(index);
                if (val != null) {
                    newParams.add(val + "%");
                } else {
                    newParams.add(new NullType(fi.getJdbcType()));
                }
                index++;
                continue;
            } else if (fi.getFilterType().equals("ENDWITH")) {
                Object val = params.get(index);
                if (val != null) {
                    newParams.add("%" + val);
                } else {
                    newParams.add(new NullType(fi.getJdbcType()));
                }
                index++;
                continue;
            } else if (fi.getFilterType().equals("IN") || fi.getFilterType().equals("NOTIN")) {
                // inlist keeps distinct literal values, one "?" each in sb; subSqls and subParams
                // come from $Q(...)$ entries.
                List<Object> inlist = new ArrayList<Object>();
                StringBuffer sb = new StringBuffer();

                List<String> subSqls = new ArrayList<String>();
                List<String> subParams = new ArrayList<String>();

                for (int i = 0; i < fi.getValueList().size(); i++) {
                    Object val = params.get(index);
                    if (val != null) {

                        String sval = val.toString();
                        // A $V(...)$ value is a comma list, so "$V(a,b,a)$" adds a and b once
                        // each, with two placeholders.
                        if (sval.startsWith("$V(") && sval.endsWith(")$")) {
                            sval = sval.substring(3, sval.length() - 2);
                            String[] parts = sval.split(",");
                            for (String iv : parts) {
                                if (!inlist.contains(iv)) {
                                    inlist.add(iv);
                                    sb.append("?,");
                                }
                            }
                        } else if (sval.startsWith("$Q(") && sval.endsWith(")$")) {
                            // A $Q(...)$ value holds a subquery before the first colon and, after
                            // it, comma-separated Base64 texts decoded as UTF-8 into bound
                            // parameters, with MF_BLANK becoming an empty string; a decoding
                            // failure stops the remaining ones and is printed only in debug mode.
                            sval = sval.substring(3, sval.length() - 2);

                            String[] parts = sval.split(":");
                            if (parts.length > 1) {
                                String[] sparts = parts[1].split(",");
                                try {
                                    if (sparts.length > 0) {
                                        for (String spart : sparts) {
                                            String subParam = new String(Base64.decodeBase64(spart.getBytes("UTF-8")), "UTF-8");
                                            if (subParam.equals("MF_BLANK")) {
                                                subParam = "";
                                            }
                                            subParams.add(subParam);
                                        }
                                    }
                                } catch (Exception ex) {
                                    if (SystemConfig.getInstance().isDebug()) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            // For dropdown_list and tree fields the text before the colon is a
                            // list of TVAL values, looked up in a table named from the form's
                            // table and field, or from the source form's for a reference field; on
                            // Oracle the stored column name minus its first three characters is
                            // used.
                            if ("dropdown_list".equals(fi.getFieldType())||
                                    "tree".equals(fi.getFieldType())) {
                                String orderbyTable = this.getForm().getTableName() + '_' + fi.getFieldName();
                                if ("Oracle".equals(SystemConfig.getInstance().getProperty("databaseType"))) {
                                    orderbyTable = this.getForm().getTableName() + this.getForm().tableFieldName(fi.getFieldName()).substring(3);
                                }

                                if (fi.isReferenceField()) {
                                    Form sform = Form.load(fi.getSourceFormId());
                                    orderbyTable = sform.getTableName() + '_' + fi.getSourceFieldName();
                                    if ("Oracle".equals(SystemConfig.getInstance().getProperty("databaseType"))) {
                                        orderbyTable = sform.getTableName() + sform.tableFieldName(fi.getSourceFieldName()).substring(3);
                                    }
                                }

                                subSqls.add("SELECT ID FROM " + orderbyTable + " WHERE TVAL IN(" + parts[0] + ")");
                            } else {
                                subSqls.add(parts[0]);      //sub-select sql
                            }
                        } else if (!inlist.contains(val)) {
                            inlist.add(val);
                            sb.append("?,");
                        }
                    } else {
                        NullType nt = new NullType(fi.getJdbcType());
                        if (!inlist.contains(nt)) {
                            inlist.add(nt);
                            sb.append("?,");
                        }
                    }
                    index++;
                }

                String in = sb.toString();
                if (in.length() > 0 || subSqls.size() > 0) {

                    if (in.length() > 0) {
                        in = sb.substring(0, sb.length() - 1);
                    }
                    // Without subqueries only the placeholder list replaces "_" plus the full
                    // column name; two values give "?,?".
                    if (subSqls.size() == 0) {
                        sql = sql.replaceFirst("_" + fi.getFullColumnName() + "", in);
                    } else {

                        // With subqueries the whole condition is rebuilt: literals "?,?" and
                        // subquery s under IN give "(col IN (?,?) OR col IN (s))", and with no
                        // literals the leading " OR " is cut, giving "(col IN (s))"; NOT IN joins
                        // with AND.
                        String concat = fi.getFilterType().equals("IN") ? " OR " : " AND ";
                        String filterType = fi.getFilterType().equals("IN") ? " IN " : " NOT IN ";

                        if (in.length() > 0) {
                            in = "(" + in + ")";
                        }
                        for (String subSql : subSqls) {//join subqueries
                            in = in + concat + fi.getFullColumnName() + filterType + "(" + subSql + ")";
                        }
                        if (in.startsWith(concat)) {
                            in = "(" + in.substring(concat.length()) + ")";
                        } else {
                            in = "(" + fi.getFullColumnName() + filterType + in + ")";
                        }

                        // The rebuilt condition replaces the item's whole expression; parentheses
                        // and dots are escaped so replaceFirst matches them literally.
                        String expr = new String(fi.getExpr());
                        expr = expr.replaceAll("\\(", "\\\\(");
                        expr = expr.replaceAll("\\)", "\\\\)");
                        expr = expr.replaceAll("\\.", "\\\\.");

                        sql = sql.replaceFirst(expr, in);
                    }

                    // Literals are bound before subquery parameters, the order their "?" marks
                    // take in the rebuilt text.
                    for (Object iv : inlist) {
                        newParams.add(iv);
                    }
                    for (String param : subParams) {
                        newParams.add(param);
                    }
                } else {
                    // With no literals and no subqueries the placeholder becomes the literal NULL.
                    sql = sql.replaceFirst("_" + fi.getFullColumnName() + "", "NULL");
                }
                continue;
            } else if (params.size() > 0) {
                Object val = params.get(index);
                if (val != null) {
                    if ("checkbox".equals(fi.getFieldType())) {
                        String str = val.toString();
                        if (str.startsWith("$V(") && str.endsWith(")$")) {
                            val = str.substring(3, str.length() - 2);
                        } 
                    }
                    newParams.add(val);
                } else {
                    newParams.add(new NullType(fi.getJdbcType()));
                }
            }
            index++;
        }

        SelectObject so = new SelectObject();
        so.setSql(sql);
        so.setParams(newParams);
        so.setSelect(sql);
        so.setOrderby(orderBy);
        return so;
    }

    public void setSelectSql(String selectSql) {
        this.selectSql = selectSql;
    }

    public List<Object> getParameters(ExecutionContext ec) {
        return ec.getEval().getUpdateFilterData();
    }

    public void setForm(Form form) {
        this.formId = form.getId();
    }
}
