/*
 * Keeps named integer counters in the DBSEQ table, one row per table-name and field-name pair,
 * holding the last value handed out in CURRENTVAL. Every method is static and synchronized on the
 * class, and each runs on the connection that TransactionContext supplies. next reads the stored
 * value and writes the increment back through set, so a caller calls create once per pair before
 * asking for numbers. Any failure is rethrown as an unchecked RuntimeException.
 */
package com.ixsatec.platform.database;

import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SequenceGenerator {
	
	/**
	 * Inserts the pair with CURRENTVAL 0, so the first next call for that pair returns 1.
	 */
	public synchronized static void create(String tabname,String fieldname) {
		try {
	        Connection con = TransactionContext.getConnection();
	        PreparedStatement st = con.prepareStatement("INSERT INTO DBSEQ(TABNAME,FIELDNAME,CURRENTVAL) VALUES(?,?,0)");
	        st.setString(1, tabname);
	        st.setString(2, fieldname);
	        st.executeUpdate();
	        st.close();
		}catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * The class lock is held across the read here and the write inside set, which is re-entrant on
	 * the same lock, so two threads in this JVM cannot both see the same stored value.
	 */
	public synchronized static int next(String tabname,String fieldname) {
		try {
	        Connection con = TransactionContext.getConnection();
	        PreparedStatement st = con.prepareStatement("SELECT CURRENTVAL FROM DBSEQ WHERE TABNAME = ? AND FIELDNAME = ?");
	        st.setString(1, tabname);
	        st.setString(2, fieldname);
	        ResultSet rs = st.executeQuery();
	        if(rs.next()) {
	        	// Worked example: a stored CURRENTVAL of 41 gives 42, which is written back and
	        	// returned.
	        	int next = rs.getInt(1) + 1;
	        	rs.close();
	        	st.close();
	        	set(tabname,fieldname,next);
	        	return next;
	        }else {
	        	// A missing pair is thrown here and then wrapped again by the catch below, so
	        	// callers get a RuntimeException whose cause holds this message.
	        	throw new RuntimeException("序列不存在");
	        }
		}catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Returns the stored value unchanged and does not increment it; the set call writes the same
	 * number back.
	 */
	public synchronized static int current(String tabname,String fieldname) {
    	try {
            Connection con = TransactionContext.getConnection();
            PreparedStatement st = con.prepareStatement("SELECT CURRENTVAL FROM DBSEQ WHERE TABNAME = ? AND FIELDNAME = ?");
            st.setString(1, tabname);
            st.setString(2, fieldname);
            ResultSet rs = st.executeQuery();
            if(rs.next()) {
            	int next = rs.getInt(1);
            	rs.close();
            	st.close();
            	set(tabname,fieldname,next);
            	return next;
            }else {
            	throw new RuntimeException("序列不存在");
            }
        }catch(Exception ex) {
            throw new RuntimeException(ex);
        }
	}
	public synchronized static void drop(String tabname,String fieldname) {
		try {
	        Connection con = TransactionContext.getConnection();
	        PreparedStatement st = con.prepareStatement("DELETE FROM DBSEQ WHERE TABNAME = ? AND FIELDNAME = ?");
	        st.setString(1, tabname);
	        st.setString(2, fieldname);
	        st.executeUpdate();
	        st.close();
		}catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	/**
	 * An UPDATE that matches no row changes nothing and raises no error, so setting a pair that
	 * was never created passes silently.
	 */
	public synchronized static void set(String tabname,String fieldname,int current) {
		try {
	        Connection con = TransactionContext.getConnection();
	        PreparedStatement st = con.prepareStatement("UPDATE DBSEQ SET CURRENTVAL = ? WHERE TABNAME = ? AND FIELDNAME = ?");
	        st.setInt(1, current);
	        st.setString(2, tabname);
	        st.setString(3, fieldname);
	        st.executeUpdate();
	        st.close();
		}catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
