package com.ixsatec.platform.database;

public class ProcessPaging {
    public static String process(String sql, Integer start, Integer max) {
        if (max == -1) {
            return sql;
        }
        
        return sql;
    }
}
