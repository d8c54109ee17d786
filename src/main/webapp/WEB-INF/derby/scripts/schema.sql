-- Base schema of a fresh MagicFlu database (Derby), run by DerbyHelper when table FORM is missing.

-- ==== core: runtime tables: sequences, operation log ====
CREATE TABLE dbseq (tabname VARCHAR(128) NOT NULL, fieldname VARCHAR(128) NOT NULL, currentval INTEGER DEFAULT 0 NOT NULL, dirty INTEGER DEFAULT 0 NOT NULL, PRIMARY KEY (tabname, fieldname));
CREATE TABLE oplog (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), ip VARCHAR(128), optype VARCHAR(128) NOT NULL, formlabel VARCHAR(256), spacelabel VARCHAR(128), content VARCHAR(512), created TIMESTAMP NOT NULL, creatorname VARCHAR(200) NOT NULL, creatornum VARCHAR(200) NOT NULL, PRIMARY KEY (id));
-- ==== end core ====



-- ==== users: users, groups, permissions, spaces, messages ====
-- ==== end users ====



-- ==== forms: forms, records, storage areas, serial numbers ====
-- 表单定义；每个表单的记录在其数据表TAB<col_tableid>中（由FormPersister创建）
CREATE TABLE form (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  col_name VARCHAR(256),
  col_label VARCHAR(256) NOT NULL,
  col_desc VARCHAR(4096),
  col_content CLOB,
  col_xmlschema CLOB,
  col_version INTEGER DEFAULT 1 NOT NULL,
  col_anonymous SMALLINT DEFAULT 0 NOT NULL,
  col_priviledge VARCHAR(128),
  col_lock INTEGER DEFAULT 0 NOT NULL,
  creatorname VARCHAR(200),
  creatornum VARCHAR(200),
  updatorname VARCHAR(200),
  updatornum VARCHAR(200),
  col_workspaceid VARCHAR(128),
  col_acllevel INTEGER DEFAULT 0 NOT NULL,
  col_public INTEGER DEFAULT 0 NOT NULL,
  col_tableid VARCHAR(128),
  col_classid VARCHAR(128),
  col_productid VARCHAR(128) DEFAULT '0' NOT NULL,
  CONSTRAINT form_pkey PRIMARY KEY (id)
);
CREATE INDEX form_space ON form (col_workspaceid);
CREATE INDEX form_tableid ON form (col_tableid);
-- 表单权限视图：每个表单对每个用户（数字ID）、anonymous、logon的查看（col_acl）与修改（col_canmodify）权限
CREATE VIEW formacl (col_itemid, col_authid, col_acl, col_canmodify) AS
  SELECT col_itemid, col_authid, SUM(CAST(SUBSTR(col_acl, 3, 1) AS INTEGER)), SUM(CAST(SUBSTR(col_acl, 1, 1) AS INTEGER)) FROM (
    SELECT a.col_itemid, b.col_digitalid AS col_authid, a.col_acl FROM itemacl a, authority b
      WHERE a.col_authorityid = b.col_authid AND a.col_itemtypeid = 2 AND b.col_typeid = 2
    UNION ALL
    SELECT a.col_itemid, b.col_digitalid AS col_authid, a.col_acl FROM itemacl a, authority b
      WHERE a.col_authorityid = b.col_parentid AND a.col_itemtypeid = 2 AND b.col_typeid = 2
    UNION ALL
    SELECT a.id AS col_itemid, 'anonymous' AS col_authid,
      (CASE WHEN b.col_acl IS NULL AND a.col_public = 0 THEN '0010' WHEN a.col_public = 1 THEN '0000' ELSE b.col_acl END) AS col_acl
      FROM form a LEFT JOIN (SELECT i.col_itemid, i.col_acl FROM itemacl i, authority t
        WHERE i.col_itemtypeid = 2 AND t.col_typeid = 3 AND i.col_authorityid = t.col_authid) b ON a.id = b.col_itemid
    UNION ALL
    SELECT a.id AS col_itemid, a.creatornum AS col_authid,
      (CASE WHEN b.col_acl IS NULL THEN '1010' ELSE b.col_acl END) AS col_acl
      FROM form a LEFT JOIN (SELECT col_itemid, col_acl FROM itemacl WHERE col_itemtypeid = 2 AND col_authorityid = '3') b ON a.id = b.col_itemid
    UNION ALL
    SELECT a.id AS col_itemid, 'logon' AS col_authid,
      (CASE WHEN b.col_acl IS NULL AND a.col_public = 0 THEN '0010' WHEN a.col_public = 1 THEN '0000' ELSE b.col_acl END) AS col_acl
      FROM form a LEFT JOIN (SELECT i.col_itemid, i.col_acl FROM itemacl i, authority t
        WHERE i.col_itemtypeid = 2 AND t.col_typeid = 5 AND i.col_authorityid = t.col_authid) b ON a.id = b.col_itemid
  ) tab GROUP BY col_itemid, col_authid;
