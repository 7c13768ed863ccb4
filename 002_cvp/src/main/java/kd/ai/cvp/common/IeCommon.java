package kd.ai.cvp.common;

public interface IeCommon {
    interface InfoExtractHistory {
        //è¯¦æƒ…
        String OPKEY_DETAIL = "getdetail";
        //å†å²ä»»åŠ¡åˆ é™¤ éœ€è¦åˆ é™¤å­åˆ†å½•çš„åˆ¤æ–­
        String OPKEY_DELETE = "delhistory";

        String KEY_HISTORY_ID = "id";
        //æ¨¡æ¿
        String KEY_MOULD = "iemould";
    }

    interface ExtractRelateConfig {

        String MUL_BASE_DATA = "fbasedataid";
        //å…³è”é©±åŠ¨æŠ½å–é…ç½®å•å·
        String IE_RELATE_BILLNO = "billno";
        // å…³è”é©±åŠ¨æŠ½å–çš„id
        String IE_RELATE_FID = "id";
        // æŠ½å–æ–¹æ¡ˆ
        String IE_MULIEPLAN = "mulieplan";
        // ä¸šåŠ¡å¯¹è±¡
        String IE_BUSINESSOBJ = "businessobj";
        // ä¸šåŠ¡å¯¹è±¡ä¸Šçš„å­—æ®µ
        String BUSINESS_FIELDS = "businessFields";
        // æŠ½å–æ–¹æ¡ˆå­—æ®µ
        String CURRENT_MOULD_KEY = "currentmould";
        //å…³è”é©±åŠ¨æŠ½å–è¯¦æƒ…
        String IE_RELATE_CONFIG_STR = "relateconfig";
        //å…³è”é©±åŠ¨æŠ½å–æ–¹æ¡ˆæ¨¡æ¿æ•°
        String IE_RELATE_TEMPLATE_NUM = "relateplannum";
        //ä¿®æ”¹äºº
        String IE_MODIFIER = "modifier";
        //ä¿®æ”¹æ—¶é—´
        String IE_MODIFYTIME = "modifytime";

        String TABLE_RELATECONFIG_FORMID = "cvp_ie_relateconfig";
    	String IE_RELATE_EXTRACT_KEY = "extractName";
    	String IE_RELATE_EXTRACT_NUMBER = "extractNumber";
    }

    interface InfoExtractTemplate{
        //æŠ½å–æ¨¡ç‰ˆ
        String EXTRACT_TEMPLATE_KEY = "extractTemplateInfo";
        // æ¨¡ç‰ˆåç§°
        String OCR_FTEMPNAME = "name";
        //æŠ½è±¡æ¨¡æ¿åŠ¨æ€å¯¹è±¡æ ‡è¯†
        String IE_MOULD = "cvp_ie_mouldplan";
    }

    interface InfoExtract {
        // æµ‹è¯•
        String OPERATE_TEST = "testinfoextract";
        // ä¿¡æ¯æŠ½å–è¡¨æ ‡è¯†
        String KEY_ENTITY_IE_INFO = "cvp_ie_info";
        // ä¿¡æ¯æŠ½å–è¡¨ä¸»é”®
        String KEY_IE_INFO_PK = "ie_plan_id";

        // ä¸šåŠ¡é…ç½®
        String KEY_IE_BUS_CONFIG = "businessconfig";
        // ä¸šåŠ¡å¯¹è±¡
        String KEY_IE_BUSINESS_OBJECT = "businessobject";
        // é¡µé¢ä¸Šæ“ä½œæç¤ºæ ‡è¯†
        String OPERATE_TYPE = "ie_operate_type";
        // å·²é€‰æ‹©ä¸Šä¼ è¦ä¸Šä¼ çš„æ–‡ä»¶
        String KEY_AFTER_SELECT_FILE = "validExtractFile";
        // æ˜¾ç¤ºF7æŒ‰é’®
        String KEY_SHOW_F7 = "showF7";
        // å¼€å§‹æŠ½å–
        String KEY_START_EXTRACT = "startExtract";
        // é¡µé¢è½®è¯¢æ ‡è¯†
        String KEY_POLLING = "polling";
        // è°ƒå–æŠ½å–è¯†åˆ«æ ‡è¯†
        String KEY_RECOGNIZE = "recognize";
        // ä¿å­˜æŠ½å–ä¿¡æ¯åˆ°æ•°æ®åº“
        String KEY_SAVE_EXTRACT_INFO = "saveExtractInfo";
        // é¡µé¢å¼¹çª—åè§¦å‘å¯¼å…¥æŠ½å–ä¿¡æ¯åˆ°å•æ®
        String KEY_IMPORT_EXTRACT_INFO = "importExtractInfo";
        // è·å–é™„ä»¶åˆ—è¡¨
        String KEY_GET_ATTACHMENT_LIST = "getAttachmentList";

