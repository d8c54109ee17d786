-- Schema of the Derby database "magicflufile" (copies of attachments and image thumbnails), run by FileDatabase
-- when table ATTACHMENT is missing. The same tables as DatabaseUpgrader creates when upgrading from before 5.6.0.0001s.

CREATE TABLE thumbnail (
  id VARCHAR(128) NOT NULL,
  formid VARCHAR(128) NOT NULL,
  recordid INTEGER NOT NULL,
  fieldname VARCHAR(256) NOT NULL,
  content BLOB
);

ALTER TABLE thumbnail ADD CONSTRAINT thumbnail_pkey PRIMARY KEY (id);

CREATE TABLE attachment (
  id VARCHAR(128) NOT NULL,
  formid VARCHAR(128) NOT NULL,
  recordid INTEGER NOT NULL,
  fieldname VARCHAR(256) NOT NULL,
  filename VARCHAR(256) NOT NULL,
  filesize BIGINT NOT NULL,
  mime VARCHAR(128),
  content BLOB
);

ALTER TABLE attachment ADD CONSTRAINT attachment_pkey PRIMARY KEY (id);
