/*
 * Marks a SQL null parameter by carrying its JDBC type code. processParams and process swap these
 * markers in a parameter list either for a typed Groovy Sql null parameter or for a plain Java
 * null.
 */
package com.ixsatec.platform.ext.form.trigger.context;

import groovy.sql.Sql;

import java.util.ArrayList;
import java.util.List;

public class NullType {

    private int jdbcType;

    public NullType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    public void setJdbcType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    /**
     * Returns a new list in the same order, so the input list is left unchanged. Values that are
     * not markers are added as they are.
     */
    public static List<Object> processParams(List<Object> params, boolean groovySql) {
        List<Object> list = new ArrayList<Object>();
        for (Object param : params) {
            if (param instanceof NullType) {
                list.add(process(param, groovySql));
            } else {
                list.add(param);
            }
        }
        return list;
    }

    public static Object process(Object param, boolean groovySql) {
        if (param instanceof NullType) {
            if (groovySql) {
                // Sql.in binds the null with the stored JDBC type, which lets the driver set a
                // typed null.
                return Sql.in(((NullType) param).getJdbcType(), null);
            }
            return null;
        }

        return param;
    }

    @Override
    public boolean equals(Object o) {

        // Two markers are equal exactly when their JDBC type codes match.
        if (!(o instanceof NullType)) {
            return false;
        }
        return ((NullType) o).getJdbcType() == jdbcType;
    }
}
