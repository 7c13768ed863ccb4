package kd.ai.cvp.common;

public class OcrConstant {
	// appNumber
	public static final String OCR_CVP_APP_NUMBER = "cvp";
	// aidb
	public static final String KEY_DB = "aidb";
	/** 云识别产品 - 保存 */
	public static final String OCR_BTLBILL_SAVE = "btnsave";
	/** 云识别产品 - 取消 */
	public static final String OCR_BTLBILL_CANCEL = "btncancel";
	/** 云识别产品 - 上一步 */
	public static final String OCR_BTLBILL_PREV = "btnprev";
	/** 云识别产品 - 下一步 */
	public static final String OCR_BTLBILL_NEXT = "btnnext";
	/** 云识别产品 - 上传测试图片 */
	public static final String OCR_BTLBILL_TESTIMAGE = "testimage";
	/** 云识别产品 - 完成 */
	public static final String OCR_BTLBILL_COMPLETE = "btncomplete";
	/** 云识别产品 - 操作 - 新增 */
	public static final String OCR_NEW = "new";
	/** 云识别产品 - 新增 - 名称 */
	public static final String OCR_ENTITY_NEW = "tb_new";
	/** 云识别产品 - 删除 - 名称 */
	public static final String OCR_ENTITY_DEL = "tb_del";
	/** 云识别产品 - 修改 */
	public static final String OCR_MODIFY = "modify";
	/** 云识别产品 - 复制 */
	public static final String OCR_COPY = "copy";
	/** 云识别产品 - 操作 - 禁用 */
	public static final String OCR_DISABLE = "tbldisable";
	/** 云识别产品 - 操作 - 启用 */
	public static final String OCR_ENABLE = "btnenable";
	/** 云识别产品 - 列表 - 删除 - 按钮 */
	public static final String OCR_LIST_BTDELETE = "tbldel";
	/** 云识别产品 - 列表 - 删除 */
	public static final String OCR_LIST_DELETE = "delete";
	/** 云识别产品 - 列表 - 测试 成功率 */
	public static final String OCR_LIST_TEST = "tbltest";
	/** 云识别产品 - 上传模板图片 */
	public static final String OCR_BTN_IMAGE = "btnimage";
	/** 云识别产品 - 再次上传模板图片 */
	public static final String OCR_BTN_IMAGE_AGAIN = "btnimageagain";
	/** 云识别产品 - 再次上传测试模板图片 */
	public static final String OCR_BTN_IMAGE_TEST_AGAIN = "btnimagetestagain";
	/** 云识别产品 - 测试信息 */
	public static final String OCR_TEST_INFO = "testlabelap";
	/** 云识别产品 - 列表 - 引用列表 */
	public static final String OCR_LIST_CITATION = "templatecitation";
	/** 云识别产品 - 引用列表 - 实体 */
	public static final String OCR_TEMPLATE_CITATION = "cvp_template_citation";
	/** 云识别产品 - 按钮 - 导出 */
	public static final String OCR_TEMPLATE_EXPORT = "exportdata";
	/** 云识别产品 - 按钮 - 导入 */
	public static final String OCR_TEMPLATE_IMPORT = "importdata";
	/** 云识别产品 - 实体 */
	public static final String OCR_TEMPLATE = "cvp_template";
	/** 云识别产品 - 模板名称 */
	public static final String OCR_FTEMPNAME = "name";
	/** 云识别产品 - 模板编号 */
	public static final String OCR_FTEMPNUMBER = "number";
	/** 云识别产品 - 模板编号前缀 */
	public static final String OCR_TEMPLATE_NUMBER_PER = "OCRTEMPLATE-";
	/** 云识别产品 - 备注 */
	public static final String OCR_OCRREASON = "description";
	/** 云识别产品 - 模板图片 */
	public static final String OCR_FTEMPIMG = "templateimg";
	/** 云识别产品 - 绑定开关 */
	public static final String OCR_BINDINGDATA = "bindingdata";
	/** 云识别产品 - 绑定 */
	public static final String OCR_BINDINGDATA_Y = "1";
	/** 云识别产品 - 不绑定 */
	public static final String OCR_BINDINGDATA_N = "0";
	/** 云识别产品 - 绑定字段 */
	public static final String OCR_BINDINGID = "bindingid";
	/** 云识别产品 - 更新者 */
	public static final String OCR_FUPDNAME = "modifierid";
	/** 云识别产品 - 创建者 */
	public static final String OCR_FCREATENAME = "creatorid";
	/** 云识别产品 - 创建时间 */
	public static final String OCR_FCREATETM = "createdate";
	/** 云识别产品 - 修改时间 */
	public static final String OCR_FUPDTM = "modifydate";
	/** 云识别产品 - 当前状态 */
	public static final String OCR_FSTATUS = "status";
	/** 云识别产品 - 模板状态 */
	public static final String OCR_ISVALID = "isvalid";
	/** 云识别产品 - 模板无效 */
	public static final String OCR_ISVALID_ZERO = "0";
	/** 云识别产品 - 模板有效 */
	public static final String OCR_ISVALID_ONE = "1";
	/** 云识别产品 - 模板体验 */
	public static final String OCR_ISVALID_TWO = "2";
	/** 云识别产品 - 算法编号 */
	public static final String OCR_ALGOID = "algoid";
	/** 云识别产品 - 文本串 */
	public static final String OCR_TEMPTAGE_INFO = "temptageinfo";
	/** 云识别产品 - 模板字段编码/OCR字段编码对应关系 */
	public static final String OCR_FOCRTEMPMAP = "templatemap";
	/** 云识别产品 - 状态 -  - A：未训练 | 测试便签是否存在[是：修改  否:新增]*/
	public static final String OCR_FSTATUS_A = "A";
	/** 云识别产品 - 状态 -  - B:训练中 */
	public static final String OCR_FSTATUS_B = "B";
	/** 云识别产品 - 状态 -  - C:训练成功 */
	public static final String OCR_FSTATUS_C = "C";
	/** 云识别产品 - 状态 -  - D:训练失败/测试失败 */
	public static final String OCR_FSTATUS_D = "D";
	