        // è·å–å†å²ä»»åŠ¡åˆ—è¡¨
        String KEY_GET_HISTORY_LIST = "ie_history_task";
        // è·å–æŠ½å–å†å²ä¸€æ¡å…·ä½“ä¿¡æ¯
        String KEY_GET_HISTORY_ONE_DETAIL = "ie_show_task";
        //åˆ é™¤å†å²ä¸€æ¡æŸ¥çœ‹ä»»åŠ¡
        String KEY_DEL_HISTORY_ONE = "ie_delhistory_task";
        // ä¿¡æ¯æŠ½å–ç»ˆæ­¢æŒ‰é’®
        String KEY_BREAK_OFF = "ieBreakOff";


        // æ“ä½œæŒ‰é’®
        // æµ‹è¯•æŒ‰é’®
        String BTN_TEST = "ie_test_task";

        // æ˜¾ç¤ºviewæŒ‰é’®
        String BTN_SHOW_VIEW = "ie_show_task";

        String RELATE_CONFIG_KEY = "cvp_ie_relateconfig";

        String IE_MOULD_PLAN = "cvp_ie_mouldplan";

        String ENTITY_KEY_HISTORY_TASK = "cvp_ie_history";
        String EXTRACT_IMAGES = "cvp_tda_task_image";

        // é¡µé¢Extç¼“å­˜çš„çŠ¶æ€å€¼
        String IE_CUSTOM_STATUS_INIT = "init";

        //BillName
        String BILL_ID = "billid";
        String PAGE_ID = "pageId";
        String BILL_NO = "billno";
        String BUS_BILL_NO = "busbillno";
        String BILL_NAME = "busbillname";
        String BOSEXT_BILL_NAME = "billName";
        String BOSEXT_BILL_NUMBER = "billNumber";
        String BILL_CREATER_ID = "creator";
        String BILL_VALID = "billvalid";
        String BILL_CREATE_DATE = "billcreatedate";
        String BILL_DOC = "billdoc";
        String BILL_DOC_PATH = "billdocpath";
        String BILL_STATUS = "extractstatus";
        String BILL_TASK_ID = "taskid";
        String BILL_PLAN = "iemould";
        String BILL_PLAN_BUSINESS_OBJ = "businessobj";
        //æŠ½å–é¡µç 
        String BILL_PAGES = "extractpages";
        String KEY_IEMOULD_NAME="name";
        /**
         * æŠ½å–è¯†åˆ«å½“å‰æ¨¡æ¿
         */
        String KEY_CUSTOMTDA = "customtda";


        /*****************************************************************
         *              è°ƒç”¨ç§Ÿæˆ·apiå…¥å‚key
         *****************************************************************/
        //è·å–æºå•æ®åˆ†å½•ä¿¡æ¯è°ƒç”¨api ä½¿ç”¨
        String BUSINESS_OBJECT = "businessobj";
        //æºå•ä¸­ä¿å­˜çš„æŠ½å–æ¨¡æ¿æ ‡è¯†
        String KEY_MOULD = "mulieplan";

        /*****************************************************************
         *              è°ƒç”¨vrsp æŠ½å– apiå…¥å‚key
         *****************************************************************/
        String GET_FILEPAGE_PARAM_NAME = "file";
        String FILEPAGE_PARAM_NAME = "tieFile";
        String BUSINESS_CONFIG = "businessConfig";
        String SOURCE_TYPE = "sourceType";

        String TENANT_CODE = "tenantCode";
        String TENANT_NAME = "tenantName";
        //æŒ‡å®šæŠ½å–é¡µç 
        String PAGE_LISTSTR = "targetPageNums";
        //ä¿¡æ¯æŠ½å–ç¼“å­˜æ•°æ®
        String KEY_IE_BILL_NUMBER = "ie_bill_number";
        String KEY_IE_BILL_NAME = "ie_bill_name";
        String KEY_IE_BILL_MOULD = "ie_mould_id";

        String BILL_VALID_Y = "1";
        String BILL_VALID_N = "0";

        //ä»»åŠ¡çŠ¶æ€ï¼šè¿è¡Œä¸­
        String TASK_TYPE_RUNNING = "running";
        //ä»»åŠ¡çŠ¶æ€ï¼šå®Œå…¨æˆåŠŸ
        String TASK_TYPE_SUCCESS = "success";
        //ä»»åŠ¡çŠ¶æ€ï¼šéƒ¨åˆ†é”™è¯¯
        String TASK_TYPE_ERROR = "error";

