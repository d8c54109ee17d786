-- Base schema of a fresh MagicFlu database (Derby), run by DerbyHelper when table FORM is missing.

-- ==== core: runtime tables: sequences, operation log ====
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
-- ==== end formulas ====



-- ==== triggers: triggers and reports ====
-- ==== end triggers ====



-- ==== exchange: import/export, packages, backup, websites, apps, tools, web pages, full-text ====
-- ==== end exchange ====