	/** 云识别产品 - 状态 -  - 复制标识 */
	public static final String OCR_IS_COPY = "iscopy";
	/** 云识别产品 - 单据id */
	public static final String OCR_BILL_ID = "billId";
	/** 云识别产品 - 引导图片 */
	public static final String OCR_REFERENCEIMG = "referenceimg";
	/** 云识别产品 - 测试图片路径 */
	public static final String OCR_TEST_IMGPATH = "testimgpath";
	/** 云识别产品 - 框选信息 */
	public static final String OCR_RENFENCE_INFO = "temprenfenceinfo";
	/** 云识别产品 - 指定识别 */
	public static final String OCR_IDENTEXT_INFO = "identextinfo";
	/** 云识别产品 - 表格识别 */
	public static final String OCR_IDENTABLE_INFO = "identableinfo";
	/** 云识别产品 - 图片封装整体限制*/
	public static final int OCR_IMAGE_SIZE = 4194304;
	/** 云识别产品 - 上传图片前缀 */
	public static final String OCR_IMAGE_PER = "data:image/png;base64,";
	/** 云识别产品 - pdf上传图片前缀 */
	public static final String OCR_PDF_PER = "data:application/pdf;base64,";
	
	/** 云识别产品 - jpeg上传图片前缀 */
	public static final String OCR_JPEG_PER = "data:image/jpeg;base64,";
	/** 云识别产品 - 拷贝表格 */
	public static final String OCR_BLTTABLE_OCRTEMPCOPY = "ocrtempcopy";
	/** 云识别产品 - 图片控件 */
	public static final String OCR_IMAGEAP = "imageap";
	/** 云识别产品 - 测试图片控件 */
	public static final String OCR_TEST_IMAGEAP = "testimageap";
	/**
	 * Camel-case key among lower-case control keys; matching is exact and case-sensitive, so it
	 * must be used exactly as written.
	 */
	public static final String OCR_TEST_IMAGEAP_ERROR = "errorMessage";
	/** 云识别产品 - 自定义控件一 - 框选字段 */
	public static final String OCR_CUSTOMCONTROL_ONE = "customrenfence";
	/** 云识别产品 - 自定义控件二 - 指定识别 */
	public static final String OCR_CUSTOMCONTROL_TWO = "customdistinguish";
	/** 云识别产品 - 自定义控件三 - 配置完成 */
	public static final String OCR_CUSTOMCONTROL_THREE = "customcomlete";
	/** 云识别产品 - 自定义控件四 - 表格识别 */
	public static final String OCR_CUSTOMCONTROL_FOUR = "customtexttable";
	/** 云识别产品 - 引导页 */
	public static final String OCR_GUIDE = "guidecontent";
	/** 云识别产品 - 引导页内容 - 模板信息 */
	public static final String OCR_GUIDE_ONE = "templateinfo";
	/** 云识别产品 - 引导页内容 - 框选字段*/
	public static final String OCR_GUIDE_TWO = "renfencefiled";
	/** 云识别产品 - 引导页内容 - 指定识别字段  */
	public static final String OCR_GUIDE_THREE = "distinguishfiled";
	/** 云识别产品 - 引导页内容 - 模板测试 */
	public static final String OCR_GUIDE_FOUR = "templatetest";
	/** 云识别产品 - 引导页内容 - 配置完成  */
	public static final String OCR_GUIDE_FIV = "templatecomplete";
	/** 云识别产品 - 自定义事件 - 保存触发[框选] */
	public static final String OCR_OPERATION_COMSUMER_SAVE_ONE = "saveReferenceData";
	/** 云识别产品 - 自定义事件 - 保存触发[指定识别] */
	public static final String OCR_OPERATION_COMSUMER_SAVE_TWO = "saveDistinguishData";
	/** 云识别产品 - 自定义事件 - 关闭 */
	public static final String OCR_OPERATION_COMSUMER_CLOSE_ONE = "closeReferenceData";
	/** 云识别产品 - 自定义事件 - 关闭 */
	public static final String OCR_OPERATION_COMSUMER_CLOSE_TWO = "closeDistinguishData";
	/** 云识别产品 - 自定义事件 - 下一步 */
	public static final String OCR_NEXT_REFERENCE = "bnextReference";
	/** 云识别产品 - 自定义事件 - 下一步 */
	public static final String OCR_NEXT_DISTINGUISH = "bnextDistinguish";
	/** 云识别产品 - 自定义事件 -  图片更新*/
	public static final String OCR_OPERATION_COMSUMER_UPD_ONE = "updateFieldByBase64";
	/** 云识别产品 - 自定义事件 - 旋转 */
	public static final String OCR_OPERATION_COMSUMER_ROTATE = "rotate";
	
	
	/** 云识别产品 - 自定义事件 - 返回数据 */
	public static final String OCR_WEB_RESULTDATA = "resultData";
	
