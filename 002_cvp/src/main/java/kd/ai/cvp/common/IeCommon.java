/*
 * Holds the constant keys for the information extraction feature as fields of nested interfaces,
 * which makes every field implicitly public, static and final and every nested interface
 * implicitly static. InfoExtractHistory and ExtractRelateConfig hold history operation keys and
 * relate-driven extraction configuration fields, and InfoExtractTemplate holds template keys.
 * InfoExtract carries page, cache, request-parameter and result-field names, the relative vrsp
 * endpoint paths, status values and upload limits. Several values recur under different names,
 * such as cvp_ie_relateconfig, businessobj, billdoc and extractstatus.
 */
package kd.ai.cvp.common;

public interface IeCommon {
    /**
     * OPKEY_DELETE and KEY_HISTORY_ID are used together by name; KEY_MOULD here is "iemould",
     * which equals InfoExtract.BILL_PLAN rather than InfoExtract.KEY_MOULD.
     */
    interface InfoExtractHistory {
        //详情
        String OPKEY_DETAIL = "getdetail";
        //历史任务删除 需要删除子分录的判断
        String OPKEY_DELETE = "delhistory";

        String KEY_HISTORY_ID = "id";
        //模板
        String KEY_MOULD = "iemould";
    }

    /**
     * Field names of the cvp_ie_relateconfig entity, whose identifier is
     * TABLE_RELATECONFIG_FORMID.
     */
    interface ExtractRelateConfig {

        /**
         * The only multi-select base data key in this group.
         */
        String MUL_BASE_DATA = "fbasedataid";
        //关联驱动抽取配置单号
        String IE_RELATE_BILLNO = "billno";
        // 关联驱动抽取的id
        String IE_RELATE_FID = "id";
        // 抽取方案
        String IE_MULIEPLAN = "mulieplan";
        // 业务对象
        String IE_BUSINESSOBJ = "businessobj";
        // 业务对象上的字段
        String BUSINESS_FIELDS = "businessFields";
        // 抽取方案字段
        String CURRENT_MOULD_KEY = "currentmould";
        //关联驱动抽取详情
        String IE_RELATE_CONFIG_STR = "relateconfig";
        //关联驱动抽取方案模板数
        String IE_RELATE_TEMPLATE_NUM = "relateplannum";
        //修改人
        String IE_MODIFIER = "modifier";
        //修改时间
        String IE_MODIFYTIME = "modifytime";

        /**
         * Same value as InfoExtract.RELATE_CONFIG_KEY.
         */
        String TABLE_RELATECONFIG_FORMID = "cvp_ie_relateconfig";
    	/**
    	 * The two extract keys use camelCase, unlike the lowercase field names above.
    	 */
    	String IE_RELATE_EXTRACT_KEY = "extractName";
    	String IE_RELATE_EXTRACT_NUMBER = "extractNumber";
    }

    /**
     * IE_MOULD has the same value as InfoExtract.IE_MOULD_PLAN.
     */
    interface InfoExtractTemplate{
        //抽取模版
        String EXTRACT_TEMPLATE_KEY = "extractTemplateInfo";
        // 模版名称
        String OCR_FTEMPNAME = "name";
        //抽象模板动态对象标识
        String IE_MOULD = "cvp_ie_mouldplan";
    }

    /**
     * The keys are grouped by use: page operations, history operations, entity identifiers, bill
     * fields, tenant API keys, vrsp parameters and endpoints, result fields, image fields and
     * upload limits.
     */
    interface InfoExtract {
        // 测试
        String OPERATE_TEST = "testinfoextract";
        // 信息抽取表标识
        String KEY_ENTITY_IE_INFO = "cvp_ie_info";
        // 信息抽取表主键
        String KEY_IE_INFO_PK = "ie_plan_id";

        // 业务配置
        String KEY_IE_BUS_CONFIG = "businessconfig";
        // 业务对象
        String KEY_IE_BUSINESS_OBJECT = "businessobject";
        // 页面上操作提示标识
        String OPERATE_TYPE = "ie_operate_type";
        // 已选择上传要上传的文件
        String KEY_AFTER_SELECT_FILE = "validExtractFile";
        // 显示F7按钮
        String KEY_SHOW_F7 = "showF7";
        // 开始抽取
        String KEY_START_EXTRACT = "startExtract";
        // 页面轮询标识
        String KEY_POLLING = "polling";
        // 调取抽取识别标识
        String KEY_RECOGNIZE = "recognize";
        // 保存抽取信息到数据库
        String KEY_SAVE_EXTRACT_INFO = "saveExtractInfo";
        // 页面弹窗后触发导入抽取信息到单据
        String KEY_IMPORT_EXTRACT_INFO = "importExtractInfo";
        // 获取附件列表
        String KEY_GET_ATTACHMENT_LIST = "getAttachmentList";

