-- Base schema of a fresh MagicFlu database (Derby), run by DerbyHelper when table FORM is missing.

-- ==== core: runtime tables: sequences, operation log ====
CREATE TABLE dbseq (tabname VARCHAR(128) NOT NULL, fieldname VARCHAR(128) NOT NULL, currentval INTEGER DEFAULT 0 NOT NULL, dirty INTEGER DEFAULT 0 NOT NULL, PRIMARY KEY (tabname, fieldname));
CREATE TABLE oplog (id INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), ip VARCHAR(128), optype VARCHAR(128) NOT NULL, formlabel VARCHAR(256), spacelabel VARCHAR(128), content VARCHAR(512), created TIMESTAMP NOT NULL, creatorname VARCHAR(200) NOT NULL, creatornum VARCHAR(200) NOT NULL, PRIMARY KEY (id));
-- ==== end core ====



-- ==== users: users, groups, permissions, spaces, messages ====
-- 登录账号（管理员admin不在此表中，其密码摘要为设置adminPassword）
CREATE TABLE users (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP,
  updated TIMESTAMP,
  creatorname VARCHAR(200),
  creatornum VARCHAR(200),
  updatorname VARCHAR(200),
  updatornum VARCHAR(200),
  col_account VARCHAR(200) NOT NULL,
  col_password VARCHAR(128),
  col_name VARCHAR(256),
  col_email VARCHAR(256),
  col_mobile VARCHAR(64),
  col_desc VARCHAR(1024),
  col_lock SMALLINT DEFAULT 0 NOT NULL,
  col_attributes VARCHAR(32672),
  col_type SMALLINT DEFAULT 0 NOT NULL,
  col_needchangeit SMALLINT DEFAULT 0 NOT NULL,
  CONSTRAINT users_pkey PRIMARY KEY (id)
);
CREATE UNIQUE INDEX users_account_idx ON users (col_account);
-- 权限主体：1 组 2 用户（组成员或单独授权） 3 匿名用户 4 管理员 5 登录用户 6 创建者
CREATE TABLE authority (
  col_authid VARCHAR(128) NOT NULL,
  col_parentid VARCHAR(128),
  col_workspaceid VARCHAR(128),
  col_description VARCHAR(1024),
  col_name VARCHAR(256),
  col_typeid INTEGER NOT NULL,
  col_digitalid VARCHAR(200),
  CONSTRAINT authority_pkey PRIMARY KEY (col_authid)
);
CREATE INDEX authority_digitalid_idx ON authority (col_digitalid);
CREATE INDEX authority_workspaceid_idx ON authority (col_workspaceid, col_typeid);
CREATE INDEX authority_parentid_idx ON authority (col_parentid);
CREATE TABLE itemacl (
  col_itemid VARCHAR(128) NOT NULL,
  col_itemtypeid INTEGER NOT NULL,
  col_authorityid VARCHAR(128) NOT NULL,
  col_acl VARCHAR(64),
  CONSTRAINT itemacl_pkey PRIMARY KEY (col_itemid, col_authorityid)
);
CREATE INDEX itemacl_authorityid_idx ON itemacl (col_authorityid);
CREATE TABLE itemtypeacl (
  col_itemtypeid INTEGER NOT NULL,
  col_acl VARCHAR(64),
  col_authorityid VARCHAR(128) NOT NULL,
  col_itemparentid VARCHAR(128) NOT NULL,
  col_itemtypevalue VARCHAR(128) DEFAULT 'NULL' NOT NULL,
  CONSTRAINT itemtypeacl_pkey PRIMARY KEY (col_itemtypeid, col_authorityid, col_itemparentid, col_itemtypevalue)
);
CREATE INDEX itemtypeacl_authorityid_idx ON itemtypeacl (col_authorityid);
CREATE TABLE itemaction (
  col_actionid INTEGER NOT NULL,
  col_name VARCHAR(256) NOT NULL,
  col_itemtypeid INTEGER,
  col_description VARCHAR(1024),
  col_groupid INTEGER DEFAULT 0 NOT NULL,
  CONSTRAINT itemaction_pkey PRIMARY KEY (col_actionid)
);
CREATE TABLE itemactiongroup (
  col_groupid INTEGER NOT NULL,
  col_groupname VARCHAR(256) NOT NULL,
  col_aclcoding VARCHAR(64) NOT NULL,
  col_itemtypeid INTEGER NOT NULL,
  col_description VARCHAR(1024),
  col_classorinst INTEGER DEFAULT 0 NOT NULL,
  CONSTRAINT itemactiongroup_pkey PRIMARY KEY (col_groupid)
);
CREATE TABLE actionmapping (
  col_actionid INTEGER NOT NULL,
  col_actiontype VARCHAR(16) NOT NULL,
  col_uritemplate VARCHAR(1024) NOT NULL
);
CREATE TABLE workspace (
  id VARCHAR(128) NOT NULL,
  created TIMESTAMP,
  updated TIMESTAMP,
  creatorname VARCHAR(200),
  creatornum VARCHAR(200),
  updatorname VARCHAR(200),
  updatornum VARCHAR(200),
  col_classid VARCHAR(128),
  col_label VARCHAR(256) NOT NULL,
  col_desc VARCHAR(1024),
  col_defaulte SMALLINT DEFAULT 0 NOT NULL,
  col_enableanonymous SMALLINT DEFAULT 1 NOT NULL,
  col_homepagetype SMALLINT DEFAULT 0,
  col_canswitch SMALLINT DEFAULT 1,
  col_istest SMALLINT DEFAULT 0,
  col_variables VARCHAR(32672),
  col_shortcut VARCHAR(256),
  col_acllevel INTEGER DEFAULT 0 NOT NULL,
  col_public INTEGER DEFAULT 0 NOT NULL,
  CONSTRAINT workspace_pkey PRIMARY KEY (id)
);
CREATE TABLE spaceusers (
  col_userid VARCHAR(128) NOT NULL,
  col_workspaceid VARCHAR(128) NOT NULL,
  CONSTRAINT spaceusers_pkey PRIMARY KEY (col_userid, col_workspaceid)
);
CREATE INDEX spaceusers_workspaceid_idx ON spaceusers (col_workspaceid);
CREATE TABLE spaceuserstemp (
  col_userid VARCHAR(128) NOT NULL,
  col_workspaceid VARCHAR(128) NOT NULL
);
-- 站内消息
CREATE TABLE mfmessage (
  id INTEGER NOT NULL,
  content VARCHAR(32672),
  firetime TIMESTAMP NOT NULL,
  senderid VARCHAR(256) NOT NULL,
  sendername VARCHAR(256) NOT NULL,
  receivers VARCHAR(2048),
  sendsms INTEGER DEFAULT 0 NOT NULL,
  sendmail INTEGER DEFAULT 0 NOT NULL,
  subject VARCHAR(256),
  deleted INTEGER DEFAULT 0 NOT NULL,
  smstos VARCHAR(2048),
  mailtos VARCHAR(2048),
  spaceid VARCHAR(128),
  CONSTRAINT mfmessage_pkey PRIMARY KEY (id)
);
CREATE INDEX mfmessage_senderid_idx ON mfmessage (senderid);
CREATE INDEX mfmessage_firetime_idx ON mfmessage (firetime);
CREATE TABLE receivedmessage (
  messageid INTEGER NOT NULL,
  receiverid VARCHAR(256) NOT NULL,
  receivername VARCHAR(256) NOT NULL,
  readflag INTEGER DEFAULT 0 NOT NULL,
  readtime TIMESTAMP,
  CONSTRAINT receivedmessage_pkey PRIMARY KEY (messageid, receiverid)
);
CREATE INDEX receivedmessage_receiverid_idx ON receivedmessage (receiverid);
CREATE TABLE relatedinfo (
  messageid INTEGER NOT NULL,
  formid VARCHAR(128),
  recordid INTEGER,
  recordcontent VARCHAR(2048) NOT NULL,
  CONSTRAINT relatedinfo_pkey PRIMARY KEY (messageid)
);
-- 短信、邮件发送队列：sentflag 0 未发送 1 已发送 2 发送失败
CREATE TABLE smsmessage (
  messageid INTEGER NOT NULL,
  receiverid VARCHAR(256) NOT NULL,
  receivername VARCHAR(256) NOT NULL,
  sentflag INTEGER DEFAULT 0 NOT NULL,
  firetime TIMESTAMP
);
CREATE INDEX smsmessage_sentflag_idx ON smsmessage (sentflag);
CREATE TABLE mailmessage (
  messageid INTEGER NOT NULL,
  receiverid VARCHAR(256) NOT NULL,
  receivername VARCHAR(256) NOT NULL,
  sentflag INTEGER DEFAULT 0 NOT NULL,
  firetime TIMESTAMP
);
CREATE INDEX mailmessage_sentflag_idx ON mailmessage (sentflag);
CREATE TABLE smsreceived (
  id VARCHAR(128) NOT NULL,
  content VARCHAR(512),
  receivetime TIMESTAMP NOT NULL,
  senderid VARCHAR(256) NOT NULL,
  CONSTRAINT smsreceived_pkey PRIMARY KEY (id)
);
INSERT INTO dbseq (tabname, fieldname, currentval) VALUES ('MFMESSAGE', 'ID', 0);
-- 默认空间（需登录访问）及其系统组：1 管理员 0 匿名用户 2 登录用户 3 创建者
INSERT INTO workspace (id, created, updated, creatorname, creatornum, updatorname, updatornum, col_label, col_desc, col_defaulte, col_enableanonymous, col_homepagetype, col_canswitch, col_istest, col_variables, col_acllevel, col_public) VALUES ('00000000-0000-0000-0000-000000000001', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, '管理员', 'admin', '管理员', 'admin', '默认空间', '', 1, 0, 0, 1, 0, '<variables/>', 0, 0);
INSERT INTO authority (col_authid, col_parentid, col_workspaceid, col_description, col_name, col_typeid, col_digitalid) VALUES ('1', '-1', '00000000-0000-0000-0000-000000000001', '管理员', '管理员', 4, NULL);
INSERT INTO authority (col_authid, col_parentid, col_workspaceid, col_description, col_name, col_typeid, col_digitalid) VALUES ('0', '-1', '00000000-0000-0000-0000-000000000001', '匿名用户', '匿名用户', 3, NULL);
INSERT INTO authority (col_authid, col_parentid, col_workspaceid, col_description, col_name, col_typeid, col_digitalid) VALUES ('2', '-1', '00000000-0000-0000-0000-000000000001', '登录用户', '登录用户', 5, NULL);
INSERT INTO authority (col_authid, col_parentid, col_workspaceid, col_description, col_name, col_typeid, col_digitalid) VALUES ('3', '-1', '00000000-0000-0000-0000-000000000001', '创建者', '创建者', 6, NULL);
-- 权限组：对象类型（2 表单 3 记录 5 数据文件 6 字段 7 全文检索 8 报表 9 图表 10 回写公式 11 字典）的权限码各位
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (1, '创建', '100', 2, '创建表单', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (2, '查询', '010', 2, '查询表单', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (3, '导入', '001', 2, '导入表单', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (4, '修改', '1000', 2, '修改表单', 1);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (5, '删除', '0100', 2, '删除表单', 1);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (6, '查看', '0010', 2, '查看表单', 1);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (7, '导出', '0001', 2, '导出表单', 1);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (8, '创建', '1000000', 3, '创建记录', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (9, '修改', '0100000', 3, '修改记录', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (10, '删除', '0010000', 3, '删除记录', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (11, '查询', '0001000', 3, '查询记录', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (12, '查看', '0000100', 3, '查看记录', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (13, '导入', '0000010', 3, '导入记录', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (14, '导出', '0000001', 3, '导出记录', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (15, '创建', '1000000', 5, '上传数据文件', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (16, '查询', '0100000', 5, '查询数据文件', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (17, '修改', '0010000', 5, '修改数据文件', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (18, '删除', '0001000', 5, '删除数据文件', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (19, '查看', '0000100', 5, '查看数据文件', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (20, '导入', '0000010', 5, '从数据文件导入数据', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (21, '导出', '0000001', 5, '下载数据文件', 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (36, '创建', '1000000', 6, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (37, '查询', '0100000', 6, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (38, '导入', '0010000', 6, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (39, '修改', '0001000', 6, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (40, '删除', '0000100', 6, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (41, '查看', '0000010', 6, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (42, '导出', '0000001', 6, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (43, '启用', '1', 7, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (44, '执行', '1', 8, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (45, '查看', '1', 9, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (46, '执行', '1', 10, NULL, 0);
INSERT INTO itemactiongroup (col_groupid, col_groupname, col_aclcoding, col_itemtypeid, col_description, col_classorinst) VALUES (47, '修改', '1', 11, NULL, 0);
-- 权限点：col_groupid为0时所有人可用，-1时仅超级管理员，-2时仅空间管理员，其他为所属权限组
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (1, '系统管理', NULL, '可以查看操作日志、安装和升级应用', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (2, '创建空间', NULL, '可以创建空间', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (3, '删除空间', 1, '可以删除空间', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (4, '通用服务', NULL, '可以使用通用服务', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (6, '查询空间', NULL, '可以查询空间', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (7, '查询网页采集设置', NULL, '可以查询网页采集设置', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (8, '管理网页采集设置', NULL, '可以管理网页采集设置', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (9, '访问空间', NULL, '可以访问空间', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (10, '管理空间', 1, '可以修改空间的设置、变量和标签页', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (12, '上传数据文件', 5, '可以上传数据文件和导入数据', 15);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (13, '导入表单', 2, '可以导入表单', 3);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (14, '创建表单', 2, '可以创建表单', 1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (15, '查询工具', NULL, '可以查询工具', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (16, '管理工具', 1, '可以创建和删除工具', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (17, '查询表单', 2, '可以查询表单', 2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (18, '查询用户组', NULL, '可以查询用户组', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (19, '管理用户组', 1, '可以管理用户组及其成员', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (20, '查询权限点', NULL, '可以查询权限点和权限组', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (21, '管理权限点', NULL, '可以管理权限点和权限组', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (22, '设置权限', 1, '可以设置权限和空间成员', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (23, '查看表单', 2, '可以查看表单', 6);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (24, '修改表单', 2, '可以修改表单', 4);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (25, '删除表单', 2, '可以删除表单', 5);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (26, '创建记录', 3, '可以创建记录', 8);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (27, '修改记录', 3, '可以修改记录', 9);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (28, '删除记录', 3, '可以删除记录', 10);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (29, '查询记录', 3, '可以查询记录', 11);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (30, '导出记录', 3, '可以导出记录', 14);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (31, '查询数据文件', 5, '可以查询数据文件', 16);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (32, '修改数据文件', 5, '可以修改数据文件', 17);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (33, '导出表单', 2, '可以导出表单', 7);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (34, '删除数据文件', 5, '可以删除数据文件', 18);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (35, '查看数据文件', 5, '可以查看数据文件', 19);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (38, '查看记录', 3, '可以查看记录', 12);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (100, '导入导出用户', NULL, '可以导入和导出登录账号', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (101, '管理用户', NULL, '可以创建、修改、删除、锁定登录账号和重置密码', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (102, '查询用户', NULL, '可以查询登录账号', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (103, '修改密码', NULL, '可以修改自己的密码', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (105, '设置邮件', NULL, '可以修改自己的邮件发送设置', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (109, '查询导航树', NULL, '可以查询导航树', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (110, '查看导航树', NULL, '可以查看导航树', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (111, '创建导航树', NULL, '可以创建导航树', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (112, '删除导航树', NULL, '可以删除导航树', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (113, '修改导航树', NULL, '可以修改导航树', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (114, '导出导航树', NULL, '可以导出导航树', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (115, '导入导航树', NULL, '可以导入导航树', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (116, '消息提醒权限', NULL, '消息提醒权限', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (117, '更新MFD授权', NULL, '可以更新MFD授权', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (118, '查询MFD授权', NULL, '可以查询MFD授权', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (200, '更新证书文件', NULL, '可以更新证书文件', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (201, '下载注册文件', NULL, '可以下载注册文件', -1);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (301, '创建网站', NULL, '可以创建网站', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (302, '查询网站', NULL, '可以查询网站', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (303, '删除网站', NULL, '可以删除网站', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (304, '修改网站', NULL, '可以修改网站', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (305, '查看网站', NULL, '可以查看网站', 0);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (306, '导出网站', NULL, '可以导出网站', -2);
INSERT INTO itemaction (col_actionid, col_name, col_itemtypeid, col_description, col_groupid) VALUES (307, '导入网站', NULL, '可以导入网站', -2);
-- HTTP方法和URI模板（PlatformApplication的路由）对应的权限点
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/fulltext?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (17, 'GET', '/s/{spaceId}/forms/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (17, 'GET', '/s/{spaceId}/forms/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (17, 'GET', '/s/{spaceId}/relation/forms/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/relation/forms/{formId}/fields/{fieldName}?isRealUnique');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/relation/forms/{formId}/fields/{fieldName}?relationInfo');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'POST', '/s/{spaceId}/relation/manytomany');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'PUT', '/s/{spaceId}/relation/manytomany');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'GET', '/s/{spaceId}/relation/forms/{formId}/fields/{fieldName}?canDelete');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (6, 'GET', '/spaces/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (6, 'GET', '/spaces/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (18, 'GET', '/s/{spaceId}/authorities/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (18, 'GET', '/s/{spaceId}/authorities/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (20, 'GET', '/s/{spaceId}/itemactions/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (20, 'GET', '/s/{spaceId}/itemactions/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (20, 'GET', '/s/{spaceId}/itemactiongroups/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (20, 'GET', '/s/{spaceId}/itemactiongroups/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'GET', '/s/{spaceId}/itemacls/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'GET', '/s/{spaceId}/itemacls/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'GET', '/s/{spaceId}/itemtypeacls/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'GET', '/s/{spaceId}/itemtypeacls/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (15, 'GET', '/s/{spaceId}/tools/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (15, 'GET', '/s/{spaceId}/tools/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (14, 'POST', '/s/{spaceId}/forms');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/forms/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'PUT', '/s/{spaceId}/forms/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (25, 'DELETE', '/s/{spaceId}/forms/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/json/{spaceId}/forms/{formId}?selector={selector}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/forms/{formId}/runas/{sessionKey}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'PUT', '/s/{spaceId}/forms/{formId}/runas/{sessionKey}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/forms/{formId}/check/{version}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/forms/{formId}/check/{version}/runas/{sessionKey}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (15, 'GET', '/s/{spaceId}/tools');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (16, 'POST', '/s/{spaceId}/tools');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (15, 'GET', '/s/{spaceId}/tools/{toolId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (16, 'POST', '/s/{spaceId}/tools/{toolId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (16, 'DELETE', '/s/{spaceId}/tools/{toolId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (14, 'GET', '/s/{spaceId}/tools/{toolId}/{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (6, 'GET', '/spaces');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (2, 'POST', '/spaces');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/spaces/{spaceId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (10, 'PUT', '/spaces/{spaceId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (3, 'DELETE', '/spaces/{spaceId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (19, 'POST', '/s/{spaceId}/authorities');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (18, 'GET', '/s/{spaceId}/authorities/{authorityId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (19, 'PUT', '/s/{spaceId}/authorities/{authorityId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (19, 'DELETE', '/s/{spaceId}/authorities/{authorityId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (21, 'POST', '/s/{spaceId}/itemactions');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (20, 'GET', '/s/{spaceId}/itemactions/{actionId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (21, 'PUT', '/s/{spaceId}/itemactions/{actionId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (21, 'DELETE', '/s/{spaceId}/itemactions/{actionId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (21, 'POST', '/s/{spaceId}/itemactiongroups');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (20, 'GET', '/s/{spaceId}/itemactiongroups/{actionId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (21, 'PUT', '/s/{spaceId}/itemactiongroups/{actionId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (21, 'DELETE', '/s/{spaceId}/itemactiongroups/{actionId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'POST', '/s/{spaceId}/itemacls');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'GET', '/s/{spaceId}/itemacls/{itemId}/{authorityId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'PUT', '/s/{spaceId}/itemacls/{itemId}/{authorityId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'DELETE', '/s/{spaceId}/itemacls/{itemId}/{authorityId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'POST', '/s/{spaceId}/itemtypeacls');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'GET', '/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'PUT', '/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'DELETE', '/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'GET', '/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}/{itemTypeValue}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'PUT', '/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}/{itemTypeValue}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'DELETE', '/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}/{itemTypeValue}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/forms/{formId}?{params}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/forms/{formId}/tree?{params}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (26, 'POST', '/s/{spaceId}/forms/{formId}/records');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (26, 'POST', '/s/{spaceId}/forms/{formId}/records;JESSSIONID={JESSSIONID}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/{spaceId}/forms/{formId}/records/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/json/{spaceId}/forms/{formId}/records/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId};JESSSIONID={JESSSIONID}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'PUT', '/s/{spaceId}/forms/{formId}/records/{recordId};JESSSIONID={JESSSIONID}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (28, 'DELETE', '/s/{spaceId}/forms/{formId}/records/{recordId};JESSSIONID={JESSSIONID}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'PUT', '/s/{spaceId}/forms/{formId}/records/{recordId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (28, 'DELETE', '/s/{spaceId}/forms/{formId}/records/{recordId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/json/{spaceId}/forms/{formId}/records/{recordId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'PUT', '/s/json/{spaceId}/forms/{formId}/records/{recordId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (28, 'DELETE', '/s/json/{spaceId}/forms/{formId}/records/{recordId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId}/{action}/{fieldName}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/{spaceId}/forms/{formId}/records/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/json/{spaceId}/forms/{formId}/records/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/{spaceId}/forms/{formId}/records/bulk?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'PUT', '/s/{spaceId}/forms/{formId}/records/bulk?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (28, 'DELETE', '/s/{spaceId}/forms/{formId}/records/bulk?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed?start={start}&limit={limit}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'POST', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'POST', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments;jsessionid={jsessionid}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'POST', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments;jsessionid={jsessionid}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/{attachmentId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'DELETE', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/{attachmentId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'POST', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/r/{attachmentId};jsessionid={jsessionid}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'POST', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/images/rotate/{attachmentId}/{degree}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'POST', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/r/{attachmentId}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/download/{attachmentId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/{attachmentId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (38, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/thumbnail/{attachmentId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/{spaceId}/forms/{formId}/records/report/{reportType}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (102, 'GET', '/users/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (102, 'GET', '/users/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (101, 'POST', '/users');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (100, 'POST', '/users/importe/data');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (100, 'GET', '/users/export/data');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (100, 'GET', '/users/importe/progress');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (102, 'GET', '/users/{userId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (101, 'PUT', '/users/{userId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (101, 'DELETE', '/users/{userId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (101, 'PUT', '/users/lock/{userId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (101, 'PUT', '/users/unlock/{userId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (103, 'PUT', '/passwords/modify/{userId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (105, 'PUT', '/usermailconf/modify/{userId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (101, 'PUT', '/passwords/reset/{userId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (30, 'GET', '/s/{spaceId}/export/forms/{formId}/records');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (30, 'GET', '/s/{spaceId}/export/forms/{formId}/records?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (33, 'GET', '/s/{spaceId}/export/forms/{formId}?{exportType}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (33, 'GET', '/s/{spaceId}/export/forms/multiple/{formIds}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (33, 'POST', '/s/{spaceId}/export/forms/multiple/{formIds}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (33, 'GET', '/s/{spaceId}/export/forms/multiple/{formIds}/output?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (33, 'POST', '/s/{spaceId}/export/forms/multiple/{formIds}/output?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (13, 'POST', '/s/{spaceId}/import/forms/multiple/{fileId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (13, 'GET', '/s/{spaceId}/import/forms/progress/{taskId}?{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (13, 'PUT', '/s/{spaceId}/import/forms/progress/{taskId}?{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (13, 'POST', '/s/{spaceId}/import/forms/tool/{toolId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (30, 'GET', '/s/{spaceId}/export/forms/{formId}/data');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (30, 'GET', '/s/{spaceId}/export/forms/{formId}/data?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/data/area');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/data/area/{formId}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/data/excel/{formId}?{desc}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/data/excel/{formId}/{updateCsv}?{desc}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/data/otherdomain/{areaId}/{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'GET', '/s/{spaceId}/import/csv/{formFileId}/{csvFileId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/data');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/csvdata');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/csvdata/form');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/data/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (12, 'POST', '/s/{spaceId}/import/data/{formId}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/progress/{taskId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'PUT', '/s/{spaceId}/progress/{taskId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/progress/{taskId}?{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'PUT', '/s/{spaceId}/progress/{taskId}?{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/eprogress/{taskId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'PUT', '/s/{spaceId}/eprogress/{taskId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/eprogress/{taskId}?{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'PUT', '/s/{spaceId}/eprogress/{taskId}?{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/tabs');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'PUT', '/s/{spaceId}/tabs');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (10, 'PUT', '/s/{spaceId}/tabs?{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/tabs/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'DELETE', '/s/{spaceId}/tabs/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/{type}/tabs');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'PUT', '/s/{spaceId}/{type}/tabs');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (10, 'PUT', '/s/{spaceId}/{type}/tabs?{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/{type}/tabs/{appId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/{type}/tabs/{appId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'DELETE', '/s/{spaceId}/{type}/tabs/{appId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (31, 'GET', '/s/{spaceId}/storage/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (31, 'GET', '/s/{spaceId}/storage/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (35, 'GET', '/s/{spaceId}/storage/{areaId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (32, 'PUT', '/s/{spaceId}/storage/{areaId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (34, 'DELETE', '/s/{spaceId}/storage/{areaId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (10, 'DELETE', '/s/{spaceId}/clear/storage');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (13, 'POST', '/s/{spaceId}/import/forms/{typeId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (7, 'GET', '/wpconfig/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (8, 'POST', '/wpconfig');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (7, 'GET', '/wpconfig/{wpconfigId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (8, 'PUT', '/wpconfig/{wpconfigId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (8, 'DELETE', '/wpconfig/{wpconfigId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (7, 'GET', '/wpconfig/default/{wpconfigId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (8, 'PUT', '/wpconfig/default/{wpconfigId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (8, 'DELETE', '/wpconfig/default/{wpconfigId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (7, 'GET', '/wpconfig/{wpconfigId}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'POST', '/saveToForm/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'PUT', '/saveToForm/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'POST', '/saveToForm/{type}/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'PUT', '/saveToForm/{type}/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/backups/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/backups/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/backups/operate/{backupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'POST', '/backups/operate/{backupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'PUT', '/backups/operate/{backupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'DELETE', '/backups/operate/{backupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/backups/operate?{desc};{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'POST', '/backups/operate?{desc};{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'PUT', '/backups/operate?{desc};{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/backups/progress/{taskId}?{action};{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'PUT', '/backups/progress/{taskId}?{action};{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/backups/progress/{taskId}?{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'PUT', '/backups/progress/{taskId}?{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'POST', '/backups');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/backups/copyToPath?{path}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'POST', '/backups/copyToPath?{path}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'PUT', '/backups/copyToPath?{path}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/backups/copyToPath');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'POST', '/backups/copyToPath');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'PUT', '/backups/copyToPath');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/backups/{backupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'PUT', '/backups/{backupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'DELETE', '/backups/{backupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (4, 'GET', '/favorites');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (4, 'POST', '/favorites');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (4, 'PUT', '/favorites');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (4, 'DELETE', '/favorites');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (4, 'GET', '/favorites/{pageId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (4, 'PUT', '/favorites/{pageId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (4, 'DELETE', '/favorites/{pageId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (109, 'GET', '/s/{spaceId}/apps');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (111, 'POST', '/s/{spaceId}/apps');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (114, 'GET', '/s/{spaceId}/apps/export/{appId}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (115, 'POST', '/s/{spaceId}/apps/import');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (109, 'GET', '/s/{spaceId}/apps/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (110, 'GET', '/s/{spaceId}/apps/{appId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (113, 'PUT', '/s/{spaceId}/apps/{appId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (112, 'DELETE', '/s/{spaceId}/apps/{appId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (110, 'GET', '/s/{spaceId}/apps/{appId}?{timestamp}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (302, 'GET', '/s/{spaceId}/websites');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (301, 'POST', '/s/{spaceId}/websites');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (306, 'GET', '/s/{spaceId}/websites/export/{websiteId}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (302, 'GET', '/s/{spaceId}/websites/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (307, 'POST', '/s/{spaceId}/websites/import');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (305, 'GET', '/s/{spaceId}/websites/{websiteId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (304, 'PUT', '/s/{spaceId}/websites/{websiteId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (303, 'DELETE', '/s/{spaceId}/websites/{websiteId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (305, 'GET', '/s/{spaceId}/websites/{websiteId}?{timestamp}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (116, 'GET', '/messages');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (116, 'POST', '/messages');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (116, 'DELETE', '/messages?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (116, 'GET', '/messages/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (116, 'PUT', '/messages/{messageId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (116, 'DELETE', '/messages/{messageId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (116, 'GET', '/messages/{type}/{messageId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'GET', '/s/{spaceId}/findDependFields/{formId}/{fieldName}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'GET', '/s/{spaceId}/isDepended/{formId}/{fieldName}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (27, 'GET', '/s/{spaceId}/forms/{formId}/records/{recordId}/check');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/formula/check');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/formula/check/{fieldLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'POST', '/s/{spaceId}/formula/{formId}/records/check');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'POST', '/s/{spaceId}/formula/{formId}/records/{recordId}/check');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'POST', '/s/{spaceId}/formula/{formId}/records/check/{openup}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'POST', '/s/{spaceId}/formula/{formId}/records/{recordId}/check/{openup}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/formula/check/isUsed/{fieldLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/{spaceId}/formula/sum/{formId}/stats?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/formula/sum/check');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/formula/sum/check/{fieldLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/formula/sum/check/isUsed/{fieldLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'GET', '/s/{spaceId}/forms/{formId}/serial');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'PUT', '/s/{spaceId}/forms/{formId}/serial');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (10, 'GET', '/s/{spaceId}/export/mfd/multiple');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (10, 'POST', '/s/{spaceId}/export/mfd/multiple');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/trigger/filter/itemlist/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/source/{sourceFormId}/{itemLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/context/check/{triggerLabel}/context/{groupId}/{itemLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/hand/run/{formId}/{groupId}?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/condition/message');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/condition/{sourceFormId}/{itemLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/condition');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/target/{itemLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/assignment/{fieldName}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/trigger/reference/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/trigger/reference/{formId}/{fieldName}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/trigger/groupref/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/trigger/groupref/{formId}/{groupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/trigger/invokecircular/{formId}/{groupId}/{triggerFormId}/{triggerGroupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/filterGroup/source/{sourceFormId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/context/check/{triggerLabel}/filterGroup/context/{groupId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/filterGroup/condition/{sourceFormId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/filterGroup/target');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/trigger/logs?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'PUT', '/s/{spaceId}/trigger/updateTrigger/{formId}/{updateType}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/trigger/source/check/{triggerLabel}/message/{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/source/check/{reportLabel}/source/{sourceFormId}/{itemLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/source/check/{reportLabel}/target/{itemLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/source/check/{reportLabel}/filterGroup/source/{sourceFormId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/source/check/{reportLabel}/filterGroup/target');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/source/check/{reportLabel}/assignment/{fieldName}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'PUT', '/s/{spaceId}/report/updateReport/{formId}/{updateType}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/{formId}/exec');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/source/check/{reportLabel}/message/{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/source/check/{reportLabel}/message/{type}/{sendType}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/source/check/{reportLabel}/condition/{type}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/report/source/check/{reportLabel}/filterGroup/condition/{sourceFormId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'GET', '/s/{spaceId}/chart/dimension/{formId}/{chartLabel}/{fieldName}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'PUT', '/s/{spaceId}/chart/updateChart/{formId}/{updateType}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/{spaceId}/chart/showChart/{formId}/{chartLabel}/{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'POST', '/s/{spaceId}/chart/showChart/{formId}/{chartLabel}/{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/{spaceId}/chart/data/{formId}/{chartLabel}/{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'POST', '/s/{spaceId}/chart/data/{formId}/{chartLabel}/{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (4, 'POST', '/xml2json');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/oplogs?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/filter/check/filter/{itemLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/filter/check/filterGroup');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/appfilter/check/filter/{filterLabel}/{itemLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/appfilter/check/filterGroup/{filterLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/preferences/{key}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'PUT', '/s/{spaceId}/preferences/{key}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'DELETE', '/s/{spaceId}/preferences/{key}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/customfilter/checkadv/{userId}/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/customfilter/checkadv/{userId}/{formId}/{itemLabel}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/customfilter/{userId}/{formId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/customfilter/{userId}/{formId}/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'PUT', '/s/customfilter/{userId}/{formId}/{id}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'DELETE', '/s/customfilter/{userId}/{formId}/{id}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/customfilter/eval/{userId}/{formId}/{id}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/customfilter/check/{userId}/{formId}/{fieldName}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'PUT', '/s/customfilter/{userId}/{formId}/{id}/{action}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/pickup/view/{type}/{formId}/{recordId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'POST', '/s/{spaceId}/copy/form');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'POST', '/s/{spaceId}/temp/records');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'GET', '/s/{spaceId}/temp/records/{tempRecordId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (9, 'DELETE', '/s/{spaceId}/temp/records/{tempRecordId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (29, 'GET', '/s/{spaceId}/querycustom/forms/{formId}/records?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'GET', '/s/{spaceId}/querycustom/forms/{formId}/template');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'GET', '/s/{spaceId}/forms/{formId}/textserial?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (24, 'PUT', '/s/{spaceId}/forms/{formId}/textserial');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (23, 'PUT', '/s/{spaceId}/forms/{formId}/partial/fields/{fieldName}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (10, 'GET', '/spaces/variables/{spaceId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (10, 'PUT', '/spaces/variables/{spaceId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (201, 'GET', '/register');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (200, 'POST', '/register');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (201, 'GET', '/register/download');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (118, 'GET', '/s/{spaceId}/mfdsig/{id}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (117, 'POST', '/s/{spaceId}/mfdsig/{id}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (117, 'PUT', '/s/{spaceId}/mfdsig');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (118, 'GET', '/s/{spaceId}/mfdsig/feed');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (118, 'GET', '/s/{spaceId}/mfdsig/feed?{query}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'GET', '/install/mfd/{productId}?{params}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'POST', '/install/mfd/{productId}?{params}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (1, 'POST', '/{spaceId}/upgrade/mfd/{productId}');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'GET', '/s/{spaceId}/users');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'POST', '/s/{spaceId}/users');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'DELETE', '/s/{spaceId}/users');
INSERT INTO actionmapping (col_actionid, col_actiontype, col_uritemplate) VALUES (22, 'GET', '/s/{spaceId}/users/feed?{query}');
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