-- 数据存储区：上传或导出的数据文件（在form.export目录下）
CREATE TABLE storagearea (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  creatorname VARCHAR(200),
  creatornum VARCHAR(200),
  updatorname VARCHAR(200),
  updatornum VARCHAR(200),
  col_desc VARCHAR(1024),
  col_file VARCHAR(512),
  col_filesize VARCHAR(64),
  col_status VARCHAR(16),
  col_importstatus VARCHAR(16),
  col_lastlog VARCHAR(128),
  col_totallines INTEGER DEFAULT -1,
  col_startline INTEGER DEFAULT 0,
  col_workspaceid VARCHAR(128),
  col_exporimp SMALLINT DEFAULT 0,
  col_csv SMALLINT DEFAULT 0,
  col_zip SMALLINT DEFAULT 0,
  col_multiple SMALLINT DEFAULT 0,
  col_formid VARCHAR(128),
  col_acllevel INTEGER DEFAULT 0,
  col_public INTEGER DEFAULT 0,
  col_classid VARCHAR(128),
  CONSTRAINT storagearea_pkey PRIMARY KEY (id)
);
CREATE INDEX storagearea_space ON storagearea (col_workspaceid);
-- 流水号计数（每个有流水号字段的表单一行）
CREATE TABLE formserial (
  formid VARCHAR(128) NOT NULL,
  currentdate VARCHAR(10) NOT NULL,
  daysn INTEGER NOT NULL,
  daysndigits INTEGER NOT NULL,
  monthsn INTEGER NOT NULL,
  monthsndigits INTEGER NOT NULL,
  yearsn INTEGER NOT NULL,
  yearsndigits INTEGER NOT NULL,
  allsn INTEGER NOT NULL,
  allsndigits INTEGER NOT NULL,
  textsndigits INTEGER DEFAULT 6,
  CONSTRAINT formserial_pkey PRIMARY KEY (formid)
);
-- 表单之间的关系（引用、嵌入、多对多）
CREATE TABLE formrelation (
  spaceid VARCHAR(128) NOT NULL,
  mainformid VARCHAR(128) NOT NULL,
  relateformid VARCHAR(128) NOT NULL,
  relationtype VARCHAR(256) NOT NULL,
  fieldname VARCHAR(256) NOT NULL
);
CREATE INDEX formrelation_main ON formrelation (mainformid);
CREATE INDEX formrelation_relate ON formrelation (relateformid);
-- ==== end forms ====



-- ==== relations: relations, virtual records, many-to-many ====
-- 文本流水号（MFTEXTSERIAL）：每个表单按前缀（以其hashCode为键）计数；formserial、formrelation见forms部分
CREATE TABLE formtextserial (
formid VARCHAR(128) NOT NULL,
hashcode INTEGER NOT NULL,
textkey VARCHAR(2048),
currentval INTEGER NOT NULL
);
ALTER TABLE formtextserial ADD CONSTRAINT formtextserial_pkey PRIMARY KEY (formid, hashcode);
-- ==== end relations ====



