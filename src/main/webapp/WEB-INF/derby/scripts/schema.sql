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
-- ==== end relations ====



-- ==== formulas: formulas, custom filters, preferences ====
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
-- ==== end exchange ====


