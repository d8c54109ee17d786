/*
 * Brings a database's tables, views and seed rows up to date based on the upgradeFrom property in
 * SystemConfig. upgrade opens a transaction, runs a few patches for old installs, then upgradeFor5
 * and upgradeFor51, and commits. Each block in those two methods runs only when upgradeFrom sorts
 * below that block's version string. Most statements pass through executeStatement, which logs and
 * swallows its own failure, so one rejected statement does not stop the rest. Failures that escape
 * to upgrade roll back and keep upgradeFrom, so a later call repeats the same blocks; success
 * blanks it, which disables every block. asyncUpgrade runs this in the background under
 * SystemLock's upgrading flag.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.database.upgrade.ReportUpgrader;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Every member is static and there are no fields. Steps share two things: the Connection passed
 * down from upgrade, and the upgradeFrom property, which upgrade, upgradeFor5 and upgradeFor51
 * each read from SystemConfig on their own.
 */
public class DatabaseUpgrader
{
  /**
   * Runs the whole upgrade on the TransactionContext connection. What runs depends only on the
   * stored upgradeFrom property. When it is null nothing is executed, but the finally block still
   * writes an empty upgradeFrom because failed stays false. Errors from the legacy patches are
   * swallowed. Errors thrown out of upgradeFor5 or upgradeFor51 reach the catch below.
   */
  public static void upgrade(String version)
  {
    // The connection belongs to TransactionContext. Every helper gets this same object, so their
    // statements share the transaction begun below, and close() in the finally block releases it.
    Connection con = TransactionContext.getConnection();
    // Set only by the outer catch. It decides whether finally blanks upgradeFrom: a failed run
    // keeps the old value, so the next call re-runs the same blocks from the start.
    boolean failed = false;
    try
    {
      // A null value skips all work. An empty or all-space string passes this test but fails the
      // trim().length() check inside every block. In that case only begin, commit and
      // otherDomainImportAcl actually run.
      String upgradeFrom = SystemConfig.getInstance().getProperty("upgradeFrom");
      if(upgradeFrom != null)
      {
        // begin() comes after the null check, so no transaction is opened when there is nothing to
        // upgrade. It pairs with commit() below and with rollback() in the catch.
        TransactionContext.begin();

        // String.compareTo compares character by character, not by number. For example
        // "4.9.0.0001s" is below "5.0.0.0007s" because '4' < '5' at index 0, so these patches run
        // for it. Version strings must keep equal field widths for this ordering to match release
        // order.
        if(upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.0.0007s") < 0)
        {
          // Each patch method catches its own exceptions, and this catch also traps anything else.
          // These legacy steps therefore never set failed and never trigger a rollback.
          try {
            // The count checks inside the three ...PriviledgePoints methods and in
            // addCreateFormFromCsvPriviledgePoints make repeated runs insert nothing new once
            // their first template exists.
            addCreateFormFromCsvPriviledgePoints(con);
            addAttachmentPriviledgePoints(con);
            addAttachmentPathField(con);
            // Creates a Java-backed SQL function. Its failure, for instance because the function
            // already exists, is only logged.
            createExtractTextFromXmlFunc(con);
            addLoadRecordForModifyPriviledgePoints(con);
            addViewHtmlFieldPriviledgePoints(con);
            // Replaces FORMACL with a three-column view. For any install old enough to run this,
            // upgradeFor5 replaces the view again with a col_canmodify column. Any value below
            // "5.0.0.0007e" is also below "5.0.0.0007s", because 'e' sorts before 's'.
            changeFormAclView(con);
          }catch(Exception ex) { ex.printStackTrace(); }
        }
        
        // Must run before upgradeFor51. Its blocks create tables such as apptree, mfmessage and
        // formserial, which the 5.1+ blocks later change with ALTER TABLE ... ADD.
        upgradeFor5(con);
        // Either method throws RuntimeException when a step outside executeStatement fails. That
        // skips commit() and lands in the catch below.
        upgradeFor51(con);

        // Commits everything the legacy patches and both upgradeFor methods did on con since
        // begin(). The side connections opened inside upgradeFor51 are not covered by this commit.
        TransactionContext.commit();
        
        // Runs after commit() and catches its own errors. It checks for one actionmapping template
        // and inserts it only when no row with that text exists, so repeated runs add it once.
        otherDomainImportAcl(con);
      }
    }
    catch(Exception ex)
    {
      // Prints 数据库升级失败 ("database upgrade failed") to standard output, followed by the stack
      // trace.
      System.out.println("数据库升级失败");
      ex.printStackTrace();
      failed = true;
      // Discards the uncommitted work on con. Because failed is now true, upgradeFrom is left as
      // it was. This is why the blocks lean on executeStatement tolerating statements that an
      // earlier partial run already applied.
      TransactionContext.rollback();
    }
    finally
    {
      // Only a run that reached here without an exception blanks upgradeFrom. This includes the
      // case where upgradeFrom was null and nothing ran.
      if(!failed)
      {
        // Writes an empty string, not null. Every block tests trim().length() > 0, so a blank
        // value disables them all on later calls.
        SystemConfig.getInstance().setProperty("upgradeFrom", "");
        // In debug mode the blank value is set but save() is not called, so this method does not
        // persist the cleared value.
        if(!SystemConfig.getInstance().isDebug())
        {
          SystemConfig.getInstance().save();
        }
      }
      // Runs on success and failure alike, releasing the connection taken at the top of the
      // method.
      TransactionContext.close();
    }
  }

  /**
   * Returns at once and queues upgrade on BackgroundExecutor. version is final so the anonymous
   * Runnable can capture it.
   */
  public static void asyncUpgrade(final String version)
  {
    BackgroundExecutor.execute(new Runnable(){
      @Override
      public void run() {
        try {
          // The flag is raised before the upgrade starts and cleared in finally. It drops even if
          // upgrade throws an Error, which its own catch (Exception) does not trap.
          SystemLock.setUpgrading(true);
          DatabaseUpgrader.upgrade(version);
        } finally {
          SystemLock.setUpgrading(false);
        }
      }
    });
  }

  /**
   * Applies every 5.1-and-later step whose threshold is above the stored upgradeFrom. The blocks
   * are independent if statements run top to bottom. An install at "5.5.2.0007s" skips each block
   * whose threshold is at or below that value, such as 5.5.2.0007s itself, where compareTo returns
   * 0. It runs everything from the 5.5.2.0008s block on.
   */
  private static void upgradeFor51(Connection con)
  {
    try
    {
      // Read again here rather than passed in. upgrade has not yet blanked the property, so this
      // is the same value upgrade tested.
      String upgradeFrom = SystemConfig.getInstance().getProperty("upgradeFrom");
      // Each block repeats the null and blank guards because this method reads the property
      // itself. A stored value equal to the threshold does not run the block.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.0.0001s") < 0)
      {
        // Each block takes a fresh Statement from con. All of them belong to upgrade's transaction
        // and are committed or rolled back together.
        Statement st = con.createStatement();
        // The newlines inside the SQL string are only whitespace to the parser. The four NOT NULL
        // columns are all the table holds; no key is declared for it.
        String sql = "CREATE TABLE triggerfieldref (\n";
        sql += "formid VARCHAR(128) NOT NULL,\n";
        sql += "fieldname VARCHAR(256) NOT NULL,\n";
        sql += "triggerformid VARCHAR(128) NOT NULL,\n";
        sql += "triggerlabel VARCHAR(256) NOT NULL)\n";
        executeStatement(st, sql);

        // GENERATED ALWAYS AS IDENTITY makes the database number rows from 1 in steps of 1, so
        // inserts into triggerlog must leave id out. The primary key is added by the ALTER that
        // follows.
        sql = "CREATE TABLE triggerlog (";
        sql += "id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),";
        sql += "formlabel VARCHAR(128) NOT NULL,";
        sql += "spaceid VARCHAR(128) NOT NULL,";
        sql += "triggerlabel VARCHAR(256) NOT NULL,";
        sql += "content VARCHAR(512),";
        sql += "created TIMESTAMP NOT NULL,";
        sql += "creatorname VARCHAR(200) NOT NULL,";
        sql += "creatornum VARCHAR(200) NOT NULL)";
        executeStatement(st, sql);
        // Depends on the CREATE above. If that CREATE was rejected and only logged, this ALTER
        // fails too and is also only logged.
        sql = "ALTER TABLE triggerlog ADD CONSTRAINT triggerlog_pkey PRIMARY KEY (id)";
        executeStatement(st, sql);

        // Each actionmapping row pairs an action id with an HTTP method and a URI template
        // containing {placeholders}. One id is reused across many templates, so several rows share
        // it.
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'GET',  '/s/{spaceId}/trigger/filter/itemlist/{formId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'GET',  '/s/{spaceId}/trigger/reference/{formId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'GET',  '/s/{spaceId}/trigger/reference/{formId}/{fieldName}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/source/{sourceFormId}/{itemLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/condition/{sourceFormId}/{itemLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/condition')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/target/{itemLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/assignment/{fieldName}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/filterGroup/source/{sourceFormId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/filterGroup/condition/{sourceFormId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/filterGroup/target')";
        executeStatement(st, sql);

        // Only the query-string variant of the logs template is added here. A template with and
        // without ?{query} counts as two distinct rows.
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'GET',  '/s/{spaceId}/trigger/logs?{query}')";
        executeStatement(st, sql);
      }

      // Single-row blocks still need the full guard. For example "5.1.0.0002s" skips the block
      // above, because it is greater than 5.1.0.0001s at index 9 ('2' > '1'), but runs this one
      // ('2' < '3').
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.0.0003s") < 0)
      {
        Statement st = con.createStatement();
        // The tabs and runs of spaces between the VALUES items are just whitespace inside the SQL
        // text.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,    'PUT',  '/s/{spaceId}/trigger/updateTrigger/{formId}/{updateType}')";
        executeStatement(st, sql);
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.0.0006s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/condition/message')";
        executeStatement(st, sql);
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.0.0007s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/{spaceId}/trigger/source/check/{triggerLabel}/message/{type}')";
        executeStatement(st, sql);
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.0.0009s") < 0)
      {
        Statement st = con.createStatement();
        // Mirrors the trigger source-check templates above for reports. The last template, for
        // report exec, later has its action id rewritten to 9 by the 5.5.1.0006s block.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/report/source/check/{reportLabel}/source/{sourceFormId}/{itemLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/report/source/check/{reportLabel}/target/{itemLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/report/source/check/{reportLabel}/assignment/{fieldName}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/report/source/check/{reportLabel}/filterGroup/source/{sourceFormId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/report/source/check/{reportLabel}/filterGroup/target')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,    'PUT',  '/s/{spaceId}/report/updateReport/{formId}/{updateType}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,    'POST',  '/s/{spaceId}/report/{formId}/exec')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.1.0003s") < 0)
      {
        Statement st = con.createStatement();
        // Adds the chart templates. The 5.6.0.0002s block later adds a POST twin of the showChart
        // template.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(29,   'GET',  '/s/{spaceId}/chart/showChart/{formId}/{chartLabel}/{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,   'GET',  '/s/{spaceId}/chart/dimension/{formId}/{chartLabel}/{fieldName}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,    'PUT',  '/s/{spaceId}/chart/updateChart/{formId}/{updateType}')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.2.0002s") < 0)
      {
        Statement st = con.createStatement();
        // The {openup} segment gives these two rows templates distinct from the plain formula
        // check rows added by the 5.0.2.0001e block.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'POST',  '/s/{spaceId}/formula/{formId}/records/check/{openup}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'POST',  '/s/{spaceId}/formula/{formId}/records/{recordId}/check/{openup}')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.3.0004s") < 0)
      {
        Statement st = con.createStatement();
        // Adds seven groups for item type 6, each with a seven-digit aclcoding that holds a single
        // '1'. Group 36 (创建) sets the first digit, 37 the second, and so on to 42 (导出) on the
        // seventh, so each group owns one position.
        String sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(36,'创建','1000000',6,NULL,0)";
        executeStatement(st, sql);
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(37,'查询','0100000',6,NULL,0)";
        executeStatement(st, sql);
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(38,'导入','0010000',6,NULL,0)";
        executeStatement(st, sql);
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(39,'修改','0001000',6,NULL,0)";
        executeStatement(st, sql);
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(40,'删除','0000100',6,NULL,0)";
        executeStatement(st, sql);
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(41,'查看','0000010',6,NULL,0)";
        executeStatement(st, sql);
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(42,'导出','0000001',6,NULL,0)";
        executeStatement(st, sql);
        
        // DEFAULT 'NULL' is the four-character string, not SQL NULL, so existing itemtypeacl rows
        // get a non-null value. That matters because the 5.1.4.0002s block puts this column into
        // the primary key.
        sql = "ALTER TABLE itemtypeacl ADD COLUMN col_itemtypevalue VARCHAR(128) DEFAULT 'NULL'";
        executeStatement(st, sql);

        // The \t escapes become tab characters in the SQL string and act only as separators.
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(22,\t'GET',\t'/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}/{itemTypeValue}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(22,\t'PUT',\t'/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}/{itemTypeValue}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(22,\t'DELETE',\t'/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}/{itemTypeValue}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/filter/check/filter/{itemLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/filter/check/filterGroup')";
        executeStatement(st, sql);

        // GET, PUT and DELETE on the same preferences template are three separate rows, one per
        // method.
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'GET',  '/s/{spaceId}/preferences/{key}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'PUT',  '/s/{spaceId}/preferences/{key}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'DELETE',  '/s/{spaceId}/preferences/{key}')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'GET',  '/s/{spaceId}/pickup/view/{type}/{formId}/{recordId}')";
        executeStatement(st, sql);
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.4.0002s") < 0)
      {
        Statement st = con.createStatement();
        // The key is dropped and re-added so it can include col_itemtypevalue. executeStatement
        // treats the two statements independently, so a failed drop still lets the add be
        // attempted.
        String sql = "ALTER TABLE itemtypeacl DROP CONSTRAINT itemtypeacl_pkey";
        executeStatement(st, sql);
        
        // The new four-column key only holds if no two existing rows share all four values. The
        // 'NULL' string default for col_itemtypevalue gives every old row the same value in that
        // column.
        sql = "ALTER TABLE itemtypeacl ADD CONSTRAINT itemtypeacl_pkey PRIMARY KEY (col_itemtypeid, col_authorityid, col_itemparentid, col_itemtypevalue)";
        executeStatement(st, sql);
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.4.0004s") < 0)
      {
        Statement st = con.createStatement();
        // Item type 7 gets one group with the one-digit coding '1'. The 5.5.0.0001s and
        // 5.5.1.0020s blocks add similar single-digit groups for types 8 to 11.
        String sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(43,'启用','1',7,NULL,0)";
        executeStatement(st, sql);
      }
        
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.4.0012s") < 0)
      {
        Statement st = con.createStatement();
        // Adds POST variants of two export templates. The 5.0.1.0001e-era upgradeFor5 block
        // already added GET rows with the same text.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(33,    'POST',  '/s/{spaceId}/export/forms/multiple/{formIds}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(33,    'POST',  '/s/{spaceId}/export/forms/multiple/{formIds}/output?{query}')";
        executeStatement(st, sql);
      }
            
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.4.0019s") < 0)
      {
        Statement st = con.createStatement();
        // Both templates end in /runas/{sessionKey}; the second also carries the /check/{version}
        // segment.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,    'GET',  '/s/{spaceId}/forms/{formId}/runas/{sessionKey}')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,    'GET',  '/s/{spaceId}/forms/{formId}/check/{version}/runas/{sessionKey}')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.4.0020s") < 0)
      {
        Statement st = con.createStatement();
        // Existing workspace rows get 1 in the new column.
        String sql = "ALTER TABLE workspace ADD COLUMN col_canswitch SMALLINT DEFAULT 1";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.4.0022s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,    'POST',  '/s/{spaceId}/copy/form')";
        executeStatement(st, sql);
      }
      
      // This 5.2.1.0001s block sits before the 5.1.5 blocks in the source. Each block tests only
      // its own threshold, so source position changes only the order of execution, not whether a
      // block runs.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.2.1.0001s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/{spaceId}/report/source/check/{reportLabel}/message/{type}')";
        executeStatement(st, sql);
      }
      
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.5.0001s") < 0)
      {
        Statement st = con.createStatement();
        // The last of these three templates adds a {sendType} segment after the message template
        // that the 5.2.1.0001s block inserted.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/{spaceId}/report/source/check/{reportLabel}/condition/{type}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/{spaceId}/report/source/check/{reportLabel}/filterGroup/condition/{sourceFormId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/{spaceId}/report/source/check/{reportLabel}/message/{type}/{sendType}')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.1.5.0012s") < 0)
      {
        Statement st = con.createStatement();
        // POST creates on the collection template, while DELETE targets one {tempRecordId}.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/{spaceId}/temp/records')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'DELETE',  '/s/{spaceId}/temp/records/{tempRecordId}')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.2.0.0014s") < 0)
      {
        Statement st = con.createStatement();
        
        // Both itemaction rows use col_groupid -1. Each one is then bound to a URI by an
        // actionmapping row with the matching action id, 200 or 201.
        String sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('更新证书文件',200,'可以更新证书文件',-1)";
        executeStatement(st, sql);
        
        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('下载注册文件',201,'可以下载注册文件',-1)";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(200,    'POST',  '/register')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(201,    'GET',  '/register/download')";
        executeStatement(st, sql);
      }
      
      // The threshold "5.3.1.00021s" has five digits in its last field, and its ordering follows
      // plain character comparison. For example "5.2.0.0014s" is below it because '2' < '3' at
      // index 2.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.3.1.00021s") < 0)
      {
        // The SQL Server branch uses INT, DATETIME and ALTER ... ADD without COLUMN. Every other
        // databaseType value, including an unset one, takes the INTEGER, TIMESTAMP and ADD COLUMN
        // branch, because "MsSql".equals(null) is false.
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          String sql = "CREATE TABLE smsmessage (";
          sql += "messageid INT NOT NULL,";
          sql += "receiverid VARCHAR(256) NOT NULL,";
          sql += "receivername VARCHAR(256) NOT NULL,";
          sql += "sentflag INT DEFAULT 0 NOT NULL,";
          sql += "firetime DATETIME";
          sql += ")";
          Statement st = con.createStatement();
          executeStatement(st, sql);

          // NOT NULL together with DEFAULT 0 lets the column be added to a table that already
          // holds rows, since the existing rows take the default.
          sql = "ALTER TABLE mfmessage ADD sendsms INT DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
          
          sql = "CREATE TABLE mailmessage (";
          sql += "messageid INT NOT NULL,";
          sql += "receiverid VARCHAR(256) NOT NULL,";
          sql += "receivername VARCHAR(256) NOT NULL,";
          sql += "sentflag INT DEFAULT 0 NOT NULL,";
          sql += "firetime DATETIME";
          sql += ")";
          executeStatement(st, sql);

          sql = "ALTER TABLE mfmessage ADD sendmail INT DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
          
          // subject is nullable and has no default, so existing messages get NULL there.
          sql = "ALTER TABLE mfmessage ADD subject VARCHAR(256)";
          executeStatement(st, sql);
        }
        else
        {
          // Same columns as the SQL Server branch, written in the other dialect. smsmessage and
          // mailmessage share the same column layout.
          String sql = "CREATE TABLE smsmessage (";
          sql += "messageid INTEGER NOT NULL,";
          sql += "receiverid VARCHAR(256) NOT NULL,";
          sql += "receivername VARCHAR(256) NOT NULL,";
          sql += "sentflag INTEGER DEFAULT 0 NOT NULL,";
          sql += "firetime TIMESTAMP";
          sql += ")";
          Statement st = con.createStatement();
          executeStatement(st, sql);

          sql = "ALTER TABLE mfmessage ADD COLUMN sendsms INTEGER DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
          
          sql = "CREATE TABLE mailmessage (";
          sql += "messageid INTEGER NOT NULL,";
          sql += "receiverid VARCHAR(256) NOT NULL,";
          sql += "receivername VARCHAR(256) NOT NULL,";
          sql += "sentflag INTEGER DEFAULT 0 NOT NULL,";
          sql += "firetime TIMESTAMP";
          sql += ")";
          executeStatement(st, sql);

          sql = "ALTER TABLE mfmessage ADD COLUMN sendmail INTEGER DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
          
          sql = "ALTER TABLE mfmessage ADD COLUMN subject VARCHAR(256)";
          executeStatement(st, sql);
        }
      }
      
      // mfdsig is created here in two dialects, and the SQL Server branch recreates it again in
      // the 5.5.1.0020s block.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.4.2.0001s") < 0)
      {
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          String sql = "CREATE TABLE mfdsig (";
          sql += "id VARCHAR(128) NOT NULL,";
          sql += "col_productid VARCHAR(128) NOT NULL,";
          sql += "created DATETIME NOT NULL,";
          sql += "updated DATETIME NOT NULL,";
          sql += "col_productlabel VARCHAR(512) NOT NULL,";
          sql += "col_productdesc VARCHAR(1024),";
          sql += "col_productversion VARCHAR(128),";
          sql += "col_releasedate DATETIME NOT NULL,";
          // 8000 is the largest length SQL Server accepts for a plain VARCHAR. The other branch
          // uses 32672, the Derby VARCHAR limit.
          sql += "col_license VARCHAR(8000) NOT NULL,";
          sql += "col_productcreatorid VARCHAR(128) NOT NULL,";
          sql += "col_workspaceid VARCHAR(128) NOT NULL,";
          sql += "col_validdate DATETIME NOT NULL";
          sql += ")";
          Statement st = con.createStatement();
          executeStatement(st, sql);

          sql = "ALTER TABLE mfdsig ADD CONSTRAINT mfdsig_pkey PRIMARY KEY (id)";
          executeStatement(st, sql);
          
          // Action ids 117 and 118 are tied to the itemaction rows inserted just below, which give
          // them names.
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(117,    'POST',  '/s/{spaceId}/mfdsig/{id}')";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(118,    'GET',  '/s/{spaceId}/mfdsig/feed')";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(118,    'GET',  '/s/{spaceId}/mfdsig/feed?{query}')";
          executeStatement(st, sql);
          
          sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('更新MFD授权',117,'可以更新MFD授权',-1)";
          executeStatement(st, sql);
          
          sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('查询MFD授权',118,'可以查询MFD授权',-1)";
          executeStatement(st, sql);
          
          // DEFAULT '0' fills col_productid on existing form and apptree rows, so NOT NULL holds
          // for the added column.
          sql = "ALTER TABLE form ADD col_productid VARCHAR(128) NOT NULL DEFAULT '0'";
          executeStatement(st, sql);
          sql = "ALTER TABLE apptree ADD col_productid VARCHAR(128) NOT NULL DEFAULT '0'";
          executeStatement(st, sql);
        }
        else
        {
          String sql = "CREATE TABLE mfdsig (";
          sql += "id VARCHAR(128) NOT NULL,";
          sql += "col_productid VARCHAR(128) NOT NULL,";
          sql += "created TIMESTAMP NOT NULL,";
          sql += "updated TIMESTAMP NOT NULL,";
          sql += "col_productlabel VARCHAR(512) NOT NULL,";
          sql += "col_productdesc VARCHAR(1024),";
          sql += "col_productversion VARCHAR(128),";
          sql += "col_releasedate TIMESTAMP NOT NULL,";
          sql += "col_license VARCHAR(32672) NOT NULL,";
          sql += "col_productcreatorid VARCHAR(128) NOT NULL,";
          sql += "col_workspaceid VARCHAR(128) NOT NULL,";
          sql += "col_validdate TIMESTAMP NOT NULL";
          sql += ")";
          Statement st = con.createStatement();
          executeStatement(st, sql);

          sql = "ALTER TABLE mfdsig ADD CONSTRAINT mfdsig_pkey PRIMARY KEY (id)";
          executeStatement(st, sql);
          
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(117,    'POST',  '/s/{spaceId}/mfdsig/{id}')";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(118,    'GET',  '/s/{spaceId}/mfdsig/feed')";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(118,    'GET',  '/s/{spaceId}/mfdsig/feed?{query}')";
          executeStatement(st, sql);
          
          sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('更新MFD授权',117,'可以更新MFD授权',-1)";
          executeStatement(st, sql);
          
          sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('查询MFD授权',118,'可以查询MFD授权',-1)";
          executeStatement(st, sql);
          
          sql = "ALTER TABLE form ADD COLUMN col_productid VARCHAR(128) NOT NULL DEFAULT '0'";
          executeStatement(st, sql);
          sql = "ALTER TABLE apptree ADD COLUMN col_productid VARCHAR(128) NOT NULL DEFAULT '0'";
          executeStatement(st, sql);
        }
      }

      // Adds trigger context checks and a manual run template, then three single-digit groups for
      // item types 8, 9 and 10.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.0.0001s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/context/check/{triggerLabel}/context/{groupId}/{itemLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/context/check/{triggerLabel}/filterGroup/context/{groupId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/trigger/hand/run/{formId}/{groupId}?{query}')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(44,'执行','1',8,NULL,0)";
        executeStatement(st, sql);
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(45,'查看','1',9,NULL,0)";
        executeStatement(st, sql);
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(46,'执行','1',10,NULL,0)";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.1.0006s") < 0)
      {
        Statement st = con.createStatement();
        // Changes an existing row by matching its template text instead of inserting a new row.
        // The row added by the 5.1.0.0009s block keeps its method and template and only its action
        // id changes. If no row matches, nothing happens.
        String sql = "UPDATE actionmapping SET col_actionid=9 WHERE col_uritemplate='/s/{spaceId}/report/{formId}/exec'";
        executeStatement(st, sql);
      }
      
      // The SQL Server branch also drops and recreates mfdsig with the same columns as its
      // 5.4.2.0001s creation, which discards any rows mfdsig held. The other branch only adds the
      // digits column. The mappings after the if/else run for every type.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.1.0020s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "";
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          // Existing formserial rows get 6 in textsndigits.
          sql = "ALTER TABLE formserial ADD textsndigits INT DEFAULT 6";
          executeStatement(st, sql);

          sql = "DROP TABLE mfdsig";
          executeStatement(st, sql);
          
          sql = "CREATE TABLE mfdsig (";
          sql += "id VARCHAR(128) NOT NULL,";
          sql += "col_productid VARCHAR(128) NOT NULL,";
          sql += "created DATETIME NOT NULL,";
          sql += "updated DATETIME NOT NULL,";
          sql += "col_productlabel VARCHAR(512) NOT NULL,";
          sql += "col_productdesc VARCHAR(1024),";
          sql += "col_productversion VARCHAR(128),";
          sql += "col_releasedate DATETIME NOT NULL,";
          sql += "col_license VARCHAR(8000) NOT NULL,";
          sql += "col_productcreatorid VARCHAR(128) NOT NULL,";
          sql += "col_workspaceid VARCHAR(128) NOT NULL,";
          sql += "col_validdate DATETIME NOT NULL";
          sql += ")";
          executeStatement(st, sql);

          // The key must be re-added because DROP TABLE above removed the old one along with the
          // table.
          sql = "ALTER TABLE mfdsig ADD CONSTRAINT mfdsig_pkey PRIMARY KEY (id)";
          executeStatement(st, sql);
        }
        else
        {
          sql = "ALTER TABLE formserial ADD COLUMN textsndigits INTEGER DEFAULT 6";
          executeStatement(st, sql);
        }
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,   'GET',  '/s/{spaceId}/forms/{formId}/textserial?{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,   'PUT',  '/s/{spaceId}/forms/{formId}/textserial')";
        executeStatement(st, sql);
        // The type-11 group uses the same one-digit '1' coding as the other single-digit groups.
        sql = "INSERT INTO itemactiongroup(col_groupid,col_groupname,col_aclcoding,col_itemtypeid,col_description,col_classorinst) VALUES(47,'修改','1',11,NULL,0)";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'PUT',  '/s/{spaceId}/forms/{formId}/partial/fields/{fieldName}')";
        executeStatement(st, sql);
      }
      
      // Both branches add the same column. Only the dialect differs: ADD versus ADD COLUMN, INT
      // versus INTEGER. Existing rows get 0.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.2.0007s") < 0)
      {
        Statement st = con.createStatement();
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          String sql = "ALTER TABLE mfdsig ADD col_authorized INT DEFAULT 0";
          executeStatement(st, sql);
        }
        else
        {
          String sql = "ALTER TABLE mfdsig ADD COLUMN col_authorized INTEGER DEFAULT 0";
          executeStatement(st, sql);
        }
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.2.0008s") < 0)
      {
        Statement st = con.createStatement();
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          // col_ef defaults to 1, unlike col_authorized above, which defaults to 0.
          String sql = "ALTER TABLE mfdsig ADD col_ef INT DEFAULT 1";
          executeStatement(st, sql);
        }
        else
        {
          String sql = "ALTER TABLE mfdsig ADD COLUMN col_ef INTEGER DEFAULT 1";
          executeStatement(st, sql);
        }
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.3.0013s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/appfilter/check/filter/{filterLabel}/{itemLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/appfilter/check/filterGroup/{filterLabel}')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.4.0002s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(10,   'GET',  '/s/{spaceId}/export/mfd/multiple')";
        executeStatement(st, sql);
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.4.0006s") < 0)
      {
        Statement st = con.createStatement();
        // These templates embed a ;jsessionid={jsessionid} path parameter followed by ?{query}.
        // The 5.5.5.0008s block adds the same two paths without the trailing ?{query}.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'POST',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments;jsessionid={jsessionid}?{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'POST',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/r/{attachmentId};jsessionid={jsessionid}?{query}')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.5.0001s") < 0)
      {
        Statement st = con.createStatement();
        // These customfilter templates have no {spaceId} segment, unlike most others. They are
        // keyed by {userId} and {formId}.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/customfilter/{userId}/{formId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'DELETE',  '/s/customfilter/{userId}/{formId}/{id}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'PUT',  '/s/customfilter/{userId}/{formId}/{id}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'PUT',  '/s/customfilter/{userId}/{formId}/{id}/{action}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'GET',  '/s/customfilter/{userId}/{formId}/feed')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/customfilter/check/{userId}/{formId}/{fieldName}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'GET',  '/s/customfilter/eval/{userId}/{formId}/{id}')";
        executeStatement(st, sql);
        
        // The SQL Server table carries an extra formulas column that the other branch lacks.
        // Content limits are 8000 and 32672 respectively.
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          sql = "CREATE TABLE customfilter ( id VARCHAR(128) NOT NULL, created DATETIME NOT NULL, updated DATETIME NOT NULL, title VARCHAR(512) NOT NULL, content VARCHAR(8000) NOT NULL, userid VARCHAR(200), formid VARCHAR(128), defaulte INT DEFAULT 0 NOT NULL, formulas VARCHAR(8000))";
          executeStatement(st, sql);
        }
        else
        {
          sql = "CREATE TABLE customfilter ( id VARCHAR(128) NOT NULL, created TIMESTAMP NOT NULL, updated TIMESTAMP NOT NULL, title VARCHAR(512) NOT NULL, content VARCHAR(32672) NOT NULL, userid VARCHAR(200), formid VARCHAR(128), defaulte INTEGER DEFAULT 0 NOT NULL)";
          executeStatement(st, sql);
        }

        // Runs after either CREATE, so both dialects get the same primary key on id.
        sql = "ALTER TABLE customfilter ADD CONSTRAINT customfilter_pkey PRIMARY KEY (id)";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.5.0002s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/customfilter/checkadv/{userId}/{formId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/customfilter/checkadv/{userId}/{formId}/{itemLabel}')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.5.5.0008s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'POST',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments;jsessionid={jsessionid}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'POST',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/r/{attachmentId};jsessionid={jsessionid}')";
        executeStatement(st, sql);
      }
            
      // Besides one mapping, this block creates thumbnail and attachment tables in separate
      // storage reached by its own connection. For Derby that is an embedded database named
      // magicflufile. For any other databaseType it is a SQL Server database named after
      // mssql.databaseName plus "file".
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.0.0001s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/thumbnail/{attachmentId}')";
        executeStatement(st, sql);

        if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          // create=true makes Derby create the database on first connect. This connection is
          // separate from con, so these tables are not part of upgrade's transaction and a later
          // rollback does not remove them.
          String connectionURL = "jdbc:derby:magicflufile;create=true";
          // DriverManager.getConnection is called outside executeStatement. If it fails, the
          // exception propagates, is wrapped by this method's catch, and fails the whole upgrade.
          Connection conn = DriverManager.getConnection(connectionURL);
          try {
            // Reassigns the block's st to the new connection, so the statements below run against
            // the file database rather than con.
            st = conn.createStatement();
            sql = "CREATE TABLE thumbnail (" +
                    "id VARCHAR(128) NOT NULL," +
                    "formid VARCHAR(128) NOT NULL," +
                    "recordid INTEGER NOT NULL," +
                    "fieldname VARCHAR(256) NOT NULL," +
                    "content BLOB)";
            executeStatement(st, sql);

            sql = "ALTER TABLE thumbnail ADD CONSTRAINT thumbnail_pkey PRIMARY KEY (id)";
            executeStatement(st, sql);

            sql = "CREATE TABLE attachment (" +
                    "id VARCHAR(128) NOT NULL," +
                    "formid VARCHAR(128) NOT NULL," +
                    "recordid INTEGER NOT NULL," +
                    "fieldname VARCHAR(256) NOT NULL," +
                    "filename VARCHAR(256) NOT NULL," +
                    "filesize BIGINT NOT NULL," +
                    "mime VARCHAR(128)," +
                    "content BLOB)";
            executeStatement(st, sql);

            sql = "ALTER TABLE attachment ADD CONSTRAINT attachment_pkey PRIMARY KEY (id)";
            executeStatement(st, sql);
          } finally {
            // In finally, so the side connection is closed even if createStatement throws.
            conn.close();
          }
        } else {
          String host = SystemConfig.getInstance().getProperty("mssql.serverName");
          String port = SystemConfig.getInstance().getProperty("mssql.portNumber");
          String instanceName = SystemConfig.getInstance().getProperty("mssql.instanceName");

          String connectionUrl = "jdbc:sqlserver://" + host + ":" + (port == null || port.trim().length() == 0 ? "1433" : port) + ";";
          // instanceName is appended only when it is non-blank after trimming. The untrimmed value
          // is what goes into the URL.
          if (instanceName != null && !instanceName.trim().equals("")) {
            connectionUrl += "instanceName=" + instanceName + ";";
          }
          // Only the exact string "true" selects integrated security. Anything else, including
          // null, appends user and password read from the configuration.
          if ("true".equals(SystemConfig.getInstance().getProperty("mssql.integratedSecurity"))) {
            connectionUrl +=  "integratedSecurity=true;";
          } else {
            String user = SystemConfig.getInstance().getProperty("mssql.user");
            String password = SystemConfig.getInstance().getProperty("mssql.password");
            connectionUrl += "user=" + user + ";" + "password=" + password;
          }
          Connection conn = DriverManager.getConnection(connectionUrl);
          try {
            st = conn.createStatement();
            // The database name is mssql.databaseName with "file" appended. A rejected CREATE
            // DATABASE is only logged. The USE call below runs directly and throws if the database
            // cannot be selected.
            sql = "CREATE DATABASE " + SystemConfig.getInstance().getProperty("mssql.databaseName") + "file";
            executeStatement(st, sql);
            // Switches this connection's current database, so the unqualified CREATE TABLE
            // statements below land in the file database.
            st.execute( "USE " + SystemConfig.getInstance().getProperty("mssql.databaseName") + "file;");
            // INT and IMAGE take the place of the Derby branch's INTEGER and BLOB. The column
            // layout is otherwise the same.
            sql = "CREATE TABLE thumbnail (" +
                    "id VARCHAR(128) NOT NULL," +
                    "formid VARCHAR(128) NOT NULL," +
                    "recordid INT NOT NULL," +
                    "fieldname VARCHAR(256) NOT NULL," +
                    "content IMAGE)";
            executeStatement(st, sql);

            sql = "ALTER TABLE thumbnail ADD CONSTRAINT thumbnail_pkey PRIMARY KEY (id)";
            executeStatement(st, sql);

            sql = "CREATE TABLE attachment (" +
                    "id VARCHAR(128) NOT NULL," +
                    "formid VARCHAR(128) NOT NULL," +
                    "recordid INT NOT NULL," +
                    "fieldname VARCHAR(256) NOT NULL," +
                    "filename VARCHAR(256) NOT NULL," +
                    "filesize BIGINT NOT NULL," +
                    "mime VARCHAR(128)," +
                    "content IMAGE)";
            executeStatement(st, sql);

            sql = "ALTER TABLE attachment ADD CONSTRAINT attachment_pkey PRIMARY KEY (id)";
            executeStatement(st, sql);
          } finally {
            conn.close();
          }
        }
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.0.0002s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(29,   'POST',  '/s/{spaceId}/chart/showChart/{formId}/{chartLabel}/{query}')";
        executeStatement(st, sql);
        
        // The clear/storage and messages DELETE templates use action ids 10 and 116, the same ids
        // as other rows for the same areas.
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(10,    'DELETE',   '/s/{spaceId}/clear/storage')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(116,    'DELETE',  '/messages?{query}')";
        executeStatement(st, sql);

        // Existing messages get 0 in deleted because of DEFAULT 0 NOT NULL.
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          sql = "ALTER TABLE mfmessage ADD deleted INT DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
        }
        else
        {
          sql = "ALTER TABLE mfmessage ADD COLUMN deleted INTEGER DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
        }
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.0.0008s") < 0)
      {
        Statement st = con.createStatement();
        // The old install template is deleted by exact text before the longer one with
        // productLabel is inserted, so the two do not coexist.
        String sql = "DELETE FROM actionmapping WHERE col_uritemplate='/install/mfd/{productId}?mfdfile={mfdfile}&logofile={logofile}'";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'POST', '/install/mfd/{productId}?mfdfile={mfdfile}&logofile={logofile}&productLabel={productLabel}')";
        executeStatement(st, sql);
        
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          sql = "ALTER TABLE mfdsig ADD col_logourl VARCHAR(512)";
          executeStatement(st, sql);
        }
        else
        {
          sql = "ALTER TABLE mfdsig ADD COLUMN col_logourl VARCHAR(512)";
          executeStatement(st, sql);
        }
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.0.0011s") < 0)
      {
        Statement st = con.createStatement();
        // PUT and GET share the variables template and action id 10.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(10,    'PUT',  '/spaces/variables/{spaceId}')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(10,    'GET',  '/spaces/variables/{spaceId}')";
        executeStatement(st, sql);
        
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          // TEXT on SQL Server, VARCHAR(32672) elsewhere.
          sql = "ALTER TABLE workspace ADD col_variables TEXT";
          executeStatement(st, sql);
        }
        else
        {
          sql = "ALTER TABLE workspace ADD COLUMN col_variables VARCHAR(32672)";
          executeStatement(st, sql);
        }
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.1.0002s") < 0)
      {
        // backupfile is reached through BackupDatabaseModel's own connection, not con. These
        // ALTERs are therefore outside upgrade's transaction, and the connection is handed back
        // through BackupDatabaseModel.close at the end.
        Connection c = BackupDatabaseModel.createConnection();
        Statement st = c.createStatement();
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          String sql = "ALTER TABLE backupfile ADD col_isauto TINYINT DEFAULT 0";
          executeStatement(st, sql);

          sql = "ALTER TABLE backupfile ADD col_keep TINYINT DEFAULT 0";
          executeStatement(st, sql);
        }
        else
        {
          String sql = "ALTER TABLE backupfile ADD COLUMN col_isauto SMALLINT DEFAULT 0";
          executeStatement(st, sql);

          sql = "ALTER TABLE backupfile ADD COLUMN col_keep SMALLINT DEFAULT 0";
          executeStatement(st, sql);
        }
        BackupDatabaseModel.close(c);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.1.0010s") < 0)
      {
        Statement st = con.createStatement();
        // The view is dropped and recreated in the current dialect. Oracle's CREATE OR REPLACE
        // works even if this drop failed; the other dialects' plain CREATE VIEW needs the old view
        // to be gone.
        String sql = "DROP VIEW FORMACL";
        executeStatement(st, sql);

        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          // For each (item, authority) pair, sums the third character of every col_acl as col_acl
          // and the first character as col_canmodify. For example, rows '1010' and '0010' for the
          // same pair give col_acl 1+1=2 and col_canmodify 1+0=1.
          sql = "CREATE VIEW formacl(col_itemid,col_authid,col_acl,col_canmodify) AS (" +
                "SELECT col_itemid,col_authid, SUM(CAST(SUBSTRING(col_acl,3,1) AS INT)) AS col_acl, " +
                "SUM(CAST(SUBSTRING(col_acl,1,1) AS INT)) AS col_canmodify FROM (\n";
          // The first two row sources match itemacl to type-2 authorities by their own id and by
          // their parent id. Both report the authority's col_digitalid as col_authid.
          sql += "SELECT a.col_itemid,b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_authid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
          sql += "UNION ALL\n";
          sql += "SELECT a.col_itemid, b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_parentid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
          sql += "UNION ALL\n";
          // One 'anonymous' row per form. With no stored ACL and col_public=0 the value is '0010'.
          // col_public=1 gives '0000' even when an ACL exists. Otherwise the stored ACL from an
          // authority of col_typeid 3 is used. If col_public is NULL and no ACL exists, the value
          // is NULL, which SUM ignores.
          sql += "SELECT a.id AS col_itemid,'anonymous' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid in(select col_authid from authority where col_typeid=3)) as b ON a.id=b.col_itemid\n";
          sql += "UNION ALL\n";
          // The creator row is keyed by form.creatornum and defaults to '1010'. With no matching
          // itemacl row under authority '3', the creator gets 1 in both sums.
          sql += "SELECT a.id AS col_itemid,a.creatornum AS col_authid,(CASE WHEN b.col_acl IS NULL THEN '1010' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid='3') as b ON a.id=b.col_itemid  LEFT JOIN (select * from authority where col_typeid=6)c ON b.col_authorityid=c.col_authid\n";
          sql += "UNION ALL\n";
          // The 'logon' row follows the same CASE as the anonymous row, taking its stored ACL from
          // authorities of col_typeid 5. The trailing GROUP BY collapses all five sources into one
          // row per pair.
          sql += "SELECT a.id AS col_itemid, 'logon' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid in(select col_authid from authority where col_typeid=5)) as  b ON a.id=b.col_itemid ) AS tab GROUP BY col_itemid,col_authid)\n";
        }
        else if("Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          // SUBSTR and derived-table aliases without AS are Oracle syntax. No column list is
          // given, so the view takes its column names from the SELECT aliases.
          sql = "CREATE OR REPLACE VIEW FORMACL AS SELECT col_itemid,col_authid, SUM(CAST(SUBSTR(col_acl,3,1) AS INTEGER)) AS col_acl, SUM(CAST(SUBSTR(col_acl,1,1) AS INTEGER)) AS col_canmodify FROM (\n";
          sql += "SELECT a.col_itemid,b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_authid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
          sql += "UNION ALL\n";
          sql += "SELECT a.col_itemid, b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_parentid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
          sql += "UNION ALL\n";
          sql += "SELECT a.id AS col_itemid,'anonymous' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid in(select col_authid from authority where col_typeid=3)) b ON a.id=b.col_itemid\n";
          sql += "UNION ALL\n";
          sql += "SELECT a.id AS col_itemid,a.creatornum AS col_authid,(CASE WHEN b.col_acl IS NULL THEN '1010' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid='3') b ON a.id=b.col_itemid LEFT JOIN (select * from authority where col_typeid=6) c ON b.col_authorityid=c.col_authid\n";
          sql += "UNION ALL\n";
          sql += "SELECT a.id AS col_itemid, 'logon' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid in(select col_authid from authority where col_typeid=5)) b ON a.id=b.col_itemid ) tab GROUP BY col_itemid,col_authid";
        }
        else
        {
          // The generic branch, used for Derby and any unrecognised type, has the same five row
          // sources. The anonymous and logon ACLs come from an inner join of itemacl and authority
          // filtered to types 3 and 5, instead of an IN subquery.
          sql = "CREATE VIEW formacl(col_itemid,col_authid,col_acl,col_canmodify) AS SELECT col_itemid,col_authid, SUM(CAST(substr(col_acl,3,1) AS INTEGER)) AS col_acl, SUM(CAST(substr(col_acl,1,1) AS INTEGER)) AS col_canmodify FROM (\n";
          sql += "SELECT a.col_itemid,b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_authid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
          sql += "UNION ALL\n";
          sql += "SELECT a.col_itemid, b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_parentid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
          sql += "UNION ALL\n";
          sql += "SELECT a.id AS col_itemid,'anonymous' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl,authority where itemacl.col_itemtypeid=2 and authority.col_typeid=3 and itemacl.col_authorityid = authority.col_authid) as b ON a.id=b.col_itemid\n";
          sql += "UNION ALL\n";
          sql += "SELECT a.id AS col_itemid,a.creatornum AS col_authid,(CASE WHEN b.col_acl IS NULL THEN '1010' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid='3') as b ON a.id=b.col_itemid  LEFT JOIN (select * from authority where col_typeid=6)c ON b.col_authorityid=c.col_authid\n";
          sql += "UNION ALL\n";
          sql += "SELECT a.id AS col_itemid, 'logon' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl,authority where itemacl.col_itemtypeid=2 and authority.col_typeid=5 and itemacl.col_authorityid = authority.col_authid) as  b ON a.id=b.col_itemid ) AS tab GROUP BY col_itemid,col_authid\n";
        }
        // A single executeStatement runs whichever dialect string was built above.
        executeStatement(st, sql);
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.2.0001s") < 0)
      {
        Statement st = con.createStatement();
        // The key is added right after creation and before the back-fill below, so the INSERT ...
        // SELECT has to produce unique pairs.
        String sql = "CREATE TABLE spaceusers (col_userid VARCHAR(128) NOT NULL, col_workspaceid VARCHAR(128) NOT NULL)";
        executeStatement(st, sql);
        sql = "ALTER TABLE spaceusers ADD CONSTRAINT spaceusers_pkey PRIMARY KEY (col_userid, col_workspaceid)";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(22,    'POST',  '/s/{spaceId}/users')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(22,    'DELETE',  '/s/{spaceId}/users')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(22,    'GET',  '/s/{spaceId}/users/feed?{query}')";
        executeStatement(st, sql);

        // Back-fills memberships from two sources: users whose account matches an authority's
        // col_digitalid, and users owning a custom filter on a form, each paired with the
        // workspace found. UNION removes duplicates between the two, which the composite key
        // requires.
        sql = "INSERT INTO spaceusers select distinct users.id, authority.col_workspaceid from users, authority where authority.col_digitalid=users.col_account UNION select distinct users.id, form.col_workspaceid from users, customfilter, form where customfilter.userid=users.col_account and customfilter.formid = form.id";
        executeStatement(st, sql);
        
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          // Existing apptree rows get 100 in col_defaultexpandlevel. Only the dialect keyword
          // differs between the branches.
          sql = "ALTER TABLE apptree ADD col_defaultexpandlevel INT DEFAULT 100 NOT NULL";
        }
        else
        {
          sql = "ALTER TABLE apptree ADD COLUMN col_defaultexpandlevel INTEGER DEFAULT 100 NOT NULL";
        }
        executeStatement(st, sql);

        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          // Existing mfdsig rows get 0 in col_totalusers.
          sql = "ALTER TABLE mfdsig ADD col_totalusers INTEGER DEFAULT 0 NOT NULL";
        }
        else
        {
          sql = "ALTER TABLE mfdsig ADD COLUMN col_totalusers INTEGER DEFAULT 0 NOT NULL";
        }
        executeStatement(st, sql);
        
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          sql = "ALTER TABLE mfdsig ADD col_totalusers INTEGER DEFAULT 0 NOT NULL";
        }
        else
        {
          sql = "ALTER TABLE mfdsig ADD COLUMN col_totalusers INTEGER DEFAULT 0 NOT NULL";
        }
        executeStatement(st, sql);
        
        // Adds a PUT on the bare mfdsig template under action id 117, alongside the POST on
        // /mfdsig/{id} added in 5.4.2.0001s.
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(117,    'PUT',  '/s/{spaceId}/mfdsig')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.2.0007s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(100,    'POST',  '/users/importe/data')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(100,    'GET',  '/users/importe/progress')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.3.0005s") < 0)
      {
        Statement st = con.createStatement();
        // Only Derby, MsSql and Oracle are handled. Any other databaseType creates no smsreceived
        // table here.
        if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "CREATE TABLE smsreceived (" +
                  "id VARCHAR(128) NOT NULL," +
                  "content VARCHAR(512)," +
                  "receivetime TIMESTAMP NOT NULL," +
                  "senderid VARCHAR(256) NOT NULL)";
          executeStatement(st, sql);

          sql = "ALTER TABLE smsreceived ADD CONSTRAINT smsreceived_pkey PRIMARY KEY (id)";
          executeStatement(st, sql);
        } else if ( "MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "CREATE TABLE smsreceived (" +
                  "id VARCHAR(128) NOT NULL," +
                  "content VARCHAR(512)," +
                  "receivetime DATETIME NOT NULL," +
                  "senderid VARCHAR(256) NOT NULL)";
          executeStatement(st, sql);

          sql = "ALTER TABLE smsreceived ADD CONSTRAINT smsreceived_pkey PRIMARY KEY (id)";
          executeStatement(st, sql);
        } else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          // Oracle uses VARCHAR2 and DATE for the same four columns.
          String sql = "CREATE TABLE smsreceived (" +
                  "id VARCHAR2(128) NOT NULL," +
                  "content VARCHAR2(512)," +
                  "receivetime DATE NOT NULL," +
                  "senderid VARCHAR2(256) NOT NULL)";
          executeStatement(st, sql);

          sql = "ALTER TABLE smsreceived ADD CONSTRAINT smsreceived_pkey PRIMARY KEY (id)";
          executeStatement(st, sql);
        }
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.4.0001s") < 0)
      {
        Statement st = con.createStatement();
        // Only Oracle gets VARCHAR2; every other type uses VARCHAR. No key is declared for
        // defaultcustomfilter.
        if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "CREATE TABLE defaultcustomfilter (" +
                  "filterid VARCHAR2(128) NOT NULL," +
                  "userid VARCHAR2(200) NOT NULL," +
                  "formid VARCHAR2(128) NOT NULL)";
          executeStatement(st, sql);
        } else {
          String sql = "CREATE TABLE defaultcustomfilter (" +
                  "filterid VARCHAR(128) NOT NULL," +
                  "userid VARCHAR(200) NOT NULL," +
                  "formid VARCHAR(128) NOT NULL)";
          executeStatement(st, sql);
        }
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.5.0011s") < 0)
      {
        Statement st = con.createStatement();
        // Adds col_classid to form and apptree in the current dialect. The non-Derby, non-Oracle
        // branch uses ADD without COLUMN.
        if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE form ADD COLUMN col_classid VARCHAR(128)";
          executeStatement(st, sql);
          sql = "ALTER TABLE apptree ADD COLUMN col_classid VARCHAR(128)";
          executeStatement(st, sql);
        } else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE form ADD col_classid VARCHAR2(128)";
          executeStatement(st, sql);
          sql = "ALTER TABLE apptree ADD col_classid VARCHAR2(128)";
          executeStatement(st, sql);
        } else {
          String sql = "ALTER TABLE form ADD col_classid VARCHAR(128)";
          executeStatement(st, sql);
          sql = "ALTER TABLE apptree ADD col_classid VARCHAR(128)";
          executeStatement(st, sql);
        }
        st.close();
        // Called only after both col_classid columns exist. These two calls are not wrapped by
        // executeStatement, so a failure in either fails the upgrade.
        UpgradeClassId.upgradeForm();
        UpgradeClassId.upgradeAppTree();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.6.0011s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(100,    'POST',  '/users/importe/data?{query}')";
        executeStatement(st, sql);

        // Rebuilds spaceusers through a temporary table. DISTINCT and the IS NOT NULL filter leave
        // only unique, non-null pairs, which the primary key added after the copy-back requires.
        // Dropping spaceuserstemp last keeps the data until the copy succeeded.
        sql = "CREATE TABLE spaceuserstemp (col_userid VARCHAR(128) NOT NULL, col_workspaceid VARCHAR(128) NOT NULL)";
        executeStatement(st, sql);

        sql = "INSERT INTO spaceuserstemp(col_userid,col_workspaceid) SELECT DISTINCT col_userid,col_workspaceid FROM spaceusers where col_workspaceid IS NOT NULL";
        executeStatement(st, sql);

        sql = "DROP TABLE spaceusers";
        executeStatement(st, sql);

        sql = "CREATE TABLE spaceusers (col_userid VARCHAR(128) NOT NULL, col_workspaceid VARCHAR(128) NOT NULL)";
        executeStatement(st, sql);

        // SELECT * relies on spaceuserstemp having the same two columns in the same order as the
        // recreated table.
        sql = "INSERT INTO spaceusers SELECT * FROM spaceuserstemp";
        executeStatement(st, sql);

        sql = "ALTER TABLE spaceusers ADD CONSTRAINT spaceusers_pkey PRIMARY KEY (col_userid, col_workspaceid)";
        executeStatement(st, sql);

        sql = "DROP TABLE spaceuserstemp";
        executeStatement(st, sql);

        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.6.0014s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'POST',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/images/rotate/{attachmentId}/{degree}')";
        executeStatement(st, sql);
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.6.6.0016s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(100,    'GET',  '/users/export/data')";
        executeStatement(st, sql);
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.1.0001s") < 0)
      {
        Statement st = con.createStatement();
        // Starts from the TIMESTAMP/SMALLINT/INTEGER form, which the MsSql check below replaces
        // with DATETIME/INT. Every other type runs the default text.
        String sql = "CREATE TABLE website (id VARCHAR(128) NOT NULL,col_classid VARCHAR(128),col_label VARCHAR(256) NOT NULL,col_shortcut VARCHAR(256) NOT NULL,col_desc VARCHAR(1024),created TIMESTAMP NOT NULL,updated TIMESTAMP NOT NULL,col_defaulte SMALLINT NOT NULL,creatorname VARCHAR(200),creatornum VARCHAR(200),updatorname VARCHAR(200),updatornum VARCHAR(200),col_acllevel INTEGER DEFAULT 0 NOT NULL,col_public INTEGER,col_workspaceid VARCHAR(128))";
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          sql = "CREATE TABLE website (id VARCHAR(128) NOT NULL,col_classid VARCHAR(128),col_label VARCHAR(256) NOT NULL,col_shortcut VARCHAR(256) NOT NULL,col_desc VARCHAR(1024),created DATETIME NOT NULL,updated DATETIME NOT NULL,col_defaulte INT NOT NULL,creatorname VARCHAR(200),creatornum VARCHAR(200),updatorname VARCHAR(200),updatornum VARCHAR(200),col_acllevel INT DEFAULT 0 NOT NULL,col_public INT,col_workspaceid VARCHAR(128))";
        }
        executeStatement(st, sql);

        // Action ids 301 to 307 each pair with one itemaction row inserted below. Read actions get
        // col_groupid 0 and write actions get -2.
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(301,    'POST',  '/s/{spaceId}/websites')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(302,    'GET',  '/s/{spaceId}/websites/feed?{query}')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(303,    'DELETE',  '/s/{spaceId}/websites/{websiteId}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(304,    'PUT',  '/s/{spaceId}/websites/{websiteId}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(305,    'GET',  '/s/{spaceId}/websites/{websiteId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(305,    'GET',  '/s/{spaceId}/websites/{websiteId}?{timestamp}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(306,    'GET',  '/s/{spaceId}/websites/export/{websiteId}?{query}')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(307,    'POST',  '/s/{spaceId}/websites/import')";
        executeStatement(st, sql);

        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('查询网站',302,'可以查询网站',0)";
        executeStatement(st, sql);
        
        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('查看网站',305,'可以查看网站',0)";
        executeStatement(st, sql);
        
        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('创建网站',301,'可以创建网站',-2)";
        executeStatement(st, sql);
        
        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('删除网站',303,'可以删除网站',-2)";
        executeStatement(st, sql);
        
        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('修改网站',304,'可以修改网站',-2)";
        executeStatement(st, sql);
        
        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('导出网站',306,'可以导出网站',-2)";
        executeStatement(st, sql);
        
        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('导入网站',307,'可以导入网站',-2)";
        executeStatement(st, sql);

        // Adds JSON variants of form and record templates under the /s/json prefix.
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,    'GET',  '/s/json/{spaceId}/forms/{formId}?selector={selector}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(29,    'GET',  '/s/json/{spaceId}/forms/{formId}/records/feed')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(29,    'GET',  '/s/json/{spaceId}/forms/{formId}/records/feed?{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/json/{spaceId}/forms/{formId}/records/{recordId}')";
        executeStatement(st, sql);
        
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.1.0002s") < 0)
      {
        Statement st = con.createStatement();
        // The Derby and default branches also add two install templates. The Oracle branch only
        // adds the two website columns.
        if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          // NOT NULL with a default lets these columns be added to a table that already has rows.
          // Existing websites get 'index.html' and 'UTF-8'.
          String sql = "ALTER TABLE website ADD COLUMN col_homepage VARCHAR(32) DEFAULT 'index.html' NOT NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE website ADD COLUMN col_encoding VARCHAR(32) DEFAULT 'UTF-8' NOT NULL";
          executeStatement(st, sql);

          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'POST', '/{spaceId}/upgrade/mfd/{productId}')";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'POST', '/install/mfd/{productId}?mfdfile={mfdfile}&logofile={logofile}&productLabel={productLabel}&productVersion={productVersion}')";
          executeStatement(st, sql);
        } else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE website ADD col_homepage VARCHAR2(32) DEFAULT 'index.html' NOT NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE website ADD col_encoding VARCHAR2(32) DEFAULT 'UTF-8' NOT NULL";
          executeStatement(st, sql);
        } else {
          String sql = "ALTER TABLE website ADD col_homepage VARCHAR(32) NOT NULL DEFAULT 'index.html'";
          executeStatement(st, sql);
          sql = "ALTER TABLE website ADD col_encoding VARCHAR(32) NOT NULL DEFAULT 'UTF-8'";
          executeStatement(st, sql);

          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'POST', '/{spaceId}/upgrade/mfd/{productId}')";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'POST', '/install/mfd/{productId}?mfdfile={mfdfile}&logofile={logofile}&productLabel={productLabel}&productVersion={productVersion}')";
          executeStatement(st, sql);
        }
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.1.0030s") < 0)
      {
        Statement st = con.createStatement();
        if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          // Adds smstos and mailtos as nullable strings of up to 2048 characters. The block below
          // relaxes them again for its dialects.
          String sql = "ALTER TABLE mfmessage ADD COLUMN smstos VARCHAR(2048)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfmessage ADD COLUMN mailtos VARCHAR(2048)";
          executeStatement(st, sql);
        } else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE mfmessage ADD smstos VARCHAR2(2048)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfmessage ADD mailtos VARCHAR2(2048)";
          executeStatement(st, sql);
        } else {
          String sql = "ALTER TABLE mfmessage ADD smstos VARCHAR(2048)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfmessage ADD mailtos VARCHAR(2048)";
          executeStatement(st, sql);
        }
        st.close();
      }

      // Derby, MsSql and Oracle each get col_attributes as VARCHAR(32672), TEXT and BLOB
      // respectively. Any other databaseType runs nothing in this block.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.1.0040s") < 0)
      {
        Statement st = con.createStatement();
        if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE users ADD COLUMN col_attributes VARCHAR(32672)";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(105,    'PUT',  '/usermailconf/modify/{userId}')";
          executeStatement(st, sql);

          sql = "ALTER TABLE mfmessage ADD COLUMN spaceid VARCHAR(128)";
          executeStatement(st, sql);
        } else if ( "MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE users ADD col_attributes TEXT";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(105,    'PUT',  '/usermailconf/modify/{userId}')";
          executeStatement(st, sql);

          sql = "ALTER TABLE mfmessage ADD spaceid VARCHAR(128)";
          executeStatement(st, sql);
        } else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE users ADD col_attributes BLOB";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(105,    'PUT',  '/usermailconf/modify/{userId}')";
          executeStatement(st, sql);

          sql = "ALTER TABLE mfmessage ADD spaceid VARCHAR(128)";
          executeStatement(st, sql);
        }
        st.close();
      }

      // Same threshold as the block above, so both run together in this order. This one makes
      // receivers, smstos and mailtos nullable in each dialect's syntax: Derby ALTER COLUMN ...
      // NULL, SQL Server ALTER COLUMN with the full type, Oracle MODIFY.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.1.0040s") < 0)
      {
        Statement st = con.createStatement();
        if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE mfmessage ALTER COLUMN receivers NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfmessage ALTER COLUMN smstos NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfmessage ALTER COLUMN mailtos NULL";
          executeStatement(st, sql);
        } else if ( "MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE mfmessage ALTER COLUMN receivers VARCHAR(2048) NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfmessage ALTER COLUMN smstos VARCHAR(2048) NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfmessage ALTER COLUMN mailtos VARCHAR(2048) NULL";
          executeStatement(st, sql);
        } else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE mfmessage MODIFY receivers VARCHAR2(2048) NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfmessage MODIFY smstos VARCHAR2(2048) NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfmessage MODIFY mailtos VARCHAR2(2048) NULL";
          executeStatement(st, sql);
        }
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.2.0004s") < 0)
      {
        Statement st = con.createStatement();
        if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          // Adds the website login page, the user type and four form columns. Existing rows take
          // the NOT NULL defaults.
          String sql = "ALTER TABLE website ADD COLUMN col_loginpage VARCHAR(256) DEFAULT 'login.html' NOT NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE users ADD COLUMN col_type SMALLINT DEFAULT 0 NOT NULL";
          executeStatement(st, sql);

          sql = "ALTER TABLE form ADD COLUMN col_tablename VARCHAR(128)";
          executeStatement(st, sql);
          sql = "ALTER TABLE form ADD COLUMN col_readonly SMALLINT NOT NULL DEFAULT 0";
          executeStatement(st, sql);
          sql = "ALTER TABLE form ADD COLUMN col_type SMALLINT NOT NULL DEFAULT 0";
          executeStatement(st, sql);
          sql = "ALTER TABLE form ADD COLUMN col_fieldname VARCHAR(128)";
          executeStatement(st, sql);

          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed?start={start}&limit={limit}')";
          executeStatement(st, sql);
        } else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE website ADD col_loginpage VARCHAR2(256) DEFAULT 'login.html' NOT NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE users ADD col_type SMALLINT DEFAULT 0 NOT NULL";
          executeStatement(st, sql);

          sql = "ALTER TABLE form ADD col_tablename VARCHAR2(128)";
          executeStatement(st, sql);
          // Oracle uses NUMBER(3) where the other branches use SMALLINT or TINYINT.
          sql = "ALTER TABLE form ADD col_readonly NUMBER(3) DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE form ADD col_type NUMBER(3) DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
          sql = "ALTER TABLE form ADD col_fieldname VARCHAR2(128)";
          executeStatement(st, sql);

          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed?start={start}&limit={limit}')";
          executeStatement(st, sql);
        } else {
          String sql = "ALTER TABLE website ADD col_loginpage VARCHAR(256) NOT NULL DEFAULT 'login.html'";
          executeStatement(st, sql);
          sql = "ALTER TABLE users ADD col_type TINYINT DEFAULT 0 NOT NULL";
          executeStatement(st, sql);

          sql = "ALTER TABLE form ADD col_tablename VARCHAR(128)";
          executeStatement(st, sql);
          sql = "ALTER TABLE form ADD col_readonly TINYINT NOT NULL DEFAULT 0";
          executeStatement(st, sql);
          sql = "ALTER TABLE form ADD col_type TINYINT NOT NULL DEFAULT 0";
          executeStatement(st, sql);
          sql = "ALTER TABLE form ADD col_fieldname VARCHAR(128)";
          executeStatement(st, sql);

          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed?start={start}&limit={limit}')";
          executeStatement(st, sql);
        }
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.2.0006s") < 0)
      {
        Statement st = con.createStatement();
        if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          // Existing users get 0 in col_needchangeit.
          String sql = "ALTER TABLE users ADD COLUMN col_needchangeit SMALLINT DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
        } else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ) {
          String sql = "ALTER TABLE users ADD col_needchangeit SMALLINT DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
        } else {
          String sql = "ALTER TABLE users ADD col_needchangeit TINYINT DEFAULT 0 NOT NULL";
          executeStatement(st, sql);
        }
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.2.0010s") < 0)
      {
        Statement st = con.createStatement();

        // Only SQL Server widens col_attributes, and only when the server version passes the test
        // below. executeQuery is called directly, so a failure there propagates and fails the
        // upgrade.
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          // SERVERPROPERTY('productversion') returns a dotted string such as "10.50.1600.1". A
          // SELECT with no FROM yields exactly one row, which next() moves onto.
          ResultSet rs = st.executeQuery("SELECT CAST(SERVERPROPERTY('productversion') AS VARCHAR(100))");
          rs.next();
          String version = rs.getString(1);
          rs.close();
          // compare the major version numerically so that "10.x" and later count as newer than "9.0"
          String major = version.split("\\.")[0];
          // With "10.50.1600.1", the major "10" matches \d{1,9} and 10 >= 9 is true. A major of
          // "9" also passes. A major that is not 1 to 9 digits falls back to comparing the whole
          // string with "9.0".
          boolean newer = major.matches("\\d{1,9}") ? Integer.parseInt(major) >= 9 : version.compareTo("9.0") > 0;
          if ( newer ) {
            // varchar(MAX) is SQL Server syntax for an unbounded varchar. It replaces the TEXT
            // type that the 5.7.1.0040s block gave this column.
            String sql = "ALTER TABLE users ALTER COLUMN col_attributes varchar(MAX)";
            executeStatement(st, sql);
          }
        }

        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.3.0001s") < 0)
      {
        Statement st = con.createStatement();
        // Built once for every databaseType, with DATETIME columns and a trailing semicolon inside
        // the SQL text. col_readonly is a one-character string defaulting to '0'.
        String sql = "CREATE TABLE externalds (id VARCHAR(128) NOT NULL,created DATETIME NOT NULL,updated DATETIME NOT NULL,creatornum VARCHAR(200),creatorname VARCHAR(200),updatornum VARCHAR(200),updatorname VARCHAR(200),";
        sql += "col_label VARCHAR(512) NOT NULL,";
        sql += "col_desc VARCHAR(1024),";
        sql += "col_databasetype VARCHAR(100),";
        sql += "col_serveraddr VARCHAR(200),";
        sql += "col_serverport VARCHAR(20),";
        sql += "col_username VARCHAR(100),";
        sql += "col_password VARCHAR(100),";
        sql += "col_databasename VARCHAR(100),";
        sql += "col_readonly VARCHAR(1) NOT NULL DEFAULT '0'";
        sql += ");";
        executeStatement(st, sql);
        st.close();
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.4.0001s") < 0)
      {
        // oplog gets an auto-numbered id in each of the three handled dialects: IDENTITY(1,1) on
        // SQL Server, GENERATED ALWAYS AS IDENTITY on Derby, and a sequence plus trigger on
        // Oracle.
        Statement st = con.createStatement();
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          String sql = "CREATE TABLE oplog (";
          sql += "id INT IDENTITY(1,1) NOT NULL,";
          sql += "ip VARCHAR(128),";
          sql += "optype VARCHAR(128) NOT NULL,";
          sql += "formlabel VARCHAR(256),";
          sql += "spacelabel VARCHAR(128),";
          sql += "content VARCHAR(512),";
          sql += "created DATETIME NOT NULL,";
          sql += "creatorname VARCHAR(200) NOT NULL,";
          sql += "creatornum VARCHAR(200) NOT NULL";
          sql += ")";
          executeStatement(st, sql);
          sql = "ALTER TABLE oplog ADD CONSTRAINT oplog_pkey PRIMARY KEY (id)";
          executeStatement(st, sql);
          sql = "CREATE TABLE triggergroupref (";
          sql += "formid VARCHAR(128) NOT NULL,";
          sql += "groupid VARCHAR(256) NOT NULL, ";
          sql += "triggerformid VARCHAR(128) NOT NULL,";
          sql += "triggerlabel VARCHAR(256) NOT NULL";
          sql += ")";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'GET',  '/s/{spaceId}/trigger/groupref/{formId}')";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'GET',  '/s/{spaceId}/trigger/groupref/{formId}/{groupId}')";
          executeStatement(st, sql);
        }
        else if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) )
        {
          String sql = "CREATE TABLE oplog (";
          sql += "id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),";
          sql += "ip VARCHAR(128),";
          sql += "optype VARCHAR(128) NOT NULL,";
          sql += "formlabel VARCHAR(256),";
          sql += "spacelabel VARCHAR(128),";
          sql += "content VARCHAR(512),";
          sql += "created TIMESTAMP NOT NULL,";
          sql += "creatorname VARCHAR(200) NOT NULL,";
          sql += "creatornum VARCHAR(200) NOT NULL";
          sql += ")";
          executeStatement(st, sql);
          sql = "ALTER TABLE oplog ADD CONSTRAINT oplog_pkey PRIMARY KEY (id)";
          executeStatement(st, sql);
          sql = "CREATE TABLE triggergroupref (";
          sql += "formid VARCHAR(128) NOT NULL,";
          sql += "groupid VARCHAR(256) NOT NULL, ";
          sql += "triggerformid VARCHAR(128) NOT NULL,";
          sql += "triggerlabel VARCHAR(256) NOT NULL";
          sql += ")";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'GET',  '/s/{spaceId}/trigger/groupref/{formId}')";
          executeStatement(st, sql);
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'GET',  '/s/{spaceId}/trigger/groupref/{formId}/{groupId}')";
          executeStatement(st, sql);
        }
        else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) )
        {
          String sql = "CREATE TABLE oplog (";
          sql += "id INTEGER NOT NULL,";
          sql += "ip VARCHAR(128),";
          sql += "optype VARCHAR(128) NOT NULL,";
          sql += "formlabel VARCHAR(256),";
          sql += "spacelabel VARCHAR(128),";
          sql += "content VARCHAR(512),";
          sql += "created TIMESTAMP NOT NULL,";
          sql += "creatorname VARCHAR(200) NOT NULL,";
          sql += "creatornum VARCHAR(200) NOT NULL";
          sql += ")";
          executeStatement(st, sql);
          sql = "ALTER TABLE oplog ADD CONSTRAINT oplog_pkey PRIMARY KEY (id)";
          executeStatement(st, sql);
          // Oracle gets no identity clause here. The sequence and the BEFORE INSERT trigger below
          // assign oplog_seq.nextval to :new.id for each row. CACHE 20 preallocates twenty values
          // at a time.
          sql = "CREATE SEQUENCE oplog_seq\n";
          sql += "MINVALUE 1\n";
          sql += "MAXVALUE 999999999999999999999999999\n";
          sql += "START WITH 1\n";
          sql += "INCREMENT BY 1\n";
          sql += "CACHE 20\n";
          executeStatement(st, sql);
          sql = "CREATE OR REPLACE TRIGGER oplog_generateid_trg\n";
          sql += "BEFORE INSERT ON oplog\n";
          sql += "FOR EACH ROW\n";
          // The trailing END; is part of the PL/SQL trigger body and has to be sent with it.
          sql += "BEGIN SELECT oplog_seq.nextval INTO :new.id FROM dual; END;\n";
          executeStatement(st, sql);
          // Uses the upper-case name, which is how Oracle stores unquoted identifiers.
          sql = "ALTER TRIGGER OPLOG_GENERATEID_TRG ENABLE";
          executeStatement(st, sql);
          sql = "CREATE TABLE triggergroupref (";
          sql += "formid VARCHAR(128) NOT NULL,";
          sql += "groupid VARCHAR(256) NOT NULL, ";
          sql += "triggerformid VARCHAR(128) NOT NULL,";
          sql += "triggerlabel VARCHAR(256) NOT NULL";
          sql += ")";
          executeStatement(st, sql);
          // The Oracle branch adds only the first groupref template. The other two branches also
          // add the {groupId} variant.
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'GET',  '/s/{spaceId}/trigger/groupref/{formId}')";
          executeStatement(st, sql);
        }
          
        
        // Runs for every databaseType, after whichever branch was taken.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'GET', '/oplogs?{query}')";
        executeStatement(st, sql);
        
        st.close();
        
        // ReportUpgrader runs with the run-as-system flag set on TransactionContext, and the flag
        // is removed right after it returns. A failure from ReportUpgrader propagates and fails
        // the upgrade.
        TransactionContext.setRunAsSystem(true);
        ReportUpgrader.upgrade();
        TransactionContext.removeRunAsSystem();
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.4.0007s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'GET',  '/s/{spaceId}/trigger/invokecircular/{formId}/{groupId}/{triggerFormId}/{triggerGroupId}')";
        executeStatement(st, sql);
        st.close();
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.4.0015s") < 0)
      {
        Statement st = con.createStatement();
        // chart/data gets both POST and GET rows with the same template.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(29,   'POST',  '/s/{spaceId}/chart/data/{formId}/{chartLabel}/{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(29,   'GET',  '/s/{spaceId}/chart/data/{formId}/{chartLabel}/{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(4,    'POST',  '/xml2json')";
        executeStatement(st, sql);
        
        st.close();
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.5.0001s") < 0)
      {
        Statement st = con.createStatement();
        String sql = "";
        // Adds the workspace shortcut, three mfdsig columns and the longest install template. Only
        // MsSql, Derby and Oracle are handled, and this block never closes st.
        if("MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")))
        {
          sql = "ALTER TABLE workspace ADD col_shortcut VARCHAR(256)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfdsig ADD col_loginlogourl VARCHAR(256)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfdsig ADD col_mainpagelogourl VARCHAR(256)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfdsig ADD col_producttype VARCHAR(1)";
          executeStatement(st, sql);
          
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'POST', '/install/mfd/{productId}?mfdfile={mfdfile}&logofile={logofile}&productLabel={productLabel}&productVersion={productVersion}&loginlogofile={loginlogofile}&mainpagelogofile={mainpagelogofile}&producttype={producttype}&shortcut={shortcut}')";
          executeStatement(st, sql);
        }
        else if ( "Derby".equals(SystemConfig.getInstance().getProperty("databaseType")) )
        {
          sql = "ALTER TABLE workspace ADD COLUMN col_shortcut VARCHAR(256)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfdsig ADD COLUMN col_loginlogourl VARCHAR(256)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfdsig ADD COLUMN col_mainpagelogourl VARCHAR(256)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfdsig ADD COLUMN col_producttype VARCHAR(1)";
          executeStatement(st, sql);
          
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'POST', '/install/mfd/{productId}?mfdfile={mfdfile}&logofile={logofile}&productLabel={productLabel}&productVersion={productVersion}&loginlogofile={loginlogofile}&mainpagelogofile={mainpagelogofile}&producttype={producttype}&shortcut={shortcut}')";
          executeStatement(st, sql);
        }
        else if ( "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) )
        {
          sql = "ALTER TABLE workspace ADD col_shortcut VARCHAR2(256)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfdsig ADD  col_loginlogourl VARCHAR2(256)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfdsig ADD  col_mainpagelogourl VARCHAR2(256)";
          executeStatement(st, sql);
          sql = "ALTER TABLE mfdsig ADD col_producttype VARCHAR(1)";
          executeStatement(st, sql);
          
          sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'POST', '/install/mfd/{productId}?mfdfile={mfdfile}&logofile={logofile}&productLabel={productLabel}&productVersion={productVersion}&loginlogofile={loginlogofile}&mainpagelogofile={mainpagelogofile}&producttype={producttype}&shortcut={shortcut}')";
          executeStatement(st, sql);
        }
      }
      
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.7.5.0007s") < 0)
      {
        Statement st = con.createStatement();
        // Unlike the earlier install templates, which spell out each query parameter, this one
        // uses the single placeholder {params}.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(1, 'POST', '/install/mfd/{productId}?{params}')";
        executeStatement(st, sql);
      }
    }
    catch(Exception ex)
    {
      // Wraps any exception from a step outside executeStatement. upgrade's catch sees it, rolls
      // back and keeps upgradeFrom.
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  /**
   * Applies the 5.0.x steps, whose thresholds end in 'e'. Because 'e' sorts before 's', a stored
   * "5.0.0.0007s" is greater than "5.0.0.0007e" and skips the first block. No block here branches
   * on databaseType: the statements use ADD COLUMN, substr, TIMESTAMP and CLOB.
   */
  private static void upgradeFor5(Connection con)
  {
    try
    {
      String upgradeFrom = SystemConfig.getInstance().getProperty("upgradeFrom");
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.0.0007e") < 0)
      {
        // Prints 数据库升级至5.0.0.0007e ("upgrading database to 5.0.0.0007e") here, and 升级完成 ("upgrade
        // complete") at the end of the block.
        System.out.println("数据库升级至5.0.0.0007e");
        String sql = "DROP VIEW FORMACL";
        Statement st = con.createStatement();
        executeStatement(st, sql);

        // Unlike changeFormAclView, this view adds col_canmodify from the first ACL character. It
        // takes the anonymous and logon ACLs from itemacl rows with col_authorityid '0' and '2',
        // and the creator default is '1010' instead of '0010'.
        sql = "CREATE VIEW formacl(col_itemid,col_authid,col_acl,col_canmodify) AS SELECT col_itemid,col_authid, SUM(CAST(substr(col_acl,3,1) AS INTEGER)) AS col_acl, SUM(CAST(substr(col_acl,1,1) AS INTEGER)) AS col_canmodify FROM (\n";
        sql += "SELECT a.col_itemid,b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_authid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
        sql += "UNION ALL\n";
        sql += "SELECT a.col_itemid, b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_parentid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
        sql += "UNION ALL\n";
        sql += "SELECT a.id AS col_itemid,'anonymous' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid='0') as b ON a.id=b.col_itemid LEFT JOIN (select * from authority where col_typeid=3) as c ON b.col_authorityid=c.col_authid\n";
        sql += "UNION ALL\n";
        sql += "SELECT a.id AS col_itemid,a.creatornum AS col_authid,(CASE WHEN b.col_acl IS NULL THEN '1010' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid='3') as b ON a.id=b.col_itemid  LEFT JOIN (select * from authority where col_typeid=6)c ON b.col_authorityid=c.col_authid\n";
        sql += "UNION ALL\n";
        sql += "SELECT a.id AS col_itemid, 'logon' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid='2') as  b ON a.id=b.col_itemid LEFT JOIN (select * from authority where col_typeid=5) as c ON b.col_authorityid=c.col_authid ) AS tab GROUP BY col_itemid,col_authid\n";
        executeStatement(st, sql);

        // formrelation has five NOT NULL string columns and no declared key.
        sql = "CREATE TABLE formrelation (\n";
        sql += "spaceid VARCHAR(128) NOT NULL,\n";
        sql += "mainformid VARCHAR(128) NOT NULL,\n";
        sql += "relateformid VARCHAR(128) NOT NULL,\n";
        sql += "relationtype VARCHAR(256) NOT NULL,\n";
        sql += "fieldname VARCHAR(256) NOT NULL\n";
        sql += ")";
        executeStatement(st, sql);

        // fulltextstatus is keyed on id by the ALTER below. col_action is a SMALLINT flag per row.
        sql = "CREATE TABLE fulltextstatus (\n";
        sql += "id VARCHAR(128)NOT NULL,\n";
        sql += "col_formid_alias VARCHAR(128) NOT NULL,\n";
        sql += "col_action SMALLINT NOT NULL\n";
        sql += ")\n";
        executeStatement(st, sql);
        sql = "ALTER TABLE fulltextstatus\n";
        sql += "ADD CONSTRAINT fulltextstatus_pkey PRIMARY KEY (id)\n";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(17,    'GET',  '/s/{spaceId}/relation/forms/feed?{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,    'GET',  '/s/{spaceId}/relation/forms/{formId}/fields/{fieldName}?isRealUnique')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,    'GET',  '/s/{spaceId}/relation/forms/{formId}/fields/{fieldName}?relationInfo')";
        executeStatement(st, sql);        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'POST',  '/s/{spaceId}/relation/manytomany')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'PUT',  '/s/{spaceId}/relation/manytomany')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,    'GET',  '/s/{spaceId}/relation/forms/{formId}/fields/{fieldName}?canDelete')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(33,    'GET',  '/s/{spaceId}/export/forms/multiple/{formIds}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(33,    'GET',  '/s/{spaceId}/export/forms/multiple/{formIds}/output?{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(13,    'POST',  '/s/{spaceId}/import/forms/multiple/{fileId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(13,    'GET',  '/s/{spaceId}/import/forms/progress/{taskId}?{action}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(33,    'GET',  '/s/{spaceId}/export/forms/{formId}?{exportType}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,    'GET',  '/s/{spaceId}/forms/{formId}/check/{version}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(14,    'GET',  '/s/{spaceId}/tools/{toolId}/{action}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(13,    'POST',  '/s/{spaceId}/import/forms/tool/{toolId}')";
        executeStatement(st, sql);


        // DEFAULT -1 fills col_recursive on existing tool rows.
        sql = "ALTER TABLE tool ADD COLUMN col_recursive SMALLINT DEFAULT -1";
        executeStatement(st, sql);

        st.close();
        System.out.println("升级完成");
      }

      // Any stored value below 5.0.0.0006e is also below 5.0.0.0007e. This block therefore only
      // ever runs together with the one above it.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.0.0006e") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(13,    'POST',  '/s/{spaceId}/import/forms/tool/{toolId}')";
        executeStatement(st, sql);
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.0.0013e") < 0)
      {
        Statement st = con.createStatement();
        // Recreates FORMACL with the same definition as the 0007e block. This reaches installs
        // between 0007e and 0013e, which that block skipped.
        String sql = "DROP VIEW FORMACL";
        executeStatement(st, sql);

        sql = "CREATE VIEW formacl(col_itemid,col_authid,col_acl,col_canmodify) AS SELECT col_itemid,col_authid, SUM(CAST(substr(col_acl,3,1) AS INTEGER)) AS col_acl, SUM(CAST(substr(col_acl,1,1) AS INTEGER)) AS col_canmodify FROM (\n";
        sql += "SELECT a.col_itemid,b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_authid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
        sql += "UNION ALL\n";
        sql += "SELECT a.col_itemid, b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_parentid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
        sql += "UNION ALL\n";
        sql += "SELECT a.id AS col_itemid,'anonymous' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid='0') as b ON a.id=b.col_itemid LEFT JOIN (select * from authority where col_typeid=3) as c ON b.col_authorityid=c.col_authid\n";
        sql += "UNION ALL\n";
        sql += "SELECT a.id AS col_itemid,a.creatornum AS col_authid,(CASE WHEN b.col_acl IS NULL THEN '1010' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid='3') as b ON a.id=b.col_itemid  LEFT JOIN (select * from authority where col_typeid=6)c ON b.col_authorityid=c.col_authid\n";
        sql += "UNION ALL\n";
        sql += "SELECT a.id AS col_itemid, 'logon' AS col_authid,(CASE WHEN b.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE b.col_acl END) AS col_acl FROM form a LEFT JOIN (select * from itemacl where col_itemtypeid=2 and col_authorityid='2') as  b ON a.id=b.col_itemid LEFT JOIN (select * from authority where col_typeid=5) as c ON b.col_authorityid=c.col_authid ) AS tab GROUP BY col_itemid,col_authid\n";
        executeStatement(st, sql);

        // Re-points the manytomany template to action id 27 by matching its text. Rows for both
        // POST and PUT share this template, so both are updated.
        sql = "UPDATE actionmapping SET col_actionid = 27 WHERE col_uritemplate = '/s/{spaceId}/relation/manytomany'";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(13,    'POST',  '/s/{spaceId}/import/forms/tool/{toolId}')";
        // Unlike the surrounding steps, this calls executeUpdate directly. A rejected insert here
        // propagates to the catch and aborts upgradeFor5.
        st.executeUpdate(sql);

        st.close();
      }

      // Same threshold as the block above, so the two always run together. Existing DBSEQ rows get
      // 0 in DIRTY.
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.0.0013e") < 0)
      {
        Statement st = con.createStatement();
        String sql = "ALTER TABLE DBSEQ ADD COLUMN DIRTY INTEGER DEFAULT 0 NOT NULL";
        executeStatement(st, sql);
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.1.0001e") < 0)
      {
        Statement st = con.createStatement();
        // Action ids 109 to 115 pair with the itemaction rows inserted below. Query and view
        // actions get col_groupid 0, while create, delete, modify, export and import get -2.
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(111,    'POST',  '/s/{spaceId}/apps')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(109,    'GET',  '/s/{spaceId}/apps/feed?{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(112,    'DELETE',  '/s/{spaceId}/apps/{appId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(113,    'PUT',  '/s/{spaceId}/apps/{appId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(110,    'GET',  '/s/{spaceId}/apps/{appId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(110,    'GET',  '/s/{spaceId}/apps/{appId}?{timestamp}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(114,    'GET',  '/s/{spaceId}/apps/export/{appId}?{query}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(115,    'POST',  '/s/{spaceId}/apps/import')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'PUT',  '/s/{spaceId}/{type}/tabs')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(10,    'PUT',  '/s/{spaceId}/{type}/tabs?{action}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'GET',  '/s/{spaceId}/{type}/tabs')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/{spaceId}/{type}/tabs/{appId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'DELETE',  '/s/{spaceId}/{type}/tabs/{appId}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(12,    'POST',  '/s/{spaceId}/import/data/excel/{formId}?{desc}')";
        executeStatement(st, sql);

        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('查询导航树',109,'可以查询导航树',0)";
        executeStatement(st, sql);

        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('查看导航树',110,'可以查看导航树',0)";
        executeStatement(st, sql);

        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('创建导航树',111,'可以创建导航树',-2)";
        executeStatement(st, sql);

        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('删除导航树',112,'可以删除导航树',-2)";
        executeStatement(st, sql);

        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('修改导航树',113,'可以修改导航树',-2)";
        executeStatement(st, sql);

        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('导出导航树',114,'可以导出导航树',-2)";
        executeStatement(st, sql);

        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('导入导航树',115,'可以导入导航树',-2)";
        executeStatement(st, sql);

        // col_defaultformid defaults to the string 'NULL', not SQL NULL. col_content is a CLOB for
        // the tree content.
        sql = "CREATE TABLE apptree (";
        sql += "id VARCHAR(128) NOT NULL,";
        sql += "col_label VARCHAR(256) NOT NULL,";
        sql += "col_desc VARCHAR(1024),";
        sql += "created TIMESTAMP NOT NULL,";
        sql += "updated TIMESTAMP,";
        sql += "col_defaulte SMALLINT NOT NULL,";
        sql += "col_defaultformid VARCHAR(128) DEFAULT 'NULL',";
        sql += "col_content CLOB,";
        sql += "creatorname VARCHAR(200),";
        sql += "creatornum VARCHAR(200),";
        sql += "updatorname VARCHAR(200),";
        sql += "updatornum VARCHAR(200),";
        sql += "col_acllevel INTEGER DEFAULT 0 NOT NULL,";
        sql += "col_public INTEGER,";
        sql += "col_workspaceid VARCHAR(128)";
        sql += ")";
        executeStatement(st, sql);

        sql = "ALTER TABLE apptree ADD CONSTRAINT apptree_pkey PRIMARY KEY (id)";
        executeStatement(st, sql);

        // Existing workspaces get 0 in col_homepagetype.
        sql = "alter table workspace add column col_homepagetype SMALLINT DEFAULT 0";
        executeStatement(st, sql);

        // mfmessage.id has no identity clause, unlike triggerlog and oplog. The dbseq row inserted
        // at the end of this block starts a counter for MFMESSAGE.ID at 0.
        sql = "CREATE TABLE mfmessage (";
        sql += "id INTEGER NOT NULL,";
        sql += "content VARCHAR(32672),";
        sql += "firetime TIMESTAMP NOT NULL,";
        sql += "senderid VARCHAR(256) NOT NULL,";
        sql += "sendername VARCHAR(256) NOT NULL,";
        sql += "receivers VARCHAR(2048) NOT NULL";
        sql += ")";
        executeStatement(st, sql);

        sql = "CREATE TABLE receivedmessage (";
        sql += "messageid INTEGER NOT NULL,";
        sql += "receiverid VARCHAR(256) NOT NULL,";
        sql += "receivername VARCHAR(256) NOT NULL,";
        sql += "readflag INTEGER DEFAULT 0 NOT NULL,";
        sql += "readtime TIMESTAMP";
        sql += ")";
        executeStatement(st, sql);

        sql = "CREATE TABLE relatedinfo (";
        sql += "messageid INTEGER NOT NULL,";
        sql += "formid VARCHAR(128),";
        sql += "recordid INTEGER,";
        sql += "recordcontent VARCHAR(2048) NOT NULL";
        sql += ")";
        executeStatement(st, sql);

        // The keys are added after all three tables exist. receivedmessage is keyed per (message,
        // receiver) and relatedinfo by messageid alone.
        sql = "ALTER TABLE mfmessage ADD CONSTRAINT mfmessage_pkey PRIMARY KEY (id)";
        executeStatement(st, sql);
        sql = "ALTER TABLE receivedmessage ADD CONSTRAINT receivedmessage_pkey PRIMARY KEY (messageid, receiverid)";
        executeStatement(st, sql);
        sql = "ALTER TABLE relatedinfo ADD CONSTRAINT relatedinfo_pkey PRIMARY KEY (messageid)";
        executeStatement(st, sql);

        sql = "CREATE INDEX mfmessage_content_idx ON mfmessage (content)";
        executeStatement(st, sql);
        sql = "CREATE INDEX mfmessage_senderid_idx ON mfmessage (senderid)";
        executeStatement(st, sql);
        sql = "CREATE INDEX mfmessage_firetime_idx ON mfmessage (firetime)";
        executeStatement(st, sql);

        sql = "INSERT INTO itemaction(col_name,col_actionid,col_description,col_groupid) VALUES('消息提醒权限',116,'消息提醒权限',0)";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(116,    'POST',  '/messages')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(116,    'GET',  '/messages/feed?{query}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(116,    'PUT',  '/messages/{messageId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(116,    'DELETE',  '/messages/{messageId}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(116,    'GET',  '/messages/{type}/{messageId}')";
        executeStatement(st, sql);

        // The table and field names are stored in upper case in dbseq.
        sql = "INSERT INTO dbseq(tabname,fieldname,currentval) VALUES('MFMESSAGE','ID',0)";
        executeStatement(st, sql);

        st.close();
        // Reloads DatabaseModel from con once apptree, mfmessage, receivedmessage and relatedinfo
        // exist, so the model reflects the new tables before later blocks run.
        DatabaseModel.getInstance().reloadModel(con);
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.1.0006e") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,    'GET',  '/s/{spaceId}/findDependFields/{formId}/{fieldName}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,    'GET',  '/s/{spaceId}/isDepended/{formId}/{fieldName}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/check')";
        executeStatement(st, sql);

        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.1.0007e") < 0)
      {
        Statement st = con.createStatement();
        // Delete-then-insert by exact template text leaves exactly one tree row with action id 23,
        // whatever id the old row had.
        String sql = "DELETE FROM actionmapping WHERE col_uritemplate='/s/{spaceId}/forms/{formId}/tree?{params}'";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,\t'GET',\t'/s/{spaceId}/forms/{formId}/tree?{params}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,    'GET',  '/s/{spaceId}/forms/{formId}?{params}')";
        executeStatement(st, sql);

        st.close();
      }
            
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.2.0001e") < 0)
      {
        Statement st = con.createStatement();
        String sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/{spaceId}/formula/check')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,    'POST',  '/s/{spaceId}/formula/check/{fieldLabel}')";
        executeStatement(st, sql);
        
        // These two check rows use action id 23. The 5.1.2.0002s block later adds {openup}
        // variants with the same id.
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'POST',  '/s/{spaceId}/formula/{formId}/records/check')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(23,   'POST',  '/s/{spaceId}/formula/{formId}/records/{recordId}/check')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,   'POST',  '/s/{spaceId}/formula/check/isUsed/{fieldLabel}')";
        executeStatement(st, sql);
                
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(12,    'POST',  '/s/{spaceId}/import/data/excel/{formId}/{updateCsv}?{desc}')";
        executeStatement(st, sql);
        
        st.close();
      }

      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.3.0001e") < 0)
      {
        Statement st = con.createStatement();
        // The isUsed template was inserted with id 24 by the 5.0.2.0001e block. This rewrites it
        // to 9 by matching its text.
        String sql = "UPDATE actionmapping SET col_actionid=9 WHERE col_uritemplate='/s/{spaceId}/formula/check/isUsed/{fieldLabel}'";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/formula/sum/check')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/formula/sum/check/{fieldLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(9,   'POST',  '/s/{spaceId}/formula/sum/check/isUsed/{fieldLabel}')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(29,   'GET',  '/s/{spaceId}/formula/sum/{formId}/stats?{query}')";
        executeStatement(st, sql);

        // One row per form, keyed on formid. Day, month, year and overall sequence values each
        // have a matching digits column, and currentdate holds up to ten characters.
        sql = "CREATE TABLE formserial (";
        sql += "formid VARCHAR(128) NOT NULL,";
        sql += "currentdate VARCHAR(10) NOT NULL,";
        sql += "daysn INTEGER NOT NULL,";
        sql += "daysndigits INTEGER NOT NULL,";
        sql += "monthsn INTEGER NOT NULL,";
        sql += "monthsndigits INTEGER NOT NULL,";
        sql += "yearsn INTEGER NOT NULL,";
        sql += "yearsndigits INTEGER NOT NULL,";
        sql += "allsn INTEGER NOT NULL,";
        sql += "allsndigits INTEGER NOT NULL";
        sql += ")";
        executeStatement(st, sql);
        sql = "ALTER TABLE formserial ADD CONSTRAINT formserial_pkey PRIMARY KEY (formid)";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,   'GET',  '/s/{spaceId}/forms/{formId}/serial')";
        executeStatement(st, sql);
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(24,   'PUT',  '/s/{spaceId}/forms/{formId}/serial')";
        executeStatement(st, sql);
        st.close();
      }
            
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.3.0002e") < 0)
      {
        Statement st = con.createStatement();
        // Existing workspaces get 0 in col_istest, and existing storage areas get 0 in
        // col_ismultiple.
        String sql = "alter table workspace add column col_istest SMALLINT DEFAULT 0";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(10,   'POST',  '/s/{spaceId}/export/mfd/multiple')";
        executeStatement(st, sql);

        sql = "alter table storagearea add column col_ismultiple SMALLINT DEFAULT 0";
        executeStatement(st, sql);
        st.close();
      }
            
      if(upgradeFrom != null && upgradeFrom.trim().length() > 0 && upgradeFrom.compareTo("5.0.3.0003e") < 0)
      {
        Statement st = con.createStatement();
        // Existing apptree rows get 1 in col_expand because of DEFAULT 1 NOT NULL.
        String sql = "alter table apptree add column col_expand INTEGER DEFAULT 1 NOT NULL";
        executeStatement(st, sql);
        st.close();
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  /**
   * Runs one update and prints, then swallows, any exception, so callers never see a failure from
   * it. This lets an upgrade continue past statements already applied by an earlier run, such as
   * an existing table or a duplicate key. It also means a genuinely rejected statement leaves no
   * trace beyond the stack trace.
   */
  private static void executeStatement(Statement st, String sql)
  {
    try {
      st.executeUpdate(sql);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Replaces FORMACL with a three-column view (col_itemid, col_authid, col_acl). It sums the third
   * ACL character per pair; for example, rows '0010' and '0110' give 2.
   */
  private static void changeFormAclView(Connection con)
  {
    try {
      String sql = "DROP VIEW FORMACL";
      Statement st = con.createStatement();
      executeStatement(st, sql);

      sql = "CREATE VIEW formacl(col_itemid,col_authid,col_acl) AS\n";
      sql += "SELECT col_itemid,col_authid, SUM(CAST(substr(col_acl,3,1) AS INTEGER)) AS col_acl FROM (\n";
      sql += "SELECT a.col_itemid,b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_authid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
      sql += "UNION ALL\n";
      sql += "SELECT a.col_itemid, b.col_digitalid AS col_authid,a.col_acl FROM itemacl a, authority b WHERE a.col_authorityid=b.col_parentid AND a.col_itemtypeid=2 AND b.col_typeid=2\n";
      sql += "UNION ALL\n";
      // The anonymous, creator and logon ACLs come from an inner join of itemacl and authority on
      // types 3, 6 and 5. The creator default here is '0010', so a creator with no stored ACL
      // contributes 1.
      sql += "SELECT a.id AS col_itemid, 'anonymous' AS col_authid, (CASE WHEN t.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE t.col_acl END) AS col_acl FROM form a left join (select * FROM itemacl b INNER JOIN authority c ON b.col_authorityid=c.col_authid AND c.col_typeid=3) t ON a.id=t.col_itemid\n";
      sql += "UNION ALL\n";
      sql += "SELECT a.id AS col_itemid, a.creatornum AS col_authid, (CASE WHEN t.col_acl IS NULL THEN '0010' ELSE t.col_acl END) AS col_acl FROM form a left join (select * FROM itemacl b INNER JOIN authority c ON b.col_authorityid=c.col_authid AND c.col_typeid=6) t ON a.id=t.col_itemid\n";
      sql += "UNION ALL\n";
      sql += "SELECT a.id AS col_itemid, 'logon' AS col_authid, (CASE WHEN t.col_acl IS NULL AND a.col_public=0 THEN '0010' WHEN a.col_public=1 THEN '0000' ELSE t.col_acl END) AS col_acl FROM form a left join (select * FROM itemacl b INNER JOIN authority c ON b.col_authorityid=c.col_authid AND c.col_typeid=5) t ON a.id=t.col_itemid) AS tab GROUP BY col_itemid,col_authid\n";
      
      executeStatement(st, sql);
      st.close();
    } catch(Exception ex) { ex.printStackTrace(); }
  }
  
  /**
   * Registers EXTRACT_TEXT as a Derby-style Java function that maps to ExtractTextFromXml.extract,
   * taking and returning VARCHAR(32672). A rejected CREATE is still printed by executeStatement;
   * only errors from creating or closing the Statement fall into the empty catch.
   */
  private static void createExtractTextFromXmlFunc(Connection con)
  {
    try {
      String sql = "CREATE FUNCTION EXTRACT_TEXT\n";
      sql += "( XMLVALUE VARCHAR(32672) )\n";
      sql += "RETURNS VARCHAR(32672)\n";
      sql += "PARAMETER STYLE JAVA\n";
      sql += "NO SQL LANGUAGE JAVA\n";
      sql += "EXTERNAL NAME 'com.ixsatec.platform.database.ExtractTextFromXml.extract'";
      Statement st = con.createStatement();
      executeStatement(st, sql);
      st.close();
    } catch(Exception ex) {  }
  }

  /**
   * Adds an ATTACHMENTPATH column to every form's data table, but only when the first form's table
   * lacks it. Presence in that one table is taken to mean every table has it.
   */
  private static void addAttachmentPathField(Connection con)
  {
    try
    {
      String sql = "select col_tableid from form";
      Statement st = con.createStatement();
      ResultSet rs = st.executeQuery(sql);
      String tableId = null;
      String tableName = null;
      // Only the first row is read for the probe. With no forms, tableName stays null and the
      // probe below queries "from null", which fails and falls into the catch. The loop there then
      // finds no rows.
      if(rs.next())
      {
        tableId = rs.getString(1);
        tableName = TableConstants.tableName(tableId);
      }
      rs.close();
      try {
        // Used as an existence check: success means the column is there and nothing else runs.
        st.execute("select ATTACHMENTPATH from " + tableName);
      } catch (Exception ex) {
        // Re-runs the form query on the same Statement, and uses st1 for the ALTERs, so that the
        // updates do not close the ResultSet being iterated.
        rs = st.executeQuery(sql);
        Statement st1 = con.createStatement();
        while(rs.next()) {
          tableId = rs.getString(1);
          tableName = TableConstants.tableName(tableId);
          // Called directly, not through executeStatement. The first rejected ALTER ends the loop
          // and drops to the outer catch, skipping the model reload.
          st1.executeUpdate("ALTER TABLE " + tableName +
                  " ADD COLUMN " + "ATTACHMENTPATH" + " VARCHAR(1024)");
        }
        rs.close();
        st1.close();
        // Reloads DatabaseModel from con after the columns are added, so the model sees
        // ATTACHMENTPATH.
        DatabaseModel.getInstance().reloadModel(con);
      }
      st.close();
    } catch (Exception ex) { ex.printStackTrace(); }
  }
  
  private static void addCreateFormFromCsvPriviledgePoints(Connection con)
  {
    try
    {
      // Only the first of the three templates is counted. If it exists, all three inserts are
      // skipped.
      String sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/import/csv/{formFileId}/{csvFileId}'";
      Statement st = con.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      // count(*) always yields one row, so next() lands on it. Any count above zero returns early
      // after closing the ResultSet and Statement.
      if(rs.getInt(1) > 0) {
        rs.close();
        st.close();
        return;
      }
      rs.close();
      
      sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(12,    'GET',  '/s/{spaceId}/import/csv/{formFileId}/{csvFileId}')";
      executeStatement(st, sql);
      sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(12,    'POST',  '/s/{spaceId}/import/csvdata')";
      executeStatement(st, sql);
      sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(12,    'POST',  '/s/{spaceId}/import/csvdata/form')";
      executeStatement(st, sql);
      
      st.close();
    } catch(Exception ex) { ex.printStackTrace(); }
  }
  
  private static void addAttachmentPriviledgePoints(Connection con)
  {
    try
    {
      // Counts the attachments upload template. When it is absent, the six core attachment
      // templates are inserted.
      String sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments?{query}'";
      Statement st = con.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      if(rs.getInt(1) < 1) {
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'POST',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments?{query}')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/{attachmentId}')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'DELETE',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/{attachmentId}')";
        executeStatement(st, sql);
        
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(27,    'POST',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/r/{attachmentId}?{query}')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed')";
        executeStatement(st, sql);

        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/download/{attachmentId}')";
        executeStatement(st, sql);
      }
      rs.close();

      // A separate check for the play template, so installs that already have the core attachment
      // rows still get this one.
      sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/{attachmentId}'";
      rs = st.executeQuery(sql);
      rs.next();
      if(rs.getInt(1) < 1) {
        sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/{attachmentId}')";
        executeStatement(st, sql);
      }
      rs.close();
      
      st.close();
    } catch(Exception ex) { ex.printStackTrace(); }
  }
  
  private static void addLoadRecordForModifyPriviledgePoints(Connection con)
  {
    try
    {
      // Inserts the load-for-modify template only when no row with exactly this text exists.
      String sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/forms/{formId}/records/{recordId}/{action}'";
      Statement st = con.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      if(rs.getInt(1) > 0) {
        rs.close();
        st.close();
        return;
      }
      rs.close();
      
      sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{action}')";
      executeStatement(st, sql);

      st.close();
    } catch(Exception ex) { ex.printStackTrace(); }
  }
  
  private static void addViewHtmlFieldPriviledgePoints(Connection con)
  {
    try
    {
      // Same count-then-insert pattern as the method above, for the template ending in
      // {action}/{fieldName}.
      String sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/forms/{formId}/records/{recordId}/{action}/{fieldName}'";
      Statement st = con.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      if(rs.getInt(1) > 0) {
        rs.close();
        st.close();
        return;
      }
      rs.close();
      
      sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(38,    'GET',  '/s/{spaceId}/forms/{formId}/records/{recordId}/{action}/{fieldName}')";
      executeStatement(st, sql);

      st.close();
    } catch(Exception ex) { ex.printStackTrace(); }
  }
  
  /**
   * Deletes every row of storagearea on the TransactionContext connection. Failures are printed
   * and swallowed, and the context is closed in finally whether or not the delete succeeded.
   */
  public static void clearStorageArea()
  {
    Connection con = TransactionContext.getConnection();
    try
    {
      String sql = "delete from storagearea";
      Statement st = con.createStatement();
      executeStatement(st, sql);
      st.close();
    } catch(Exception ex) { ex.printStackTrace(); }
    finally { TransactionContext.close(); }
  }
  
  /**
   * Adds the other-domain import template once, using the same count-then-insert pattern. It is
   * called from upgrade after commit().
   */
  private static void otherDomainImportAcl(Connection con)
  {
    try {
      String sql = "select count(*) as totalCount from actionmapping where col_uritemplate='/s/{spaceId}/import/data/otherdomain/{areaId}/{type}'";
      Statement st = con.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      if(rs.getInt(1) > 0) {
        rs.close();
        st.close();
        return;
      }
      rs.close();
      
      sql = "INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES(12,    'POST',  '/s/{spaceId}/import/data/otherdomain/{areaId}/{type}')";
      // Called directly rather than through executeStatement. A failure here is caught by this
      // method's own catch and printed.
      st.executeUpdate(sql);
      st.close();
    } catch(Exception ex) { ex.printStackTrace(); }
  }
}