-- ==== formulas: formulas, custom filters, preferences ====
CREATE TABLE customfilter (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  title VARCHAR(512) NOT NULL,
  content VARCHAR(32672) NOT NULL,
  userid VARCHAR(200),
  formid VARCHAR(128),
  defaulte INTEGER DEFAULT 0 NOT NULL,
  CONSTRAINT customfilter_pkey PRIMARY KEY (id)
);
CREATE INDEX customfilter_form ON customfilter (formid, userid);
CREATE TABLE defaultcustomfilter (
  filterid VARCHAR(128) NOT NULL,
  userid VARCHAR(200) NOT NULL,
  formid VARCHAR(128) NOT NULL
);
CREATE INDEX defaultcustomfilter_user ON defaultcustomfilter (userid, formid);
-- ==== end formulas ====



-- ==== triggers: triggers and reports ====
CREATE TABLE triggerlog (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), formlabel VARCHAR(128) NOT NULL, spaceid VARCHAR(128) NOT NULL, triggerlabel VARCHAR(256) NOT NULL, content VARCHAR(512), created TIMESTAMP NOT NULL, creatorname VARCHAR(200) NOT NULL, creatornum VARCHAR(200) NOT NULL, PRIMARY KEY (id));
CREATE INDEX triggerlog_spaceid_idx ON triggerlog (spaceid);
CREATE TABLE triggerfieldref (formid VARCHAR(128) NOT NULL, fieldname VARCHAR(256) NOT NULL, triggerformid VARCHAR(128) NOT NULL, triggerlabel VARCHAR(256) NOT NULL);
CREATE INDEX triggerfieldref_formid_idx ON triggerfieldref (formid);
CREATE INDEX triggerfieldref_triggerformid_idx ON triggerfieldref (triggerformid);
CREATE TABLE triggergroupref (formid VARCHAR(128) NOT NULL, groupid VARCHAR(256) NOT NULL, triggerformid VARCHAR(128) NOT NULL, triggerlabel VARCHAR(256) NOT NULL);
CREATE INDEX triggergroupref_formid_idx ON triggergroupref (formid);
CREATE INDEX triggergroupref_triggerformid_idx ON triggergroupref (triggerformid);
-- ==== end triggers ====



-- ==== exchange: import/export, packages, backup, websites, apps, tools, web pages, full-text ====
-- apps (named trees of forms), ext.app.App
CREATE TABLE apptree (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  creatorname VARCHAR(200),
  creatornum VARCHAR(200),
  updatorname VARCHAR(200),
  updatornum VARCHAR(200),
  col_label VARCHAR(256) NOT NULL,
  col_desc VARCHAR(1024),
  col_content CLOB,
  col_workspaceid VARCHAR(128),
  col_defaultformid VARCHAR(128) DEFAULT 'NULL',
  col_defaulte SMALLINT DEFAULT 0,
  col_expand SMALLINT DEFAULT 1,
  col_defaultexpandlevel INTEGER DEFAULT 100,
  col_productid VARCHAR(128) DEFAULT '0',
  col_classid VARCHAR(128),
  col_acllevel INTEGER DEFAULT 0,
  col_public INTEGER DEFAULT 0
);
ALTER TABLE apptree ADD CONSTRAINT apptree_pkey PRIMARY KEY (id);

-- websites hosted in a space, ext.website.Website
CREATE TABLE website (
  id VARCHAR(128) NOT NULL,
  col_classid VARCHAR(128),
  col_label VARCHAR(256) NOT NULL,
  col_shortcut VARCHAR(256) NOT NULL,
  col_desc VARCHAR(1024),
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  col_defaulte SMALLINT DEFAULT 0,
  creatorname VARCHAR(200),
  creatornum VARCHAR(200),
  updatorname VARCHAR(200),
  updatornum VARCHAR(200),
  col_acllevel INTEGER DEFAULT 0,
  col_public INTEGER DEFAULT 0,
  col_workspaceid VARCHAR(128),
  col_homepage VARCHAR(256) DEFAULT 'index.html',
  col_encoding VARCHAR(32) DEFAULT 'UTF-8',
  col_loginpage VARCHAR(256) DEFAULT 'login.html'
);
ALTER TABLE website ADD CONSTRAINT website_pkey PRIMARY KEY (id);

