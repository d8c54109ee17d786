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
CREATE TABLE formrelation (
spaceid VARCHAR(128) NOT NULL,
mainformid VARCHAR(128) NOT NULL,
relateformid VARCHAR(128) NOT NULL,
relationtype VARCHAR(256) NOT NULL,
fieldname VARCHAR(256) NOT NULL
);
CREATE INDEX formrelation_main ON formrelation (mainformid);
CREATE INDEX formrelation_relate ON formrelation (relateformid);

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
textsndigits INTEGER DEFAULT 6
);
ALTER TABLE formserial ADD CONSTRAINT formserial_pkey PRIMARY KEY (formid);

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
-- ==== end triggers ====



-- ==== exchange: import/export, packages, backup, websites, apps, tools, web pages, full-text ====
-- ==== end exchange ====


