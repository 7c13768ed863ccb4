/*
 * Gathers constant keys shared by the cvp module into nested static classes, grouped by concern:
 * the record that links a plan to a business entity, common request, licence and cache settings,
 * endpoint paths of the preset recognition models, the codes of those preset models and the test
 * pages that use them, and the entity, fields and status letters of the invocation log. Callers
 * read the fields through the nested class name, for example
 * OcrConstantCommon.PresetApi.API_ID_CARD. The outer class and every nested class have a private
 * constructor, so they act only as namespaces for these values.
 */
package kd.ai.cvp.common;

/**
 * kd.ai.cvp.common 属于公用常量
 */
public class OcrConstantCommon {
	/**
	 * Private so the outer class cannot be created from outside; its nested classes are static, so
	 * their members stay reachable without an instance.
	 */
	private OcrConstantCommon() {
	}

	/**
	 * Entity key and field names of the record that ties a plan number to an entity number,
	 * together with who created it and when.
	 */
	public static class OcrSynBusiness {
		public static final String ENTITY_KEY = "cvp_plan_syn_business";

		/**
		 * Field names as stored on that entity; "plannumber" is the same string that OcrConstant
		 * uses for the plan number in the plan config entity.
		 */
		public static final String ID = "id";
		public static final String PLAN_NUMBER = "plannumber";
		public static final String ENTITY_NUMBER = "entitynumber";
		public static final String CREATOR_ID = "creatorid";
		public static final String CREATE_DATE = "createdate";

		/**
		 * Private so this holder class is never created from outside.
		 */
		private OcrSynBusiness() {
		}
	}
	
	/**
	 * Mixed settings used across the module: the two HTTP parameter kinds of algorithm requests,
	 * licence app codes, the wait time before licence-dependent controls read, cloud type flags,
	 * user group ids, a daily consumed-count figure, and cache and date-range keys.
	 */
	public static class OcrCommon {
		
		private OcrCommon() {
		}

		/**
		 * Eight code strings, "0" followed by seven five-digit values; final fixes only the array
		 * reference, not its elements, and the field is not static, so reading it takes an
		 * OcrCommon instance.
		 */
		public final String[] LIC_VOLIAD_CODES= new String[]{"0", "30001", "30002", "30003", "30005", "30006", "30007", "30008"};

		/** 云识别算法接口请求 - 参数 */
		public static final String HTTP_PARAMS_TYPE_STRING = "stringParams";
		/** 云识别算法接口请求 - 文件 */
		public static final String HTTP_PARAMS_TYPE_FILE = "fileParams";
		/**
		 * 标识目录下 cvp_online.enc --> app_code= PROCVPD|
		 */
		public static final String PRO_CVPD = "PROCVPD";
		/**
		 * 标识目录下 cvp_online.enc --> app_code= PROCVPR|
		 */
		public static final String PRO_CVPR = "PROCVPR";
		/**
		 * 标识目录下 cvp_online.enc --> app_code= PROCVPRN|
		 */
		public static final String PRO_CVPRN = "PROCVPRN";
		/**
		 * 标识目录下 cvp_online.enc --> app_code= CVPB|
		 */
		public static final String CVPB = "AI_CVPB";

		/**
		 * Shares the AI_ prefix with CVPB, unlike the PRO-prefixed app codes above it.
		 */
		public static final String CVPP = "AI_CVPP";

		/** 部分控件需要等待license读取成功 */
		public static final long LICENSE_LOCK_WAIT_TIME = 2000L;
		/** 用户 - 云类型 - 公有云 */
		public static final String USER_CLOUD_TYPE_PUBLIC = "ture";
		/** 用户 - 云类型 - 私有化 */
		public static final String USER_CLOUD_TYPE_PRIVATE = "false";
		/** 用户 - 云类型 - 其他 */
		public static final String USER_CLOUD_TYPE_OTHER = "";
		/** 用户组 - 旗舰版 */
		public static final long LICENSE_FLOW_EDITION_GROUP_ID = 506L;
		/** 用户组 - 设计组 */
		public static final long LICENSE_DESIGN_GROUP_ID = 126L;
		/** 标准通用表格识别（非预设模型调用) 每日消耗剩余次数*/
		public static final int LICENSE_PRESET_GENERALTABLE_CONSUMED_TIMES = 5;
		/** 数据缓存key*/
		public static final String KEY_CACHE = "ai_cvp_cache";
		/** 开始日期*/
		public static final String BEGIN_DATE = "beginDate";
		/** 结束日期*/
		public static final String END_DATE = "endDate";
	}