-- saved tools (form templates, exported form sets and apps), ext.tool.Tool
CREATE TABLE tool (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  creatorname VARCHAR(200),
  creatornum VARCHAR(200),
  updatorname VARCHAR(200),
  updatornum VARCHAR(200),
  col_title VARCHAR(512),
  col_name VARCHAR(256),
  col_label VARCHAR(512),
  col_desc VARCHAR(1024),
  col_version INTEGER,
  col_hasconfig SMALLINT DEFAULT 0,
  col_configlabel VARCHAR(256),
  col_protect SMALLINT DEFAULT 0,
  col_recursive SMALLINT DEFAULT 0,
  col_acllevel INTEGER DEFAULT 0,
  col_public INTEGER DEFAULT 0,
  col_content CLOB
);
ALTER TABLE tool ADD CONSTRAINT tool_pkey PRIMARY KEY (id);

-- web page configuration entries, ext.config.wpconfig.WpConfig
CREATE TABLE wpconfig (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  creatorname VARCHAR(200),
  creatornum VARCHAR(200),
  updatorname VARCHAR(200),
  updatornum VARCHAR(200),
  col_title VARCHAR(512),
  col_content CLOB,
  col_isautosave VARCHAR(8) DEFAULT '1'
);
ALTER TABLE wpconfig ADD CONSTRAINT wpconfig_pkey PRIMARY KEY (id);

-- package signatures of installed app-store products, ext.exchange.mfdsig.MFDSig
CREATE TABLE mfdsig (
  id VARCHAR(128) NOT NULL,
  col_productid VARCHAR(128) NOT NULL,
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  col_productlabel VARCHAR(512) NOT NULL,
  col_productdesc VARCHAR(1024),
  col_productversion VARCHAR(128),
  col_releasedate TIMESTAMP NOT NULL,
  col_license VARCHAR(32672) NOT NULL,
  col_productcreatorid VARCHAR(128) NOT NULL,
  col_workspaceid VARCHAR(128) NOT NULL,
  col_validdate TIMESTAMP NOT NULL,
  col_authorized INTEGER DEFAULT 0,
  col_ef INTEGER DEFAULT 1,
  col_logourl VARCHAR(512),
  col_loginlogourl VARCHAR(256),
  col_mainpagelogourl VARCHAR(256),
  col_producttype VARCHAR(1),
  col_totalusers INTEGER DEFAULT 0 NOT NULL
);
ALTER TABLE mfdsig ADD CONSTRAINT mfdsig_pkey PRIMARY KEY (id);

-- external data sources, runtime.externalds
CREATE TABLE externalds (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  creatornum VARCHAR(200),
  creatorname VARCHAR(200),
  updatornum VARCHAR(200),
  updatorname VARCHAR(200),
  col_label VARCHAR(512) NOT NULL,
  col_desc VARCHAR(1024),
  col_databasetype VARCHAR(100),
  col_serveraddr VARCHAR(200),
  col_serverport VARCHAR(20),
  col_username VARCHAR(100),
  col_password VARCHAR(100),
  col_databasename VARCHAR(100),
  col_readonly VARCHAR(1) DEFAULT '0' NOT NULL
);
ALTER TABLE externalds ADD CONSTRAINT externalds_pkey PRIMARY KEY (id);

-- full-text index jobs not yet finished, ext.fulltext.FulltextStatusOperator
CREATE TABLE fulltextstatus (
  id VARCHAR(128) NOT NULL,
  col_formid_alias VARCHAR(128) NOT NULL,
  col_action SMALLINT NOT NULL
);
ALTER TABLE fulltextstatus ADD CONSTRAINT fulltextstatus_pkey PRIMARY KEY (id);
-- ==== end exchange ====


