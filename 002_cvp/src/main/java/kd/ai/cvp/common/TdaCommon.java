/*
 * Groups the string constants of document difference comparison by concern. These are entity and
 * field keys for task images, comparison tasks and plans, and, in Tda, service paths, request
 * keys, page callback keys, task states, button keys and upload limits. Every field is implicitly
 * public static final and is read by qualified name, such as TdaCommon.Tda.API_CREATE_TASK.
 * Several values repeat across groups, such as "entryid", "taskid" and "toolbarap", while
 * TDA_TASK_ID is "taskId", so the qualifying interface decides which constant is meant. The size
 * limit is 200 × 1024 × 1024 = 209,715,200 bytes, computed as an int and widened to long.
 */
package kd.ai.cvp.common;

/**
 * 文档差异比较常量类
 *
 */
public interface TdaCommon {

    /**
     * 文件比对 - 任务图片实体
     */
    interface TdaTaskImage {

        // 实体key
        String BILL_KEY = "cvp_tda_task_image";
        // 分录id
        String ENTRY_ID = "entryid";
        // 比较任务id
        String TASK_ID = "taskid";
        // 图片路径
        String IMAGE_PATH = "imagepath";
        // 图片id
        String IMAGE_ID = "imageid";
        // 图片宽度
        String IMAGE_WIDTH = "imagewidth";
        // 图片高度
        String IMAGE_HEIGHT = "imageheight";
        // 页码
        String PAGE_NUM = "pagenum";
        // 创建时间
        String CREATE_DATE = "createdate";
        // 源文件类型
        String SOURCE_FILE_TYPE = "sourcefiletype";
    }

    /**
     * 文件比对 - 任务实体
     */
    interface TdaPlanTask {

        // 单据key
        String BILL_KEY_ENTITY = "cvp_tda_comparison_task";

        // 按钮标识
        String BTN_SHOW_VIEW = "tda_show_task";

        // 父id
        String BILL_SELF_ID = "id";
        // 子id
        String BILL_ENTRY_ID = "entryid";

        // 单据id
        String BILL_ID = "billid";
        // 单据编号
        String BILL_NO = "billno";

        // 单据名称
        String BILL_NAME = "billname";
        // 原始单据
        String BILL_ORIGINAL_DOC = "billoriginaldoc";

        // 比较单据
        String BILL_COMPARE_DOC = "billcomparedoc";

        // 创建时间
        String BILL_CREATE_DATE = "billcreatedate";

        // 完成时间
        String BILL_END_DATE = "billenddate";

        // 比较结果状态
        String BILL_STATUS = "billstatus";

        // 差异数
        String BILL_DIF_NUMBER = "billdifnumber";

        // 创建人
        String BILL_CREATER_ID = "billcreaterid";

        // 原始单据文件路径
        String BILL_ORIGINAL_DOC_PATH = "billoriginaldocpath";

        // 原始单据文件Images路径
        String BILL_ORIGINAL_IMAGES_PATH = "billoriginalimagespath";

        // 比较单据文件路径
        String BILL_COMPARE_DOC_PATH = "billcomparedocpath";

        // 比较单据文件Images路径
        String BILL_COMPARE_IMAGES_PATH = "billcompareimagespath";

        // 比较结果
        String BILL_TDA_RESULT = "billtdaresult";

        // 比较任务id
        String BILL_TASK_ID = "taskid";

        // 比较方案所属类型
        String BILL_PLAN_BUSINESS_OBJ = "businessobj";

        // 所用模板
        String BILL_PLAN_NAME = "planname";

        // 比较用的单据是否有效，1（是）0（否）
        String BILL_VALID = "billvalid";
        /**
         * The validity flag is kept as the strings "1" and "0" rather than a boolean, so compare
         * it with equals against these two constants.
         */
        String BILL_VALID_Y = "1";
        String BILL_VALID_N = "0";

    }