	/**
	 * 预设模型提供的标准能力接口
	 */
	public static class PresetApi {
		/**
		 * Private so this holder of endpoint paths is never created from outside.
		 */
		private PresetApi() {
		}
		/** 银行卡识别*/
		public static final String API_RECOGNIZE = "/presetocr/bankcard/recognize";
		/**辞职证明*/
		public static final String API_DEMISSION = "/demission/recognize";
		/**学历证明*/
		public static final String API_EDUCATION = "/education/recognize";
		/**学位证明*/
		public static final String API_DIPLOMA = "/diploma/recognize";
		/**火车票*/
		public static final String API_TRAIN = "/train/recognition";
		/**五要素增值税专用发票*/
		public static final String API_RECOGNITION_FIV = "/vatinvoice/recognition/five";
		/**银行回单模板[带NLP]*/
		public static final String API_BANK_TICKET_WITH_NLP = "/template/bankTicketWithNlp";
		/**银行回单模板*/
		public static final String API_BANK_TICKET = "/template/bankTicket";
		/**身份证正面*/
		public static final String API_ID_CARD = "/presetocr/idcard/recognize";
		/**行驶证正面 */
		public static final String API_DLF = "/presetocr/drivingLicense/recognize/front";
		/**护照 */
		public static final String API_PASSPORT = "/presetocr/passport/recognize";
		/**通用识别*/
		public static final String API_GR = "/presetocr/general/recognition";
		/**通用检测*/
		public static final String API_GD = "/presetocr/general/detection";
		/**通用findword*/
		public static final String API_GS = "/presetocr/general/spotting";
		/**通用表格*/
		public static final String API_GT = "/table/generalTableRec/pdf";
		/**银行流水*/
		public static final String API_GT_SR = "/table/generalTableRec/statesmentRec";
		/**通用表格识别*/
		public static final String API_GT_PRESET = "/table/generalTableRec/rec";
		
		/**领域专有接口 转账凭证识别*/
		public static final String API_PAYMENT_RECORD = "/nlpservice/paymentExtract";
		/** 发货单识别*/
		public static final String API_DELIVERY_BILL = "/delivery/recognize";
	}

	/**
	 * 预设模型编码
	 */
	public static class PersetTemplate {
		/**
		 * Model codes all follow the "OPM-" pattern; NUM_BR_NLP and NUM_BR hold the same string,
		 * so code alone cannot tell the NLP variant from the plain bank receipt model, while
		 * NUM_GT_PRESET is a separate code paired with PresetApi.API_GT_PRESET.
		 */
		private PersetTemplate() {
		}

		/** 银行流水*/
		public static final String NUM_GT_SR = "OPM-StatesmentRec";
		
		/** 通用识别*/
		public static final String NUM_GR = "OPM-GeneralRecognition";
		/** 通用检测*/
		public static final String NUM_GD = "OPM-GeneralDetection";
		/** 通用findword*/
		public static final String NUM_GS = "OPM-GeneralSpotting";
		/** 通用表格*/
		public static final String NUM_GT = "OPM-GeneralTable";
		/** 行驶证正面*/
		public static final String NUM_DLF = "OPM-DrivingLicenseFront";
		/** 行驶证:背面 */
		public static final String NUM_DLB= "OPM-DrivingLicenseBack";
		/** 护照 */
		public static final String NUM_PASSPORT = "OPM-Passport";
		/**辞职证明*/
		public static final String NUM_COR = "OPM-CertificateOfResignation";
		/**银行卡识别*/
		public static final String NUM_BC = "OPM-BankCard";
		/**学历证明识别*/
		public static final String NUM_COD = "OPM-CertificateOfDegree";
		/**学位证明识别*/
		public static final String NUM_DIPLOMA  = "OPM-Diploma";
		/**火车票识别*/
		public static final String NUM_TT  = "OPM-TrainTicket";
		/** 五要素专用增值税发票*/
		public static final String NUM_INVOICE_FIV  = "OPM-Invoice";
		/**银行回单NLP*/
		public static final String NUM_BR_NLP  = "OPM-BankReceipt";
		/**银行回单*/
		public static final String NUM_BR = "OPM-BankReceipt";
		/**营业执照*/
		public static final String NUM_BL = "OPM-BusinessLicense";
		public static final String NUM_QI = "OPM-QuataInvoice";
		/** 身份证正面*/
		public static final String NUM_IDCF = "OPM-IDCardFront";
		/** 身份证反面*/
		public static final String NUM_IDCB = "OPM-IdCardBack";
		/** 转账凭证，对应领域专用接口（非结构化）*/
		public static final String NUM_PAYMENTRECORD = "OPM-PaymentRecord";
		/** 发货单识别*/
		public static final String NUM_DELIVERY = "OPM-Delivery";