	/** 云识别产品 - 返回数据 - 状态code */
	public static final String OCR_RESULT_CODE = "code";
	
	/** 云识别产品 - 返回数据 - 提示message */
	public static final String OCR_RESULT_MESSAGE = "message";
	/** 云识别产品 - 上传图片前 - 错误标识 */
	public static final String UPLOAD_IMAGE_STATUS = "error";
	/** 云识别产品 - 算法操作类型 */
	public static final String ALGO_OPERATE_TYPE = "algoOperateType";
	
	/** --------------------------------以下为特定变量--------------------------- */
	/** 云识别产品 - 成功标识 */
	public static final String OCR_RESULT_OK = "100";
	/** 云识别产品 - 状态码 - 错误 */
	public static final String OCR_RESULT_ERROR = "0";
	/** cloud错误码 */
	public static final int KD_CLOUD_ERROR = -1;
	/** 云识别产品 - 状态码- 成功 */
	public static final int OCR_ALGO_OK = 0;
	/** 云识别产品 - 算法服务框选字段 */
	public static final int OCR_ALGO_RENFENCE = 20010;
	/** 云识别产品 - 框选字段 */
	public static final String RENFRENCE_API = "/template/textRecognize";
	/** 云识别产品 - 指定识别 */
	public static final String DIST_API = "/template/recognize";
	/** 云识别产品 - 算法服务 - 体验 */
	public static final String TEST_API = "/template/test";
	/** 云识别产品 - 创建模板 */
	public static final String CREAT_TEMPLATE_API = "/template/create";
	/** 云识别产品 - 模板同步 */
	public static final String SYN_TEMPLATE_API = "/template/synchronize";
	/** 云识别产品 - 模板查询 */
	public static final String QUERY_TEMPLATE_API = "/template/query";
	/** 云识别产品 - 后矫正类型 */
	public static final String QUERY_POST_CORRECT_TYPE = "/template/postCorrectType";
	/** 云识别产品 - Base64 */
	public static final String ALGO_PARAM_IBASE64 = "imageBase64";
	/** 云识别产品 - ocrId */
	public static final String OCR_ID = "ocrId";
	
	
	/** --------------------------------以下为方案变量--------------------------- */
	/** OCR识别方案实体 */
	public static final String PLAN_NAME = "cvp_plan";
	/** 识别业务 */
	public static final String PLAN_BASE = "fbasedataid";
	/** 识别业务 - 编号 */
	public static final String PLAN_NUMBER = "number";
	/** 识别业务 - 前缀 */
	public static final String PLAN_CODE_PER = "OCRPLAN-";
	/** 识别业务 - 模板 */
	public static final String PLAN_TEMPLATE_NAME = "choosetemplate";
	/** 识别业务 - 业务单据 */
	public static final String PLAN_BUSINESS_OBJECT = "businessobject";
	/** 识别业务 - 模板配置 */
	public static final String PLAN_CONFIG = "templateconfig";
	/** 识别业务 - 分类器配置 */
	public static final String PLAN_CLASSIFIER_CONFIG = "classifierconfig";
	/** 识别业务 - 实际对应模板数 */
	public static final String PLAN_CURRENT_TEMPLATE = "currenttemplatenum";
	/** 识别业务 - 模板最大数量 */
	public static final String PLAN_SIZE = "templatenumber";
	/** 识别业务 - 备注 */
	public static final String PLAN_DESCRIPTION = "description";
	/** 识别业务 - 修改人 */
	public static final String PLAN_MODIFIER_ID = "modifierid";
	/** 识别业务 - 修改日期*/
	public static final String PLAN_MODIFY_DATE = "modifydate";
	/** 识别业务 - 模板列表 */
	public static final String PLAN_TEMPLATE_BASE = "choosetemplatebase";
	/** 识别业务 - 业务对象字段方案 */
	public static final String PLAN_CUSTOM_PROGRAMME = "customprogramme";
	/** 识别业务 - 保存 */
	public static final String PLAN_BT_SAVE = "saveplan";
	/** 识别业务 - 刷新 */
	public static final String PLAN_BT_REFRESH = "refreshplan";
	/** 识别业务 - 工具栏 */
	public static final String PLAN_TOOLBARAP = "toolbarap";
	/** 识别业务 - 退出 */
	public static final String PLAN_QUIT = "quit";
	/** 识别业务 - 业务字段 */
	public static final String BUSINESS_FIELDS = "businessFields";
	/** 识别业务 - 自定义保存 */
	public static final String PLAN_CUSTOM_SAVE = "saveProgramme";
	/** 识别业务 - 自定义方案 */
	public static final String PLAN_CUSTOM_SET = "programme";
	/** 识别业务 - 自定义更新业务对象 */
	public static final String PLAN_CUSTOM_UPDATE = "updateProgramme";
	/** 识别业务 - 多选基础资料消息 - 新增 */
	public static final String PLAN_CUSTOM_ADD = "add";
	/** 识别业务 - 多选基础资料消息 - 删除 */
	public static final String PLAN_CUSTOM_DELETE = "delete";
	
	
	/** --------------------------------以下为方案关系表变量--------------------------- */
	/** 方案关系表 */
	public static final String CVP_PLAN_CONFIG = "cvp_plan_config";
	/** 方案关系表-方案编号 */
	public static final String CVP_CONFIG_PLANNUMBER = "plannumber";
	/** 方案关系表-模板编号 */
	public static final String CVP_CONFIG_TEMPLATE_NUMBER = "templatenumber";
	/** 方案关系表-配置 */
	public static final String CVP_CONFIG_TEMPLATE_MAP = "templateconfig";
	/** --------------------------------以上为方案关系表变量--------------------------- */
	
