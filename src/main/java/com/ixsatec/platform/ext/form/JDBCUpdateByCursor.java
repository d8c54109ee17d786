/*
 * Updates database rows through an updatable, forward-only JDBC cursor. The select is bound with
 * params in order, and each row it returns gets the data values written into its columns by
 * position before updateRow; the number of rows written is returned. The connection comes from
 * TransactionContext and is left open, and only the result set and statement are closed here.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * 通过JDBC游标更新数据库
 */
public class JDBCUpdateByCursor {

	/**
	 * JDBC更新数据库
	 * @param selectSql
	 * @param data
	 * @param params
	 * @return 更新记录条数
	 */
	public static int update(String selectSql, List<Object> data, List<Object> params) {

		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement stmt = null;

		int counter = 0;
		try{

			conn = TransactionContext.getConnection();

			/*
			 * ResultSet.TYPE_FORWARD_ONLY游标只能往前移动
			 * ResultSet.CONCUR_UPDATABLEResultSet可更新的
			 */
			stmt = conn.prepareStatement(selectSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			if(params != null){
				int paramIndex = 1;
				for(Object param : params){
					stmt.setObject(paramIndex ++, param);
				}
			}

			if(SystemConfig.getInstance().isDebug()){
				System.out.println(selectSql);
				System.out.println("DATA#" + data);
				System.out.println("PARAMS#" + params);
			}

			//更新数据
			rs = stmt.executeQuery();
			while(rs.next()){
				int columnIndex = 1;
				// Values are written by position, so data [a, b] sets select column 1 to a and
				// column 2 to b; the select list must match the data order.
				for(Object  val : data){
					rs.updateObject(columnIndex ++, val);
				}
				rs.updateRow();
				counter ++;
			}
		
		}catch(Exception e){ 
			
			if(SystemConfig.getInstance().isDebug()){
				e.printStackTrace();
			}
			throw new RuntimeException(e) ;
		 
		}finally{
			   
			try {  
				if (rs != null) rs.close() ;
				if (stmt != null) stmt.close() ;       
			}catch (Exception e) {
				e.printStackTrace(); 
			}
			
		} 
		return counter ;


	}
}
