-- Base schema of a fresh MagicFlu database (Derby), run by DerbyHelper when table FORM is missing.

-- ==== core: runtime tables: sequences, operation log ====
CREATE TABLE dbseq (tabname VARCHAR(128) NOT NULL, fieldname VARCHAR(128) NOT NULL, currentval INTEGER DEFAULT 0 NOT NULL, dirty INTEGER DEFAULT 0 NOT NULL, PRIMARY KEY (tabname, fieldname));
CREATE TABLE oplog (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), ip VARCHAR(128), optype VARCHAR(128) NOT NULL, formlabel VARCHAR(256), spacelabel VARCHAR(128), content VARCHAR(512), created TIMESTAMP NOT NULL, creatorname VARCHAR(200) NOT NULL, creatornum VARCHAR(200) NOT NULL, PRIMARY KEY (id));
-- ==== end core ====



-- ==== users: users, groups, permissions, spaces, messages ====
-- ==== end users ====



-- ==== forms: forms, records, storage areas, serial numbers ====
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


