/*
 * Holds the constants for the template classification feature, grouped into static nested classes
 * by use. The groups cover entity identifiers, algorithm request keys, the classify API path, page
 * view keys and page limits, and the field names and allowed status codes of classification
 * templates, push templates, tasks and recognition subtasks. Nothing here runs; every member is a
 * fixed string, string array or int. Several values appear in more than one class, such as
 * operate_test, process and the included_template and keyoword field names, so changing one of
 * these words may mean changing it in each place.
 */
package kd.ai.cvp.common;

/**
 * Only static nested classes live here, so callers reach values by qualified names such as
 * ClsCommon.ClsTask.billstatus_new without creating an instance.
 */
public class ClsCommon {

    /**
     * Entity identifiers for the classification feature, all carrying the cvp_ prefix.
     */
    public static class BillEntry{
        /**
         * CLS_OP and CLS_TASK share the cvp_classifier stem but are distinct identifiers, so the
         * _task suffix must be kept when the task table is meant.
         */
        public static final String CLS_OP = "cvp_classifier";
        /**
         * 分类模板表
         */
        public static final String CLS_INFO = "cvp_cls_info";
        /**
         * 分类推送模板字表
         */
        public static final String CLS_INFO_PUSH = "cvp_cls_push_template";
        /**
         * 模板分类-分类服务原结果表
         */
        public static final String CLS_ORIGINAL_INFO = "cvp_cls_original_info";
        /**
         * 模板分类任务表
         */
        public static final String CLS_TASK = "cvp_classifier_task";
        /**
         * 模板分类任务-识别任务表
         */
        public static final String CLS_REC_TASK = "cvp_classifier_rec_task";
    }

    /**
     * Two request parameter keys that share the acr prefix; OcrCommon also declares a class named
     * AlgoParam with different keys, so the enclosing class name decides which set is used.
     */
    public static class AlgoParam{
        public static final String files = "acrFiles";
        public static final String infos = "acrInfos";
    }

    /**
     * The path starts with a slash and carries no host, so it has to be appended to a service base
     * address before use.
     */
    public static class API{
        /**
         * 影像分类
         */
        public static final String CLASSIFIER = "/template/classify";
    }

    public static class ViewParam{
        /**
         * bar_test and bar_complete are view parameter names paired with OPERATE_TEST and
         * OPERATE_FORMAL below.
         */
        public static final String bar_test = "bar_test";
        /**
         * 完成率参数
         */
        public static final String bar_complete = "bar_complete";
        public static final String BILL_ID = "bill_classifier_id";
        public static final String OPERATE_KEY = "operate_key";
        public static final String OPERATE_TEST = "operate_test";
        public static final String OPERATE_FORMAL = "operate_formal";
        /**
         * This is the six image extensions plus ofd and pdf, all lowercase; an exact,
         * case-sensitive comparison would reject "PDF", unlike IeCommon's TIE_FILTER_TYPES, which
         * lists both cases.
         */
        public static final String[] FILE_ALL_TYPE = new String[]{"jpg", "jpeg", "png", "bmp", "tiff", "webp","ofd","pdf"};
        /**
         * Same six entries in the same order as the first six of FILE_ALL_TYPE; ofd and pdf are
         * left out and have their own constants below.
         */
        public static final String[] FILE_IMAGE_TYPE = new String[]{"jpg", "jpeg", "png", "bmp", "tiff", "webp"};
        /**
         * FILE_PDF_TYPE and FILE_OFD_TYPE equal the last two entries of FILE_ALL_TYPE.
         */
        public static final String FILE_PDF_TYPE = "pdf";
        public static final String FILE_OFD_TYPE = "ofd";
        /**
         * Page caps for the two operate modes: a 12-page document is above the test cap of 5 and
         * within the formal cap of 50.
         */
        public static final int covert_test_page_max = 5;
        public static final int covert_formal_page_max = 50;
    }

    public static class ClsInfo{
        /**
         * Comma-separated with no spaces; the five names equal the entry field names in ClsTask
         * (filename, filetype, filepath, filesize, clstype).
         */
        public static final String selectFileds = "filename,filetype,filepath,filesize,clstype";
        /**
         * 单据编号、名称
         */
        public static final String bill_billno = "number";
        public static final String bill_name = "name";
        /**
         * 是否单页
         */
        public static final String bill_perset = "billisperset";
        /**
         * The field stores a letter code rather than a boolean: "A" for the _y constant and "B"
         * for the _n constant.
         */
        public static final String bill_perset_y = "A";
        public static final String bill_perset_n = "B";

        /**
         * 状态
         */
        public static final String bill_status = "status";
        /**
         * The status field holds single letters A to D, unlike the lowercase words that ClsTask
         * and ClsRecTask use for billstatus.
         */
        public static final String bill_status_A = "A";//未启用
        public static final String bill_status_B = "B";//启用
        public static final String bill_status_C = "C";//停用
        public static final String bill_status_D = "D";//删除

