/*
 * Applies a fixed series of changes through the transaction connection. It registers URI templates
 * in actionmapping, adds an ATTACHMENTPATH column to form tables, defines a Java-backed SQL
 * function and rebuilds the formacl view. Most steps first check whether their change is already
 * there, so a repeated upgrade skips them. Each step catches its own exceptions, so a failing step
 * does not stop the later ones. clearStorageArea is a separate entry point that empties
 * storagearea.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DatabaseUpgrader {

	/**
	 * All steps share the one connection from TransactionContext. The finally block closes the
	 * context even if an unchecked error escapes a step.
	 */
	public static void upgrade(String version) {
		Connection con = TransactionContext.getConnection();
		try {
			addCreateFormFromCsvPriviledgePoints(con);
			addAttachmentPriviledgePoints(con);
			addAttachmentPathField(con) ;
			createExtractTextFromXmlFunc(con) ;
			addLoadRecordForModifyPriviledgePoints(con) ;
			addViewHtmlFieldPriviledgePoints(con) ;
			changeFormAclView(con) ;
		} finally {
			TransactionContext.close();
		}
	}
	
	/**
	 * Drops and recreates formacl on every run. If the DROP fails, for example because the view is
	 * absent, the CREATE is skipped and the error is only printed.
	 */
	private static void changeFormAclView(Connection con) {
		try {
			String sql = "DROP VIEW FORMACL";
			Statement st = con.createStatement();
			st.executeUpdate(sql);
			
			sql = "CREATE VIEW formacl(col_itemid,col_authid,col_acl) AS\n";
			// For each item and authority id, the view sums the third character of each ACL string
			// from the union, so rows for one pair from several branches add up. For example,
			// '0010' contributes 1 and '0000' contributes 0.
			sql += "SELECT col_itemid,col_authid, SUM(CAST(substr(col_acl,3,1) AS INTEGER)) AS col_acl FROM (\n";
			
			/**
			  公共空间，用户组直接授权
			*/
			sql += "SELECT a.col_itemid,b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_authid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
			sql += "UNION ALL\n";
			
			/**
			  公共空间，用户组间接授权
			*/
			sql += "SELECT a.col_itemid, b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_parentid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
			sql += "UNION ALL\n";
			
			/**
			  公共表单直接授权，
			  注意只有未授权的表单才授权，对所有匿名用户授权，acl=0010, 即匿名用户拥有只读权限
			*/
			sql += "SELECT a.id AS col_itemid, 'anonymous' AS col_authid, (CASE WHEN t.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE t.col_acl END) AS col_acl FROM form a left join (select * FROM itemacl b INNER JOIN authority c ON b.col_authorityid=c.col_authid AND c.col_typeid=3) t ON a.id=t.col_itemid\n";
			sql += "UNION ALL\n";
			
			/**
			 公共表单的创建者直接授权（未授权的表单才授权）
			*/
			sql += "SELECT a.id AS col_itemid, a.creatornum AS col_authid, (CASE WHEN t.col_acl IS NULL THEN '0010' ELSE t.col_acl END) AS col_acl FROM form a left join (select * FROM itemacl b INNER JOIN authority c ON b.col_authorityid=c.col_authid AND c.col_typeid=6) t ON a.id=t.col_itemid\n";
			sql += "UNION ALL\n";
			
			/**
			  公共表单直接授权给登陆用户, 读权限
			*/
			sql += "SELECT a.id AS col_itemid, 'logon' AS col_authid, (CASE WHEN t.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE t.col_acl END) AS col_acl FROM form a left join (select * FROM itemacl b INNER JOIN authority c ON b.col_authorityid=c.col_authid AND c.col_typeid=5) t ON a.id=t.col_itemid";
			sql += ") AS tab GROUP BY col_itemid,col_authid\n";
			
			st.executeUpdate(sql);
			st.close() ;
		} catch (Exception ex) {
			ex.printStackTrace() ;
		}
	}
	
	/**
	 * CREATE fails when EXTRACT_TEXT already exists. The empty catch hides that and any other
	 * error without logging, so the first definition stays in place.
	 */
	private static void createExtractTextFromXmlFunc(Connection con) {
		try {
			String sql = "CREATE FUNCTION EXTRACT_TEXT\n";
			sql += "( XMLVALUE VARCHAR(32672) )\n";
			sql += "RETURNS VARCHAR(32672)\n";
			sql += "PARAMETER STYLE JAVA\n";
			sql += "NO SQL LANGUAGE JAVA\n";
			sql += "EXTERNAL NAME 'com.ixsatec.platform.database.ExtractTextFromXml.extract'";
			
			Statement st = con.createStatement();
			
			st.executeUpdate(sql) ;
			st.close() ;
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Probes only the table of the first form row. If selecting ATTACHMENTPATH there fails, the
	 * column is added to every form's table and DatabaseModel.reloadModel is then called with the
	 * connection. With no forms, reading the empty result throws and the outer catch prints it.
	 */
	private static void addAttachmentPathField(Connection con) {
		try {
			String sql = "select col_tableid from form" ;
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql) ;
			rs.next() ;
			String tableId = rs.getString(1);
			String tableName = TableConstants.tableName(tableId) ;
			rs.close();
			
			try {
				st.execute(new StringBuilder("select ATTACHMENTPATH from ").append(tableName).toString());
			} catch (Exception ex) {
				// The query is rerun because its first result set was already closed. The ALTERs
				// go through a second statement because executing on st would close this result
				// set.
				rs = st.executeQuery(sql) ;
				Statement st1 = con.createStatement();
				while(rs.next()) {
					tableId = rs.getString(1);
					tableName = TableConstants.tableName(tableId) ;
					// One failing ALTER jumps to the outer catch, leaving the later tables and the
					// model reload undone.
					st1.executeUpdate(new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append("ATTACHMENTPATH").append(" VARCHAR(1024)").toString());
				}
				rs.close();
				st1.close();
				
				DatabaseModel.reloadModel(con) ;
			}
			
			st.close();
		} catch (Exception ex) {
			ex.printStackTrace() ;
		}
	}
	
	/**
	 * One check guards all three inserts: if the GET CSV-import template is already mapped,
	 * nothing is added.
	 */
	private static void addCreateFormFromCsvPriviledgePoints(Connection con) {
		try {
			String sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/import/csv/{formFileId}/{csvFileId}'" ;
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql) ;
			rs.next() ;
			
			if(rs.getInt(1) > 0) {
				rs.close() ;
				st.close() ;
				return ;
			}
			rs.close();
			
			sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(12,	'GET',	'/s/{spaceId}/import/csv/{formFileId}/{csvFileId}')";

			st.executeUpdate(sql) ;
			
			sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(12,	'POST',	'/s/{spaceId}/import/csvdata')" ;
			st.executeUpdate(sql) ;
			
			sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(12,	'POST',	'/s/{spaceId}/import/csvdata/form')" ;
			st.executeUpdate(sql) ;
			
			st.close() ;
		} catch (Exception ex) {
			ex.printStackTrace() ;
		}
	}
	
	/**
	 * Two separate checks. The POST attachments?{query} template stands for the first six rows, so
	 * if it exists none of them is inserted. The play template is checked on its own, so it is
	 * added even where the first group already exists.
	 */
	private static void addAttachmentPriviledgePoints(Connection con) {
		try {
			String sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments?{query}'" ;
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql) ;
			rs.next() ;
			
			if(rs.getInt(1) < 1) {
				sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,	'POST',	'/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments?{query}')";
				st.executeUpdate(sql) ;

				sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,	'GET',	'/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/{attachmentId}')";
				st.executeUpdate(sql) ;

				sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,	'DELETE',	'/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/{attachmentId}')";
				st.executeUpdate(sql) ;

				sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,	'POST',	'/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/r/{attachmentId}?{query}')";
				st.executeUpdate(sql) ;

				sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,	'GET',	'/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed')";
				st.executeUpdate(sql) ;
				
				sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,	'GET',	'/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/download/{attachmentId}')";
				st.executeUpdate(sql) ;
			}
			
			rs.close() ;

			sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/{attachmentId}'" ;
			rs = st.executeQuery(sql) ;
			rs.next() ;
			
			if(rs.getInt(1) < 1) {
				sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,	'GET',	'/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/{attachmentId}')";
				st.executeUpdate(sql) ;
			}
			
			rs.close() ;
			
			st.close() ;
		} catch (Exception ex) {
			ex.printStackTrace() ;
		}
	}
	
	/**
	 * Inserts one GET row for the records/{recordId}/{action} template unless that exact template
	 * is already mapped.
	 */
	private static void addLoadRecordForModifyPriviledgePoints(Connection con) {
		try {
			String sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/forms/{formId}/records/{recordId}/{action}'" ;
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql) ;
			rs.next() ;
			
			if(rs.getInt(1) > 0) {
				rs.close() ;
				st.close() ;
				return ;
			}
			rs.close();
			
			sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,	'GET',	'/s/{spaceId}/forms/{formId}/records/{recordId}/{action}')";

			st.executeUpdate(sql) ;
			st.close() ;
		} catch (Exception ex) {
			ex.printStackTrace() ;
		}
	}
	
	/**
	 * Same check-then-insert for the template with an extra {fieldName} segment. The two templates
	 * differ, so neither check matches the other's row.
	 */
	private static void addViewHtmlFieldPriviledgePoints(Connection con) {
		try {
			String sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/forms/{formId}/records/{recordId}/{action}/{fieldName}'" ;
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(sql) ;
			rs.next() ;
			
			if(rs.getInt(1) > 0) {
				rs.close() ;
				st.close() ;
				return ;
			}
			rs.close();
			
			sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,	'GET',	'/s/{spaceId}/forms/{formId}/records/{recordId}/{action}/{fieldName}')";

			st.executeUpdate(sql) ;
			st.close() ;
		} catch (Exception ex) {
			ex.printStackTrace() ;
		}
	}
	

	/**
	 * Deletes every row of storagearea and closes the context afterwards. A failure is only
	 * printed, so the caller cannot tell whether rows were removed.
	 */
	public static void clearStorageArea() {
		Connection con = TransactionContext.getConnection() ;
		Statement st;
		try {
			String sql = "delete from storagearea" ;
			st = con.createStatement();
			st.executeUpdate(sql);
			st.close();
		} catch (Exception ex) {
			ex.printStackTrace() ;
		} finally {
			TransactionContext.close();
		}	
	}
	

}
