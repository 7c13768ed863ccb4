-- cvp app schema (H2) and the preset rows the code expects.
-- Annotations: see the database convention (--@entity, --@entry, --@ref, --@multi, --@col).
-- A field key k is column fk unless a --@col line names another column.
-- Preset rows use fixed ids below 100000; generated ids must stay above that.

-- ============ OCR templates ============
--@entity cvp_template t_cvp_template
CREATE TABLE t_cvp_template (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(100),
  fname VARCHAR(255),
  fdescription VARCHAR(1000),
  fstatus CHAR(1) DEFAULT 'A',
  fisvalid CHAR(1) DEFAULT '0',
  fbindingdata CHAR(1) DEFAULT '0',
  fbindingid BIGINT,
  falgoid VARCHAR(100),
  ftemplateimg VARCHAR(500),
  freferenceimg VARCHAR(500),
  ftestimgpath VARCHAR(500),
  ftemptageinfo CLOB,
  ftemptablehead CLOB,
  ftemprenfenceinfo CLOB,
  ftemplatemap CLOB,
  fcreatorid VARCHAR(64),
  fcreatedate TIMESTAMP,
  fmodifierid VARCHAR(64),
  fmodifydate TIMESTAMP
);

--@entity cvp_template_config t_cvp_template_config
CREATE TABLE t_cvp_template_config (
  fid BIGINT PRIMARY KEY,
  fuserid VARCHAR(64),
  fstep2helperstatus CHAR(1),
  fstep3helperstatus CHAR(1),
  fmodifydate TIMESTAMP
);

-- ============ OCR plans ============
--@entity cvp_plan t_cvp_plan
--@ref cvp_plan.businessobject bos_entityobject
--@multi cvp_plan.choosetemplatebase cvp_template
--@ref cvp_plan.classifier cvp_cls_info
CREATE TABLE t_cvp_plan (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(100),
  fname VARCHAR(255),
  fdescription VARCHAR(1000),
  fbusinessobject VARCHAR(100),
  fchoosetemplatebase VARCHAR(2000),
  fuseclassifier BOOLEAN DEFAULT FALSE,
  fclassifier BIGINT,
  fcurrenttemplatenum VARCHAR(100),
  ftemplateconfig CLOB,
  ftemplatenumber INT DEFAULT 0,
  fcreatorid VARCHAR(64),
  fcreatedate TIMESTAMP,
  fmodifierid VARCHAR(64),
  fmodifydate TIMESTAMP
);

--@entry cvp_plan.entryentity t_cvp_plan_entry
CREATE TABLE t_cvp_plan_entry (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  frecfiled VARCHAR(255),
  fbusinessfiled VARCHAR(255)
);

-- plannumber holds the plan id, templatenumber the template id
--@entity cvp_plan_config t_cvp_plan_config
CREATE TABLE t_cvp_plan_config (
  fid BIGINT PRIMARY KEY,
  fplannumber BIGINT,
  ftemplatenumber BIGINT,
  ftemplateconfig CLOB
);

--@entity cvp_plan_syn_business t_cvp_plan_syn_business
CREATE TABLE t_cvp_plan_syn_business (
  fid BIGINT PRIMARY KEY,
  fplannumber BIGINT,
  fentitynumber VARCHAR(100),
  fcreatorid VARCHAR(64),
  fcreatedate TIMESTAMP
);

--@entity cvp_api_invoke_info t_cvp_api_invoke_info
CREATE TABLE t_cvp_api_invoke_info (
  fid BIGINT PRIMARY KEY,
  ftraceid VARCHAR(100),
  fcreatedate TIMESTAMP,
  fcallobjectid VARCHAR(100),
  fcallobjectname VARCHAR(255),
  ftemplateid BIGINT,
  ftemplatename VARCHAR(255),
  ferrorcode INT,
  fcalltime BIGINT,
  fuserid VARCHAR(64),
  fusername VARCHAR(255),
  fstatus CHAR(1)
);

--@entity cvp_service_auth_config t_cvp_service_auth_config
CREATE TABLE t_cvp_service_auth_config (
  fid BIGINT PRIMARY KEY,
  fclientid VARCHAR(100),
  fpubliccipher VARCHAR(1000)
);

-- ============ combined classification ============
--@entity cvp_cls_info t_cvp_cls_info
CREATE TABLE t_cvp_cls_info (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(100),
  fname VARCHAR(255),
  fdescription VARCHAR(1000),
  fstatus CHAR(1) DEFAULT 'A',
  fbillisperset CHAR(1) DEFAULT 'B'
);