        /**
         * 模板唯一ID
         */
        public static final String bill_template_id ="templateid";

        /**
         * 模板唯一ID(Ocr)
         */
        public static final String bill_template_ocr_id ="ocrid";
        /**
         * 模板描述
         */
        public static final String template_desc = "template_desc";
        /**
         * 包含模版
         */
        public static final String included_template ="included_template";
        /**
         * 关键字
         */
        public static final String keyoword = "keyoword";
        /**
         * entryentity
         */
        public static final String entryentity = "template_infos";
    }

    public static class ClsPushTemplateInfo{
        /**
         * The included_template and keyoword names match the same-named constants in ClsInfo.
         */
        public static final String selectFileds = "classifyid,included_template,keyoword";
        /**
         * 模板ID
         */
        public static final String classifyid = "classifyid";
        /**
         * 包含模版
         */
        public static final String included_template ="included_template";
        /**
         * 关键字
         */
        public static final String keyoword = "keyoword";
    }

    public static class ClsTask {
        /**
         * Lists ten names, header fields first (billid, classifierid, billstatus), then the entry
         * fields from FEntryID to clstype; process is not included.
         */
        public static final String selectFileds = "billid,classifierid,billstatus,FEntryID,filename,filetype,filepath,filesize,storagetype,clstype";
        /**
         * 业务单据ID
         */
        public static final String business_billid = "billid";
        /**
         * 分类模板ID
         */
        public static final String classifier_id = "classifierid";
        /**
         * 任务状态
         */
        public static final String billstatus = "billstatus";
        /**
         * 进度
         */
        public static final String task_process = "process";
        /**
         * Task-level status words; the entry-level clstype set below uses "await" where this set
         * uses "new".
         */
        public static final String billstatus_new ="new";
        public static final String billstatus_running ="running";
        public static final String billstatus_success ="success";
        public static final String billstatus_error ="error";

        /**
         * FEntryID is the only mixed-case name in this group, so it must be matched with that
         * exact casing.
         */
        public static final String entry_fentryid = "FEntryID";
        public static final String entry_filename ="filename";
        public static final String entry_filetype ="filetype";
        public static final String entry_filepath = "filepath";
        public static final String entry_filesize = "filesize";
        public static final String entry_storagetype ="storagetype";
        /**
         * 识别状态
         */
        public static final String entry_clstype = "clstype";
        /**
         * Four clstype values; running, success and error equal the matching billstatus words
         * above.
         */
        public static final String entry_clstype_await = "await";
        public static final String entry_clstype_running = "running";
        public static final String entry_clstype_success = "success";
        public static final String entry_clstype_error = "error";
    }

    public static class ClsRecTask{
        /**
         * 模板ID
         */
        public static final String tid = "tid";
        /**
         * 主任务ID
         */
        public static final String billno = "billno";
        /**
         * 文件ID
         */
        public static final String fileid = "fileid";
        /**
         * 原文件ID
         */
        public static final String originalfileid = "originalfileid";
        /**
         * 文件地址
         */
        public static final String filepath = "filepath";
        /**
         * 序号
         */
        public static final String filenum = "filenum";
        /**
         * 识别类型
         */
        public static final String clsresulttype = "clsresulttype";
        /**
         * 文件类型
         */
        public static final String storagetype = "storagetype";
        /**
         * 进度
         */
        public static final String task_process = "process";
        /**
         * 模板编号TEMPLATENUM
         */
        public static final String templatenum = "templatenum";
        /**
         * 唯一ID
         */
        public static final String ocrid = "ocrid";
        /**
         * 置信度
         */
        public static final String confidence = "confidence";
        /**
         * 识别结果
         */
        public static final String recdata = "recdata";

        /**
         * 识别状态
         */
        public static final String billstatus = "billstatus";
        /**
         * Five values: the four task-level words from ClsTask plus "non".
         */
        public static final String billstatus_new ="new";
        public static final String billstatus_non ="non";
        public static final String billstatus_running ="running";
        public static final String billstatus_success ="success";
        public static final String billstatus_error ="error";
    }

    public static class Custome{
        /**
         * The same string as IeCommon.InfoExtract.KEY_CUSTOMTDA.
         */
        public static final String custom_key = "customtda";

        public static final String custom_init = "init";

        /**
         * The two view keys differ only in their _test and _formal suffixes.
         */
        public static final String custom_view_test = "classsfier_view_test";
        public static final String custom_view_formal = "classsfier_view_formal";

        /**
         * Equal in value to ViewParam.OPERATE_TEST, and custom_operate_formal equals
         * ViewParam.OPERATE_FORMAL.
         */
        public static final String custom_operate_test = "operate_test";

        public static final String custom_operate_formal = "operate_formal";

    }
}
