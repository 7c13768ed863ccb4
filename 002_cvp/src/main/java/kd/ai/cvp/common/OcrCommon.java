/*
 * Holds the constants for OCR calls in static nested classes. The classes cover configuration keys
 * for the service host and port, integer result codes, request parameter names for the OCR
 * algorithms, and field names of the API invocation log entity. The outer class and each of its
 * four nested classes have private constructors, so none can be instantiated and the members are
 * reached only as static constants.
 */
package kd.ai.cvp.common;

public class OcrCommon {

    /**
     * The private constructor blocks instantiation of the holder class.
     */
    private OcrCommon(){}

    /**
     * 微服务参数
     */
    public static class MCParams {
        /**
         * The two host keys are distinct configuration names, one under the algo. prefix and one
         * under cvp.; the port key stays under algo.
         */
        public static final String KEY_OCR_SERVICE_IP_OLD = "algo.ocr.service.ip";
        public static final String KEY_OCR_SERVICE_IP = "cvp.ocr.service.host";
        public static final String KEY_OCR_SERVICE_PORT = "algo.ocr.service.port";
        private MCParams(){}
    }

    /**
     * 返回结果码
     */
    public static class ResCode {
        /**
         * OK is 0 and the error codes run from 40000 to 40006 with no gaps, so each failure code
         * differs from success.
         */
        public static final int OK = 0;
        public static final int ERROR = 40000;
        /*无权限*/
        public static final int NO_AUTHORITY = 40001;
        /*参数错误*/
        public static final int PARAM_ERROR = 40002;
        /*OCR原方案单据问题*/
        public static final int PARAM_OCR_ISSUE_ERROR = 40003;
        /*满足提示阈值X%，开始提示。超限后无法继续算法调用*/
        public static final int NO_COUNT_AUTHORITY = 40004;
        /*没有配置分类模板*/
        public static final int NO_CLASSIFIER_TEMPLATE = 40005;
        /*模板推送失败*/
        public static final int CLASSIFIER_PUSH_ERROR = 40006;

        /*OCR调用识别状态*/
        public static final int TDA_TASK_DEL_ERROR = -1;
        /**
         * The task status codes are negative (-1 and -2), so they cannot collide with OK or with
         * the 4000x range.
         */
        public static final int TDA_TASK_ERROR = -2;
        private ResCode(){}
    }

    /**
     * OCR算法接口参数
     */
    public static class AlgoParam {
        /**
         * 第三方唯一标识
         */
        public static final String OCRID = "ocrId";
        /**
         * 文件Url
         */
        public static final String URL = "imageUrl";
        /**
         * 文件对象
         */
        public static final String FILE = "imageFile";
        /**
         * 文件Base64
         */
        public static final String BASE64 = "imageData";
        /**
         * BASE64 and OCR_BC_BASE64 are both "imageData", while OCR_BASE64 is the separate
         * "imageBase64" key.
         */
        public static final String OCR_BASE64 = "imageBase64";
        /**
         * 文件地址
         */
        public static final String OCR_GENERAL = "ocrGeneral";
        /**
         * 银行卡
         */
        public static final String OCR_BC_BASE64 = "imageData";
        public static final String PARAM_BANK = "bank";
        /**
         * PARAM_FRONT and PARAM_BACK are uppercase values grouped with the cardSide key.
         */
        public static final String OCR_CARD_SIDE = "cardSide";
        public static final String PARAM_FRONT = "FRONT";
        public static final String PARAM_BACK = "BACK";
        /**
         * 增值税文件接口
         */
        public static final String INVOICE_FIV = "file";
        /**
         * 电子回单，五联单
         */
        public static final String BANK_TICKET = "bankTicket";
        /**
         * 自定义第三方标识
         */
        public static final int REQUEST_TYPE_CUSTOM = 1;
        /**
         * 预设第三方标识
         */
        public static final int REQUEST_TYPE_PRESET = 2;
        /**
         * REQUEST_TYPE_CUSTOM and REQUEST_TYPE_PRESET are distinct ints, 1 and 2.
         */
        private AlgoParam(){}
    }

    /*api调用记录*/
    public static class ApiInvokeInfo{
        /*实体标识*/
        public static final String KEY_CVP_API = "cvp_api_invoke_info";
        /**呼叫唯一标识*/
        public static final String TRACE_ID = "traceid";
        /**呼叫时间*/
        public static final String CREATE_DATE = "createdate";
        /**呼叫源单ID*/
        public static final String CALL_OBJECT_ID = "callobjectid";
        /**呼叫源单标识*/
        public static final String CALL_OBJECT_NAME = "callobjectname";
        /**呼叫模板ID*/
        public static final String TEMPLATE_ID = "templateid";
        /**呼叫模板名称*/
        public static final String TEMPLATE_NAME = "templatename";
        /**调用返回状态*/
        public static final String ERROR_CODE = "errorcode";
        /**呼叫时延（毫秒）*/
        public static final String CALL_TIME = "calltime";
        /**呼叫人*/
        public static final String USER_ID = "userid";
        /**呼叫人*/
        public static final String USER_NAME = "username";

        /**
         * The fields above are column names of the KEY_CVP_API entity; USER_ID and USER_NAME both
         * carry the same description but map to different columns.
         */
        private ApiInvokeInfo(){}
    }
}