--@entry cvp_cls_info.template_infos t_cvp_cls_info_template
--@ref cvp_cls_info.template_infos.included_template cvp_template
CREATE TABLE t_cvp_cls_info_template (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fincluded_template BIGINT,
  fkeyoword VARCHAR(500),
  ftemplate_desc VARCHAR(1000)
);

--@entity cvp_cls_push_template t_cvp_cls_push_template
--@ref cvp_cls_push_template.included_template cvp_template
CREATE TABLE t_cvp_cls_push_template (
  fid BIGINT PRIMARY KEY,
  fclassifyid BIGINT,
  fincluded_template BIGINT,
  fkeyoword VARCHAR(500)
);

--@entity cvp_classifier_task t_cvp_classifier_task
CREATE TABLE t_cvp_classifier_task (
  fid BIGINT PRIMARY KEY,
  fbillid VARCHAR(64),
  fclassifierid BIGINT,
  fbillstatus VARCHAR(20),
  fprocess CLOB,
  fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

--@entry cvp_classifier_task.cvp_cls_original_info t_cvp_cls_original_info
CREATE TABLE t_cvp_cls_original_info (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  ffilename VARCHAR(255),
  ffiletype VARCHAR(20),
  ffilepath VARCHAR(500),
  ffilesize VARCHAR(30),
  fstoragetype VARCHAR(30),
  fclstype VARCHAR(20)
);

--@entity cvp_classifier_rec_task t_cvp_classifier_rec_task
CREATE TABLE t_cvp_classifier_rec_task (
  fid BIGINT PRIMARY KEY,
  fbillno VARCHAR(64),
  ftid VARCHAR(64),
  ftemplatenum VARCHAR(100),
  focrid VARCHAR(100),
  ffileid VARCHAR(100),
  foriginalfileid VARCHAR(100),
  ffilepath VARCHAR(500),
  ffilenum INT,
  fstoragetype VARCHAR(30),
  fclsresulttype VARCHAR(30),
  fconfidence DECIMAL(23,10),
  fbillstatus VARCHAR(20),
  frecdata CLOB,
  fprocess CLOB,
  fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- ============ information extraction ============
--@entity cvp_ie_fieldtype t_cvp_ie_fieldtype
CREATE TABLE t_cvp_ie_fieldtype (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(100),
  fname VARCHAR(255),
  ftypes VARCHAR(30)
);

--@entity cvp_ie_mouldplan t_cvp_ie_mouldplan
CREATE TABLE t_cvp_ie_mouldplan (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(100),
  fname VARCHAR(255),
  fdescription VARCHAR(1000),
  fbusinessconfig VARCHAR(2000)
);

--@entry cvp_ie_mouldplan.entryentity t_cvp_ie_mouldplan_entry
--@ref cvp_ie_mouldplan.entryentity.fieldtype cvp_ie_fieldtype
CREATE TABLE t_cvp_ie_mouldplan_entry (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fextractfield VARCHAR(255),
  fextractnum VARCHAR(100),
  ffieldtype BIGINT
);

--@entity cvp_ie_relateconfig t_cvp_ie_relateconfig
--@ref cvp_ie_relateconfig.businessobj bos_entityobject
--@multi cvp_ie_relateconfig.mulieplan cvp_ie_mouldplan
--@ref cvp_ie_relateconfig.modifier bos_user
CREATE TABLE t_cvp_ie_relateconfig (
  fid BIGINT PRIMARY KEY,
  fbillno VARCHAR(100),
  fnumber VARCHAR(100),
  fdescription VARCHAR(1000),
  fbusinessobj VARCHAR(100),
  fmulieplan VARCHAR(2000),
  fcurrentmould VARCHAR(100),
  frelateconfig CLOB,
  frelateplannum INT DEFAULT 0,
  fmodifier BIGINT,
  fmodifytime TIMESTAMP
);

--@entry cvp_ie_relateconfig.entryentity t_cvp_ie_relateconfig_entry
CREATE TABLE t_cvp_ie_relateconfig_entry (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  frecfield VARCHAR(255),
  fbusinessfield VARCHAR(255)
);

--@entity cvp_ie_history t_cvp_ie_history
--@ref cvp_ie_history.creator bos_user
--@ref cvp_ie_history.iemould cvp_ie_mouldplan
--@ref cvp_ie_history.businessobj bos_entityobject
CREATE TABLE t_cvp_ie_history (
  fid BIGINT PRIMARY KEY,
  fbillno VARCHAR(100),
  fbillid BIGINT,
  fbusbillno VARCHAR(255),
  fbusbillname VARCHAR(255),
  fcreator BIGINT,
  fbillvalid CHAR(1),
  fbillcreatedate TIMESTAMP,
  fbillenddate TIMESTAMP,
  fbilldoc VARCHAR(255),
  fbilldocpath VARCHAR(500),
  fextractstatus VARCHAR(20),
  fextractpages VARCHAR(100),
  ftaskid VARCHAR(64),
  fiemould BIGINT,
  fbusinessobj VARCHAR(100),
  fbillieresult CLOB,
  fisupdate BOOLEAN DEFAULT FALSE,
  fupdatedata CLOB
);

-- ============ document comparison ============
--@entity cvp_tda_plan t_cvp_tda_plan
--@ref cvp_tda_plan.businessobject bos_entityobject
CREATE TABLE t_cvp_tda_plan (
  fid BIGINT PRIMARY KEY,
  fnumber VARCHAR(100),
  fname VARCHAR(255),
  fdescription VARCHAR(1000),
  fbusinessobject VARCHAR(100),
  ffield VARCHAR(2000),
  fissys BOOLEAN DEFAULT FALSE,
  fcreatorid VARCHAR(64),
  fcreatedate TIMESTAMP,
  fmodifierid VARCHAR(64),
  fmodifydate TIMESTAMP
);

-- One table, two views: the plan's entry and the history list entity (id = fentryid).
-- The raw SQL in TdaUtils / TdaFlushDataExcutors writes fentryid, ftaskid, fbillstatus,
-- fbillenddate, fdifnumber, fbilltdaresult.
--@entry cvp_tda_plan.cvp_tda_comparison_task t_cvp_tda_comparison_task
--@ref cvp_tda_plan.cvp_tda_comparison_task.businessobj bos_entityobject
--@col cvp_tda_plan.cvp_tda_comparison_task.billdifnumber fdifnumber
--@entity cvp_tda_task_history t_cvp_tda_comparison_task fentryid
--@ref cvp_tda_task_history.businessobj bos_entityobject
--@col cvp_tda_task_history.billdifnumber fdifnumber
CREATE TABLE t_cvp_tda_comparison_task (
  fentryid BIGINT PRIMARY KEY,
  fid BIGINT,
  fseq INT,
  fbillid BIGINT,
  fbillno VARCHAR(255),
  fbillname VARCHAR(255),
  fbilloriginaldoc VARCHAR(255),
  fbillcomparedoc VARCHAR(255),
  fbilloriginaldocpath VARCHAR(500),
  fbillcomparedocpath VARCHAR(500),
  fbilloriginalimagespath VARCHAR(500),
  fbillcompareimagespath VARCHAR(500),
  fbillcreatedate TIMESTAMP,
  fbillenddate TIMESTAMP,
  fbillstatus VARCHAR(20),
  fdifnumber INT DEFAULT 0,
  fbillcreaterid BIGINT,
  fbilltdaresult CLOB,
  ftaskid VARCHAR(64),
  fbusinessobj VARCHAR(100),
  fplanname VARCHAR(255),
  fbillvalid CHAR(1)
);

-- page images of comparison and extraction tasks
--@entity cvp_tda_task_image t_cvp_tda_task_image
CREATE TABLE t_cvp_tda_task_image (
  fid BIGINT PRIMARY KEY,
  ftaskid VARCHAR(64),
  fimageid BIGINT,
  fimagepath VARCHAR(1000),
  fimagewidth INT,
  fimageheight INT,
  fpagenum INT,
  fsourcefiletype VARCHAR(30),
  fcreatedate TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- ============ preset rows ============
-- preset templates: numbers as AlgoApiEnum's keys, preset (isvalid 1), published (status B), each its own binding copy
-- (bindingdata 1: recognition reads a template's binding copy, getBindingObjCacheByNumber)
INSERT INTO t_cvp_template (fid, fnumber, fname, fdescription, fstatus, fisvalid, fbindingdata, fbindingid, falgoid, fcreatedate, fmodifydate) VALUES
 (1001, 'OPM-CertificateOfResignation', '离职证明', '识别离职证明的姓名、身份证号、入职与离职日期等', 'B', '1', '1', 1001, 'OPM-CertificateOfResignation', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1002, 'OPM-CertificateOfDegree', '学历证明', '识别学历证书的姓名、学校、专业、毕业日期等', 'B', '1', '1', 1002, 'OPM-CertificateOfDegree', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1003, 'OPM-Diploma', '学位证明', '识别学位证书的姓名、学位、授予单位等', 'B', '1', '1', 1003, 'OPM-Diploma', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1004, 'OPM-Invoice', '增值税专用发票', '识别增值税专用发票的五要素', 'B', '1', '1', 1004, 'OPM-Invoice', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1005, 'OPM-BankReceipt', '银行回单', '识别银行电子回单的付款方、收款方、金额等', 'B', '1', '1', 1005, 'OPM-BankReceipt', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1006, 'OPM-BankCard', '银行卡', '识别银行卡的卡号、银行名称等', 'B', '1', '1', 1006, 'OPM-BankCard', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1007, 'OPM-TrainTicket', '火车票', '识别火车票的车次、出发站、到达站、票价等', 'B', '1', '1', 1007, 'OPM-TrainTicket', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1008, 'OPM-IDCardFront', '身份证正面', '识别身份证人像面的姓名、性别、民族、出生、住址、身份证号', 'B', '1', '1', 1008, 'OPM-IDCardFront', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1009, 'OPM-IdCardBack', '身份证反面', '识别身份证国徽面的签发机关、有效期限', 'B', '1', '1', 1009, 'OPM-IdCardBack', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1010, 'OPM-Delivery', '发货单', '识别发货单的单号、日期、收发货方与明细', 'B', '1', '1', 1010, 'OPM-Delivery', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1011, 'OPM-DrivingLicenseFront', '行驶证正面', '识别行驶证主页的号牌号码、车辆类型、所有人等', 'B', '1', '1', 1011, 'OPM-DrivingLicenseFront', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1012, 'OPM-Passport', '护照', '识别护照的姓名、护照号、国籍、有效期等', 'B', '1', '1', 1012, 'OPM-Passport', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1013, 'OPM-GeneralDetection', '通用文字检测', '检测图片中的文字位置', 'B', '1', '1', 1013, 'OPM-GeneralDetection', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1014, 'OPM-GeneralRecognition', '通用文字识别', '识别图片中的文字内容', 'B', '1', '1', 1014, 'OPM-GeneralRecognition', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1015, 'OPM-GeneralSpotting', '通用印刷体识别', '识别图片中的印刷体文字及位置', 'B', '1', '1', 1015, 'OPM-GeneralSpotting', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1016, 'OPM-GeneralTable', '通用表格', '识别文档中的表格', 'B', '1', '1', 1016, 'OPM-GeneralTable', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1017, 'OPM-StatesmentRec', '银行流水', '识别银行流水的交易明细', 'B', '1', '1', 1017, 'OPM-StatesmentRec', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1018, 'OPM-GeneralTablePreset', '通用表格识别', '识别图片中的表格文字', 'B', '1', '1', 1018, 'OPM-GeneralTablePreset', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (1019, 'OPM-PaymentRecord', '转账凭证', '识别转账凭证的付款人、收款人、金额、日期等', 'B', '1', '1', 1019, 'OPM-PaymentRecord', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
-- the recognized fields of the key-value presets (their PersetEnum values), which plans map to business fields
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"姓名"},{"fieldName":"身份证号"},{"fieldName":"公司名称"},{"fieldName":"部门"},{"fieldName":"职位"},{"fieldName":"入职日期"},{"fieldName":"离职日期"}],"table":[]}}' WHERE fid = 1001;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"姓名"},{"fieldName":"性别"},{"fieldName":"出生日期"},{"fieldName":"学位授予单位"},{"fieldName":"专业"},{"fieldName":"学位"},{"fieldName":"授予日期"},{"fieldName":"证书编号"}],"table":[]}}' WHERE fid = 1002;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"姓名"},{"fieldName":"性别"},{"fieldName":"出生日期"},{"fieldName":"学校名称"},{"fieldName":"专业"},{"fieldName":"学制"},{"fieldName":"毕业日期"},{"fieldName":"证书编号"}],"table":[]}}' WHERE fid = 1003;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"发票代码"},{"fieldName":"发票号码"},{"fieldName":"发票日期"},{"fieldName":"合计金额"},{"fieldName":"校验码"},{"fieldName":"发票名称"},{"fieldName":"购方名称"},{"fieldName":"购方纳税人识别号"},{"fieldName":"购方地址及电话"},{"fieldName":"购方开户行及账号"},{"fieldName":"销售方名称"},{"fieldName":"销售方纳税人识别号"},{"fieldName":"销售方地址及电话"},{"fieldName":"销售方开户行及账号"},{"fieldName":"合计税额"},{"fieldName":"价税合计(大写) "},{"fieldName":"价税合计(小写) "}],"table":[]}}' WHERE fid = 1004;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"付款人名称"},{"fieldName":"付款人账号"},{"fieldName":"付款人开户行"},{"fieldName":"收款人名称"},{"fieldName":"收款人账号"},{"fieldName":"收款人开户行"},{"fieldName":"金额"},{"fieldName":"交易日期"},{"fieldName":"流水号"},{"fieldName":"用途"}],"table":[]}}' WHERE fid = 1005;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"银行卡号"},{"fieldName":"开户银行"},{"fieldName":"卡类型"},{"fieldName":"有效期"}],"table":[]}}' WHERE fid = 1006;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"姓名"},{"fieldName":"性别"},{"fieldName":"民族"},{"fieldName":"出生"},{"fieldName":"住址"},{"fieldName":"公民身份号码"}],"table":[]}}' WHERE fid = 1008;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"签发机关"},{"fieldName":"有效期限"}],"table":[]}}' WHERE fid = 1009;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"单号"},{"fieldName":"发货日期"},{"fieldName":"发货单位"},{"fieldName":"收货单位"},{"fieldName":"收货地址"},{"fieldName":"联系人"},{"fieldName":"联系电话"},{"fieldName":"合计金额"}],"table":[]}}' WHERE fid = 1010;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"号牌号码"},{"fieldName":"车辆类型"},{"fieldName":"所有人"},{"fieldName":"住址"},{"fieldName":"使用性质"},{"fieldName":"品牌型号"},{"fieldName":"车辆识别代号"},{"fieldName":"发动机号码"},{"fieldName":"注册日期"},{"fieldName":"发证日期"}],"table":[]}}' WHERE fid = 1011;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"类型"},{"fieldName":"国家码"},{"fieldName":"护照号码"},{"fieldName":"姓名"},{"fieldName":"性别"},{"fieldName":"出生日期"},{"fieldName":"出生地点"},{"fieldName":"签发日期"},{"fieldName":"签发地点"},{"fieldName":"有效期至"},{"fieldName":"签发机关"}],"table":[]}}' WHERE fid = 1012;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"文字内容"}],"table":[]}}' WHERE fid = 1015;
UPDATE t_cvp_template SET ftemptageinfo = '{"distinguishPos":{"recognitionArea":[{"fieldName":"收款方"},{"fieldName":"支付金额"},{"fieldName":"支付时间"},{"fieldName":"支付状态"},{"fieldName":"摘要/附言"}],"table":[]}}' WHERE fid = 1019;