        // 获取历史任务列表
        String KEY_GET_HISTORY_LIST = "ie_history_task";
        // 获取抽取历史一条具体信息
        String KEY_GET_HISTORY_ONE_DETAIL = "ie_show_task";
        //删除历史一条查看任务
        String KEY_DEL_HISTORY_ONE = "ie_delhistory_task";
        // 信息抽取终止按钮
        String KEY_BREAK_OFF = "ieBreakOff";


        // 操作按钮
        // 测试按钮
        String BTN_TEST = "ie_test_task";

        // 显示view按钮
        String BTN_SHOW_VIEW = "ie_show_task";

        /**
         * RELATE_CONFIG_KEY and IE_MOULD_PLAN repeat values declared in ExtractRelateConfig and
         * InfoExtractTemplate.
         */
        String RELATE_CONFIG_KEY = "cvp_ie_relateconfig";

        String IE_MOULD_PLAN = "cvp_ie_mouldplan";

        String ENTITY_KEY_HISTORY_TASK = "cvp_ie_history";
        /**
         * EXTRACT_IMAGES carries a cvp_tda prefix rather than cvp_ie.
         */
        String EXTRACT_IMAGES = "cvp_tda_task_image";

        // 页面Ext缓存的状态值
        String IE_CUSTOM_STATUS_INIT = "init";

        //BillName
        String BILL_ID = "billid";
        /**
         * PAGE_ID and the two BOSEXT_ keys use camelCase, unlike the lowercase bill field names
         * around them.
         */
        String PAGE_ID = "pageId";
        String BILL_NO = "billno";
        String BUS_BILL_NO = "busbillno";
        String BILL_NAME = "busbillname";
        String BOSEXT_BILL_NAME = "billName";
        String BOSEXT_BILL_NUMBER = "billNumber";
        String BILL_CREATER_ID = "creator";
        String BILL_VALID = "billvalid";
        String BILL_CREATE_DATE = "billcreatedate";
        /**
         * BILL_DOC, BILL_DOC_PATH, BILL_STATUS, BILL_TASK_ID and BILL_PAGES have the same values
         * as the FIELD_ constants in the result section below.
         */
        String BILL_DOC = "billdoc";
        String BILL_DOC_PATH = "billdocpath";
        String BILL_STATUS = "extractstatus";
        String BILL_TASK_ID = "taskid";
        /**
         * BILL_PLAN is "iemould", while InfoExtract.KEY_MOULD further down is "mulieplan"; the two
         * are separate fields.
         */
        String BILL_PLAN = "iemould";
        /**
         * BILL_PLAN_BUSINESS_OBJ and BUSINESS_OBJECT are both "businessobj".
         */
        String BILL_PLAN_BUSINESS_OBJ = "businessobj";
        //抽取页码
        String BILL_PAGES = "extractpages";
        String KEY_IEMOULD_NAME="name";
        /**
         * 抽取识别当前模板
         */
        String KEY_CUSTOMTDA = "customtda";


        /*****************************************************************
         *              调用租户api入参key
         *****************************************************************/
        //获取源单据分录信息调用api 使用
        String BUSINESS_OBJECT = "businessobj";
        //源单中保存的抽取模板标识
        String KEY_MOULD = "mulieplan";

        /*****************************************************************
         *              调用vrsp 抽取 api入参key
         *****************************************************************/
        String GET_FILEPAGE_PARAM_NAME = "file";
        /**
         * GET_FILEPAGE_PARAM_NAME ("file") and FILEPAGE_PARAM_NAME ("tieFile") are different
         * parameter names.
         */
        String FILEPAGE_PARAM_NAME = "tieFile";
        String BUSINESS_CONFIG = "businessConfig";
        String SOURCE_TYPE = "sourceType";