    /**
     * Keys of the comparison plan entity cvp_tda_plan and of the buttons and toolbar on its form.
     */
    interface TdaPlan {
        /**
         * This BTN_TEST is "btntest", whereas Tda.BTN_TEST is "tda_test_task"; the qualifier
         * decides which value is used.
         */
        String BTN_TEST = "btntest";
        String OPERATE_TEST = "tdatest";
        String BTN_DEL_LIST = "btndel";
        String BTN_CANCEL = "cancelbtn";
        String BTN_SAVEBTN = "savebtn";
        /**
         * Same string as Tda.BTN, so both constants yield one key.
         */
        String PLAN_TOOLBARAP = "toolbarap";
        String ENTITY_KEY = "cvp_tda_plan";
        String NUMBER = "number";
        String NAME = "name";
        // 方案对应对象及对应字段
        String BUSINESS_OBJECT = "businessobject";
        String DESCRIPTION = "description";
        String FIELD = "field";

        String ISSYS = "issys";
        String CREATE_DATE = "createdate";
        String CREATOR_ID = "creatorid";
        String MODIFIER_ID = "modifierid";
        String MODIFY_DATE = "modifydate";
    }

    /**
     * TDA 常量定义
     */
    interface Tda {
        /**
         * The only source value defined in Tda. The API paths below carry no host, and every one
         * of them begins with "/vrsp/".
         */
        String APP_SURCE_TYPE = "nextCloud";
        // 创建 TDA 任务接口
        String API_CREATE_TASK = "/vrsp/doc/createTask";
        // 请求体 2 个文件的 key
        String ORIGINAL_FILE = "originalFile";
        String COMPARE_FILE = "compareFile";
        // 请求体 2 个需要的 配置参数
        String BUSINESS_CONFIG = "businessConfig";
        String SOURCE_TYPE = "sourceType";
        // 开始、结束时间
        String BEGIN_TIME = "beginTime";
        /**
         * BEGIN_TIME, END_TIME and CREATE_TIME_NEW_API are camel-case keys, distinct from
         * lower-case entity fields such as TdaPlanTask.BILL_CREATE_DATE.
         */
        String END_TIME = "endTime";
        // 新接口的创建时间字段
        String CREATE_TIME_NEW_API = "resultTime";

        // 批量查询 TDA 任务接口
        String API_BATCH_QUERY_TASK = "/vrsp/doc/queryBatchTaskInfos";
        // 通过任务 id 查询比对结果数据接口
        String API_QUERY_TASK = "/vrsp/doc/queryCompareDataByTaskId";
        // 通过任务 id 删除任务结果接口
        String API_DELELE_TASKID = "/vrsp/doc/deleteByTaskId";

        // 执行接口调用次数
        String API_CALL_NUM = "/vrsp/license/callApi";
        // 查询接口当前已调用次数
        String API_QUERY_CALL_NUM = "/vrsp/license/queryCallNumByType";
        /**
         * Parameter name that goes with API_QUERY_CALL_NUM just above.
         */
        String API_QUERY_CALL_NUM_PARAM = "productId";

        // 文件页数查询接口
        String API_QUERY_FILE_PAGE_NUM = "/vrsp/license/queryPageCountByWord";

        // 下载云存储单张图片
        String API_DOWNLOAD_ONE_FILE = "/vrsp/file/download";
        // 下载云存储单张图片-入参
        String API_DOWNLOAD_ONE_FILE_KEY = "fileId";

        // 比对任务 - 实体 key
        String ENTITY_KEY_HISTORY_TASK = "cvp_tda_task_history";

        // 文件比对 - 比较任务实体
        String KEY_ENTITY_TDA_INFO = "cvp_tda_info";
        // 单据比较方案父级 key
        String KEY_TDA_INFO_PK = "tda_plan_id";
        // 单据比较任务父id
        String KEY_TDA_BILL_PK = "tda_bill_id";

