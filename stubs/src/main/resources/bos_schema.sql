-- Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's own tables that the cvp app reads and writes.
-- Annotations (read by kd.bos.db.LocalDb): --@entity key table [pk], --@entry key.entry table,
-- --@ref key[.entry].field refKey, --@multi key[.entry].field refKey, --@col key[.entry].field column; field "k" is column "fk".

-- Users; id 1 is the user of kd.bos.context.RequestContext.
--@entity bos_user t_bos_user
CREATE TABLE t_bos_user (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100),
	fusername VARCHAR(50),
	fphone VARCHAR(30),
	femail VARCHAR(100),
	fenable CHAR(1) DEFAULT '1',
	fstatus CHAR(1) DEFAULT 'C'
);
INSERT INTO t_bos_user (fid, fnumber, fname, fusername, fphone, femail) VALUES (1, 'administrator', 'administrator', 'administrator', '', '');

-- Attachments of bills: the bill's entity (billtype), the bill's id (interid), the attachment panel's key.
--@entity bos_attachment t_bos_attachment
--@ref bos_attachment.createmen bos_user
CREATE TABLE t_bos_attachment (
	fid BIGINT PRIMARY KEY,
	fbilltype VARCHAR(100),
	finterid VARCHAR(100),
	fattachmentpanel VARCHAR(100),
	fnumber VARCHAR(100),
	fattachmentname VARCHAR(255),
	fextname VARCHAR(20),
	fattachmentsize BIGINT DEFAULT 0,
	ffileid VARCHAR(500),
	fcreatemen BIGINT,
	fcreatetime TIMESTAMP,
	fmodifytime TIMESTAMP,
	fstatus CHAR(1) DEFAULT 'B'
);

-- Currencies (base data).
--@entity bd_currency t_bd_currency
CREATE TABLE t_bd_currency (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR(50),
	fname VARCHAR(100),
	fsign VARCHAR(10),
	famtprecision INT DEFAULT 2,
	fpriceprecision INT DEFAULT 2,
	fenable CHAR(1) DEFAULT '1',
	fstatus CHAR(1) DEFAULT 'C'
);
INSERT INTO t_bd_currency (fid, fnumber, fname, fsign) VALUES (1, 'CNY', '人民币', '¥');
INSERT INTO t_bd_currency (fid, fnumber, fname, fsign) VALUES (2, 'USD', '美元', '$');
INSERT INTO t_bd_currency (fid, fnumber, fname, fsign) VALUES (3, 'EUR', '欧元', '€');
INSERT INTO t_bd_currency (fid, fnumber, fname, fsign) VALUES (4, 'HKD', '港币', 'HK$');

-- Data synchronisation to the full-text search (region cvpsearch): which entities and fields are synchronised.
--@entity data_sync_config t_data_sync_config
CREATE TABLE t_data_sync_config (
	fid BIGINT PRIMARY KEY,
	fentitynumber VARCHAR(100),
	fentityfields VARCHAR(2000),
	fdestinationtype VARCHAR(50),
	fregion VARCHAR(50),
	fbusinesstype VARCHAR(50),
	ftimingsequence VARCHAR(100),
	fmappingrule CLOB,
	fenable CHAR(1) DEFAULT '1'
);

-- The business objects (entities) that can be chosen; the id is the entity's key.
--@entity bos_entityobject t_bos_entityobject
CREATE TABLE t_bos_entityobject (
	fid VARCHAR(100) PRIMARY KEY,
	fnumber VARCHAR(100),
	fname VARCHAR(200),
	fmodeltype VARCHAR(50),
	fbizappid VARCHAR(50)
);
INSERT INTO t_bos_entityobject (fid, fnumber, fname, fmodeltype, fbizappid) VALUES ('bd_currency', 'bd_currency', '币别', 'BaseFormModel', 'bd');
INSERT INTO t_bos_entityobject (fid, fnumber, fname, fmodeltype, fbizappid) VALUES ('bos_user', 'bos_user', '用户', 'BaseFormModel', 'bos');
INSERT INTO t_bos_entityobject (fid, fnumber, fname, fmodeltype, fbizappid) VALUES ('bos_attachment', 'bos_attachment', '附件', 'BillFormModel', 'bos');

-- Running numbers of the coding rules (kd.bos.coderule), per prefix.
CREATE TABLE t_bos_coderule_seq (
	fprefix VARCHAR(100) PRIMARY KEY,
	fvalue BIGINT
);