		/**
		 * Upper-case side values FRONT and BACK, kept apart from the front and back model codes
		 * such as NUM_IDCF and NUM_IDCB.
		 */
		public static final String PARAM_FRONT = "FRONT";
		public static final String PARAM_BACK = "BACK";
		
		
		/* 预设模型测试实体 */
		public final static String FROM_ID_PERSET = "cvp_perset_template_test";
		/* 预设模型查看实体 */
		public final static String FROM_ID_VIEW = "cvp_perset_template_view";

		/** 通用表格识别（非预设模型调用)*/
		public static final String NUM_GT_PRESET = "OPM-GeneralTablePreset";

		/** 主键id*/
		public static final String PERSET_PKID = "pkId";
		/** 预设模型 测试字段*/
		public static final String KEY_TEST_PATH = "testImagePath";
		
		/** 工具栏*/
		public static final String TOOLBARAP = "toolbarap";
		/** 刷新按钮*/
		public static final String BNTREFRESH = "bntrefresh";
		/** 测试按钮*/
		public static final String BTN_TEST_PERSET_TEMPLATE = "testpersettemplate";
		/**前往绘制样本按钮*/
		public static final String BTN_SAMPLE_DRAWING = "sampledrawing";
		/** 针对模型*/
		public static final String KEY_MODELTEST = "modelTest";
		/**初始化方法模型编号*/
		public static final String KEY_CALLDEMO = "initData";
	}

	/**
	 * 调用信息配置模板
	 */
	public static class OcrInvokeInfo {

		/** 云识别日志记录 - 实体 */
		public static final String KEY_CVP_API = "cvp_api_invoke_info";
		// 追踪id
		public static final String TRACE_ID = "traceid";
		// 创建时间
		public static final String CREATE_DATE = "createdate";
		// 单据id
		public static final String CALL_OBJECT_ID = "callobjectid";
		// 单据名称
		public static final String CALL_OBJECT_NAME = "callobjectname";
		// 模板id
		public static final String TEMPLATE_ID = "templateid";
		// 模板名称
		public static final String TEMPLATE_NAME = "templatename";
		// 异常码
		public static final String ERROR_CODE = "errorcode";
		// 调用耗时
		public static final String CALL_TIME = "calltime";
		// 用户id
		public static final String USER_ID = "userid";
		// 用户名称
		public static final String USER_NAME = "username";
		// 返回结果
		public static final String result_info = "resultinfo";
		// 当前状态
		public static final String STATUS = "status";
		// ocr调用成功
		public static final String STATUS_A = "A";
		// ocr调用失败
		public static final String STATUS_B = "B";
		// ai方案调用成功
		public static final String STATUS_C = "C";
		// ai方案调用失败
		public static final String STATUS_D = "D";
		// ai算法调用成功
		public static final String STATUS_E = "E";
		// ai算法调用失败
		public static final String STATUS_F = "F";
		// ai方案内部映射成功
		public static final String STATUS_G = "G";
		// ai方案内部映射失败
		public static final String STATUS_H = "H";
		// ai方案模板类型不一致
		public static final String STATUS_I = "I";
		// ai方案调用成功 算法判断模板类型不一致
		public static final String STATUS_J = "J";
		// ai方案调用成功 算法判断为静默
		public static final String STATUS_K = "K";
		// 识别错误
		public static final String STATUS_L = "L";

		/**
		 * Private so the log-field holder is never created; the status letters above run in
		 * success and failure pairs A/B for ocr, C/D for the ai plan, E/F for the ai algorithm and
		 * G/H for the plan's internal mapping, while I, J, K and L each mark a single outcome.
		 */
		private OcrInvokeInfo() {
		}
	}

}