-- the algorithm server's credentials read by OcrHttpClientUtils (publiccipher as Encrypters.encode)
INSERT INTO t_cvp_service_auth_config (fid, fclientid, fpubliccipher) VALUES (1, 'cvp-local', '{cvpenc}Y3ZwLWxvY2FsLXNlY3JldA==');

-- extraction field types (entryentity.fieldtype.types)
INSERT INTO t_cvp_ie_fieldtype (fid, fnumber, fname, ftypes) VALUES
 (3001, 'text', '文本', 'text'),
 (3002, 'date', '日期', 'date'),
 (3003, 'amount', '金额', 'amount'),
 (3004, 'currency', '币别', 'currency');

-- default extraction plan (IeRelateConfigPlugin). Test mode sends its business config (a text part the app sends as
-- ISO-8859-1, so the names are \u escapes); business mode sends 'A', and the algorithm server then keys each
-- "name: value" line by its name: so the field numbers are the field names.
INSERT INTO t_cvp_ie_mouldplan (fid, fnumber, fname, fdescription, fbusinessconfig) VALUES
 (2001, 'ie_mp_A39B74A5', '合同信息提取', '预置的合同信息提取方案',
  '["\u5408\u540c\u7f16\u53f7","\u5408\u540c\u540d\u79f0","\u7532\u65b9","\u4e59\u65b9","\u5408\u540c\u91d1\u989d","\u5e01\u522b","\u7b7e\u8ba2\u65e5\u671f"]');

INSERT INTO t_cvp_ie_mouldplan_entry (fentryid, fid, fseq, fextractfield, fextractnum, ffieldtype) VALUES
 (2101, 2001, 1, '合同编号', '合同编号', 3001),
 (2102, 2001, 2, '合同名称', '合同名称', 3001),
 (2103, 2001, 3, '甲方', '甲方', 3001),
 (2104, 2001, 4, '乙方', '乙方', 3001),
 (2105, 2001, 5, '合同金额', '合同金额', 3003),
 (2106, 2001, 6, '币别', '币别', 3004),
 (2107, 2001, 7, '签订日期', '签订日期', 3002);