        // åˆ›å»ºä¿¡æ¯æŠ½å–ä»»åŠ¡
        String PARAM_TASKID = "taskId";
        //æŸ¥è¯¢ä¿¡æ¯æŠ½å–ç»“æœ
        String QUERY_EXTRACT_RESULT_PARMA_TASKID = "taskIds";

        //å›¾ç‰‡æ–‡ä»¶å¯¼å‡º
        String BATCH_DOWNLOAD_FILES_PARAM_FILEIDS = "fileIdList";
        /*****************************************************************
         *              è°ƒç”¨vrsp æŠ½å– APIåœ°å€
         *****************************************************************/
        //æŸ¥è¯¢æŠ½å–é¡µæ•°
        String API_QUERY_FILE_PAGE_NUM = "/vrsp/license/queryFilePageCount";
        //åˆ›å»ºä¿¡æ¯æŠ½å–ä»»åŠ¡
        String API_CREATE_EXTRACT_TASK = "/vrsp/tie/createTask";
        //æŸ¥è¯¢ä¿¡æ¯æŠ½å–ç»“æœ
        String API_QUERY_EXTRACT_TASK = "/vrsp/tie/queryTieDataByTaskIds";

        //å›¾ç‰‡æ–‡ä»¶å¯¼å‡º
        String API_BATCH_DOWNLOAD_IMAGES = "/vrsp/file/batchDownload";

        /*************************************************************************
         *              ä¿¡æ¯æŠ½å–ç»“æœä¿¡æ¯->é¡µé¢æ˜¾ç¤ºå­—æ®µ
         *************************************************************************/
        //æŠ½å–ç»“æœæ•°æ®
        String FIELD_EXTRACT_RESULT = "billieresult";
        //æºæ–‡ä»¶åç§°
        String FIELD_FILE_NAME = "billdoc";
        //æºæ–‡ä»¶è·¯å¾„
        String FIELD_FILE_PATH = "billdocpath";
        //ä»»åŠ¡çŠ¶æ€
        String FIELD_EXTRACT_STATUS = "extractstatus";
        //ä»»åŠ¡ğŸ†”
        String FIELD_TASK_ID = "taskid";
        //ä»»åŠ¡å®Œæˆæ—¶é—´
        String FIELD_TASK_END_DATE = "billenddate";
        //æ˜¯å¦ä¿®æ”¹äº†æŠ½å–ç»“æœ
        String FIELD_IS_UPDATE = "isupdate";
        //æ›´æ–°åçš„æŠ½å–ç»“æœ
        String FIELD_UPDATE_DATA = "updatedata";
        //æŠ½å–é¡µç ï¼ˆç”±æŠ½å–ç»“æœè¿”å›è§£æå‡ºæ¥ï¼‰
        String FIELD_EXTRACT_PAGES = "extractpages";


        /*************************************************************************
         *              ä¿¡æ¯æŠ½å–ç»“æœä¿¡æ¯->FileParam
         *************************************************************************/
        //æŠ½å–å›¾ç‰‡ID
        String IMAGE_ID = "imageid";
        //æŠ½å–å›¾ç‰‡è·¯å¾„
        String IMAGE_PATH = "imagepath";
        //æŠ½å–å›¾ç‰‡å®½åº¦
        String IMAGE_WIDTH = "imagewidth";
        //æŠ½å–å›¾ç‰‡é«˜åº¦
        String IMAGE_HEIGHT = "imageheight";
        //æŠ½å–å›¾ç‰‡é¡µç 
        String PAGE_NUM = "pagenum";

        /*************************************************************************
         *             å†å²ä¿¡æ¯
         *************************************************************************/
        String HISTORY_FID = "id";

        /*************************************************************************
         *             TIEæŠ½å–ç»„ä»¶
         *************************************************************************/
        public static final String[] TIE_FILTER_TYPES =
                new String[]{"pdf", "png", "jpg", "jpeg", "bmp", "tiff","doc","docx","PDF", "PNG", "JPG", "JPEG", "BMP", "TIFF","DOC","DOCX"};
        public static final String TIE_FILE_TYPE_HEAD_VALID = "jpg,jpeg,png,bmp,pdf,doc,docx";

        public static final long TIE_MAX_FILESIZE = 10*1024*1024L;

        public static final int TIE_MAX_FILENUM = 500;
    }
}
