-- Schema of the Derby database "backup" (backup file list), run by DerbyHelper.setupBackupDatabase when table BACKUPFILE is missing.
-- Kept apart from the main database so that restoring a backup does not lose the list of backup files.

CREATE TABLE backupfile (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP NOT NULL,
  updated TIMESTAMP NOT NULL,
  creatorname VARCHAR(200),
  creatornum VARCHAR(200),
  updatorname VARCHAR(200),
  updatornum VARCHAR(200),
  col_version VARCHAR(32),
  col_desc VARCHAR(1024),
  col_backuptimestamp TIMESTAMP,
  col_file VARCHAR(256),
  col_filesize VARCHAR(64),
  col_copytopath VARCHAR(1024) DEFAULT '',
  col_downloaded SMALLINT DEFAULT 0,
  col_backupstatus VARCHAR(8),
  col_restorestatus VARCHAR(8),
  col_lastlog VARCHAR(128),
  col_isauto SMALLINT DEFAULT 0,
  col_keep SMALLINT DEFAULT 0
);

ALTER TABLE backupfile ADD CONSTRAINT backupfile_pkey PRIMARY KEY (id);