	/** --------------------------------以下为领域变量--------------------------- */
	/** 领域 - 操作 */
	public static final String OCR_OPERATE_F7 = "ocrOperatef7";
	/** 领域 - 预设 */
	public static final String OCR_PRESET = "preset";
	/** 领域 - 自定义 */
	public static final String OCR_CUSTOM = "custom";
	/** 领域 - 配置分类器使用开关 */
	public static final String KEY_OCR_USECLASSIFIER = "useclassifier";
	/** 领域 - 配置分类器 */
	public static final String KEY_OCR_CLASSIFIER = "classifier";
	/** 领域 - 段落 */
	public static final String OCR_BT= "tbmain";
	
	
	
	
	/** 识别实体 */
	public static final String CVP_DISTINGUISH = "cvp_distinguish";
	/** 识别实体 - 模板 */
	public static final String OCR_DISTINGUISH_TEMPLATE = "ocrtemplate";
	//--------------------------------以下为IE集成相关变量--------------------------
	/** cvp预算实体 */
	public static final String IE_BUSINESSOBJ = "businessobj";
	/** cvp预算方案是否多Sheet文件 */
	public static final String IE_MULIEPLAN = "mulieplan";
	/** 当前导入的预算模板名称 */
	public static final String IE_CURRENTIENAME = "currentmould";
	/** CVP预算配置关联单据实体 */
	public static final String IE_RELATE_CONFIG = "cvp_ie_relateconfig";
	/** CVP预算模板实体 */
	public static final String IE_MOULD = "cvp_ie_mould";
	// CVP预算配置关联单据实体-配置单据编码字段
	public static final String IE_RELATE_BILLNO = "billno";
	//-------------------------------以上为IE集成相关变量---------------------------
	/** 基础资料标识ID */
	public static final String MUL_BASE_DATA = "fbasedataid";
	/** --------------------------------以下为字段配置相关变量-----------------------------------  */
	/** 模板字段配置对应的实体key */
	public static final String CVP_TEMPLATE_CONFIG = "cvp_template_config";
	//步骤二，步骤三提示框的显示状态
	//步骤二的状态
	public static final String HELPER_RENFENCE = "step2HelperStatus";
	//步骤三的状态
	public static final String HELPER_DISTINGUISH = "step3HelperStatus";
	//用户ID
	public static final String KEY_USERID = "userid";
	//修改日期
	public static final String HELP_MODIFY_DATE = "modifydate";
	
	//保存步骤二提示框的状态
	public static final String SAVE_HELPER_TWO = "saveStep2HelperStatus";
	//保存步骤三提示框的状态
	public static final String SAVE_HELPER_THREE = "saveStep3HelperStatus";
	//配置二、配置三，提示框状态统一为1、显示，0-隐藏
	public static final String HELPER_DISPLAY = "1";
	/**
	 * Paired with HELPER_DISPLAY. Both are Strings, so a stored helper status has to be compared
	 * with equals against "0" or "1", not with an int. The same "0" is also OCR_BINDINGDATA_N and
	 * OCR_ISVALID_ZERO, so the value alone does not show which flag it belongs to.
	 */
	public static final String HELPER_HIDE = "0";

	// 异常文件格式
	public static final String EXCEPT_FILE_TYPESTR = "52494646";
	//导入数据属性事件常量
	public static final String META_OCR_IMPORT_START = "cvp_batch_bos_importstart";
	//上传图片的大小上限（30M，单位字节）
	public static final long UPLOAD_PIC_MAX_SIZE = 31457280;
	//模板配置过程中，序号列所在的列号
	public final static int NUMBER_COL_SITE = 2;


}