        /**
         * The tenant keys are camelCase request parameter names.
         */
        String TENANT_CODE = "tenantCode";
        String TENANT_NAME = "tenantName";
        //指定抽取页码
        String PAGE_LISTSTR = "targetPageNums";
        //信息抽取缓存数据
        String KEY_IE_BILL_NUMBER = "ie_bill_number";
        /**
         * Together with KEY_IE_BILL_NUMBER, these three names form the cache key group.
         */
        String KEY_IE_BILL_NAME = "ie_bill_name";
        String KEY_IE_BILL_MOULD = "ie_mould_id";

        /**
         * Validity is stored as the strings "1" and "0", so a comparison against the integers 1 or
         * 0 would not match.
         */
        String BILL_VALID_Y = "1";
        String BILL_VALID_N = "0";

        //任务状态：运行中
        String TASK_TYPE_RUNNING = "running";
        //任务状态：完全成功
        String TASK_TYPE_SUCCESS = "success";
        //任务状态：部分错误
        String TASK_TYPE_ERROR = "error";

        // 创建信息抽取任务
        String PARAM_TASKID = "taskId";
        //查询信息抽取结果
        String QUERY_EXTRACT_RESULT_PARMA_TASKID = "taskIds";

        //图片文件导出
        String BATCH_DOWNLOAD_FILES_PARAM_FILEIDS = "fileIdList";
        /*****************************************************************
         *              调用vrsp 抽取 API地址
         *****************************************************************/
        //查询抽取页数
        String API_QUERY_FILE_PAGE_NUM = "/vrsp/license/queryFilePageCount";
        //创建信息抽取任务
        String API_CREATE_EXTRACT_TASK = "/vrsp/tie/createTask";
        //查询信息抽取结果
        String API_QUERY_EXTRACT_TASK = "/vrsp/tie/queryTieDataByTaskIds";

        //图片文件导出
        String API_BATCH_DOWNLOAD_IMAGES = "/vrsp/file/batchDownload";

        /*************************************************************************
         *              信息抽取结果信息->页面显示字段
         *************************************************************************/
        //抽取结果数据
        String FIELD_EXTRACT_RESULT = "billieresult";
        //源文件名称
        String FIELD_FILE_NAME = "billdoc";
        //源文件路径
        String FIELD_FILE_PATH = "billdocpath";
        //任务状态
        String FIELD_EXTRACT_STATUS = "extractstatus";
        //任务🆔
        String FIELD_TASK_ID = "taskid";
        //任务完成时间
        String FIELD_TASK_END_DATE = "billenddate";
        //是否修改了抽取结果
        String FIELD_IS_UPDATE = "isupdate";
        //更新后的抽取结果
        String FIELD_UPDATE_DATA = "updatedata";
        //抽取页码（由抽取结果返回解析出来）
        String FIELD_EXTRACT_PAGES = "extractpages";


        /*************************************************************************
         *              信息抽取结果信息->FileParam
         *************************************************************************/
        //抽取图片ID
        String IMAGE_ID = "imageid";
        //抽取图片路径
        String IMAGE_PATH = "imagepath";
        //抽取图片宽度
        String IMAGE_WIDTH = "imagewidth";
        //抽取图片高度
        String IMAGE_HEIGHT = "imageheight";
        //抽取图片页码
        String PAGE_NUM = "pagenum";

        /*************************************************************************
         *             历史信息
         *************************************************************************/
        String HISTORY_FID = "id";

        /*************************************************************************
         *             TIE抽取组件
         *************************************************************************/
        public static final String[] TIE_FILTER_TYPES =
                new String[]{"pdf", "png", "jpg", "jpeg", "bmp", "tiff","doc","docx","PDF", "PNG", "JPG", "JPEG", "BMP", "TIFF","DOC","DOCX"};
        /**
         * TIE_FILTER_TYPES lists each of eight extensions in lowercase and uppercase, 16 entries
         * in all; this comma-separated string holds only lowercase names and has no tiff.
         */
        public static final String TIE_FILE_TYPE_HEAD_VALID = "jpg,jpeg,png,bmp,pdf,doc,docx";

        /**
         * The L suffix makes the product a long; the limit is 10 * 1024 * 1024 = 10485760 bytes.
         */
        public static final long TIE_MAX_FILESIZE = 10*1024*1024L;

        /**
         * Upper bound on the number of files for the TIE extraction component.
         */
        public static final int TIE_MAX_FILENUM = 500;
    }
}