        // 方案所属对象
        String KEY_TDA_BUSINESS_OBJECT = "businessobject";
        // 前端跳转回调参数 - PageId
        String KEY_PAGE_ID = "pageId";
        // 单据编号
        String KEY_TDA_BILL_NUMBER = "tda_bill_number";
        // 单据名称
        String KEY_TDA_BILL_NAME = "tda_bill_name";
        // 单据上传原始文件父页面回调的 key
        String KEY_AFTER_SELECT_BASE_FILE = "validBaseFile";
        // 单据上传比较文件父页面回调的 key
        String KEY_AFTER_SELECT_COMPARE_FILE = "validCompareFile";
        // 开始比对逻辑
        String KEY_START_COMPARISON = "startComparison";
        // 查询比对结果逻辑
        String KEY_POLLING  = "polling";
        // 关闭比较任务页面
        String KEY_CLOSE_TDA = "closeTda";
        // 获取附件 - 文件 list
        String KEY_GET_ATTACHMENT_LIST = "getAttachmentList";
        // 获取历史比对任务列表逻辑
        String KEY_GET_HISTORY_LIST = "getHistoricalDataList";
        // 中断进行中的任务
        String KEY_BREAK_OFF = "tdaBreakOff";
        // 查看历史比对详情
        String KEY_GET_HISTORY_ONE_DETAIL = "getHistoricalDetailById";
        /**
         * Delete counterpart of KEY_GET_HISTORY_ONE_DETAIL; the two strings differ only in their
         * leading verb.
         */
        String KEY_DEL_HISTORY_ONE = "deleteHistoricalDetailById";

        // 任务状态的参数值
        String TASK_TYPE_RUNNING = "running";
        /**
         * Task states are the three lower-case strings running, success and error, and they are
         * case-sensitive when compared with equals.
         */
        String TASK_TYPE_SUCCESS = "success";
        String TASK_TYPE_ERROR = "error";

        // 任务主界面按钮定义
        String BTN = "toolbarap";
        /**
         * Different value from TdaPlan.BTN_TEST despite the shared name.
         */
        String BTN_TEST = "tda_test_task";
        String BTN_CREATE_TASK = "tda_create_task";
        String BTN_TASK_HISTORY_VIEW = "taskhistoryview";
        String BTN_TDA_PLLAN_TASK_HISTORY_VIEW = "tdaplantaskhistoryview";
        String BTN_TASK_HISTORY_DEL = "deltaskhistory";
        // 配置页面 Map 数据的 Key
        String KEY_CUSTOMTDA = "customtda";
        // 全局任务的操作状态 来源 TDA 或 差异历史对比
        String OPERATE_TYPE = "tda_operate_type";
        /**
         * The history value is the tda value with "history" appended, so test these with equals,
         * because a prefix test on "tda" would match both.
         */
        String OPERATE_TYPE_TDA = "tda";
        String OPERATE_TYPE_HISTORYS = "tdahistory";
        // 方案编号前缀
        String TDA_PLAN_NUMBER_PER = "DOCDIFF-";
        // 任务 ID
        String TDA_TASK_ID = "taskId";
        // 是否在结果中包含源文件的base64字符串
        String TDA_TASK_INCLUDE_FILE = "resultIncludeFileContent";
        /**
         * Pair of custom status values, init and non_init; any other string matches neither.
         */
        String TDA_CUSTOM_STATUS_INIT = "init";
        String TDA_CUSTOM_STATUS_NON_INIT = "non_init";
        // 业务约束 - 比对文件过滤条件
        String[] TDA_FILTER_TYPES = new String[]{"pdf", "png", "jpg", "jpeg", "bmp", "tiff",
                "PDF", "PNG", "JPG", "JPEG", "BMP", "TIFF","doc","DOC","docx", "DOCX","ofd", "OFD"
        };
        // 业务约束 - 后缀与头文件匹配约束  (约定的文件类型头)
        String TDA_FILE_TYPE_HEAD_VALID = "jpg,jpeg,png,bmp,pdf,doc,docx,ofd";
        // 文件大小限制 200M
        long TDA_MAX_FILESIZE = 200 * 1024 * 1024;
        // 文件数量上限 500
        int TDA_MAX_FILENUM = 500;
    }
}
