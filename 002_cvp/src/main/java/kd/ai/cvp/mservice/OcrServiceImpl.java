/*
 * Recognizes a base64 image for a business object against a template taken from that object's
 * recognition plan. The public methods turn business and IO failures into error results and wrap
 * the outcome in an AlgoResultData with the request trace id. The private flow resolves the
 * template, saves the decoded image to the attachment service, checks the license, runs preset or
 * custom recognition, settles license usage, logs the API call, and then clears the saved image.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * OCR识别微服务：按业务对象的识别方案和模板编码识别图片，识别、许可校验与调用日志同识别弹框（OcrUploadPlugin）
 */
public class OcrServiceImpl {

	private static final Log logger = LogFactory.getLog(OcrServiceImpl.class);

	/**
	 * Resource module passed with each localized message key in this class.
	 */
	private static final String SYSTEM_TYPE = "ai-cvp-common";

	/**
	 * 开放平台API识别
	 *
	 * @param businessObject 业务对象标识
	 * @param templateNumber 模板编码
	 * @param imageData      图片base64数据（可带 data:...;base64, 前缀）
	 * @param fileType       图片数据类型，调用方固定传 "C"（base64数据）
	 * @return AlgoResultData 的JSON
	 */
	public String ocrImage(String businessObject, String templateNumber, String imageData, String fileType) {
		// Gives the same result as distinguishOcrImage, serialized as JSON for the open platform
		// caller.
		return JSON.toJSONString(this.distinguishOcrImage(businessObject, templateNumber, imageData));
	}

	/**
	 * 微服务识别
	 *
	 * @param businessObject 业务对象标识
	 * @param templateNumber 模板编码
	 * @param imageData      图片base64数据（可带 data:...;base64, 前缀）
	 * @return 识别结果，errorCode 为 0 时 data 为映射到业务字段的识别数据
	 */
	public AlgoResultData distinguishOcrImage(String businessObject, String templateNumber, String imageData) {
		AlgoResultDataVO info;
		// Only KDBizException and IOException become error results; any other runtime exception
		// propagates to the caller.
		try {
			info = this.distinguish(businessObject, templateNumber, imageData);
		} catch (KDBizException e) {
			logger.error("OCR识别微服务，业务异常: " + e.getMessage(), e);
			info = AlgoResultDataVO.resultError(e.getMessage());
		} catch (IOException e) {
			logger.error("OCR识别微服务，文件处理异常", e);
			info = AlgoResultDataVO.resultError("OCR Exception");
		}
		return new AlgoResultData(RequestContext.get().getTraceId(), info.getRepCode(), info.getRepMessage(), info.getData());
	}

	private AlgoResultDataVO distinguish(String businessObject, String templateNumber, String imageData) throws IOException {
		// The template is resolved before the image check, so a wrong business object or template
		// number is reported even when no image is sent.
		DynamicObject template = getPlanTemplate(businessObject, templateNumber);
		if (StringUtils.isEmpty(imageData)) {
			throw new KDBizException(ResManager.loadKDString("未上传识别图片,请先上传图片。", "OcrServiceImpl_0", SYSTEM_TYPE));
		}
		String imagePath = saveImage(imageData);
		// clearUploadFile sits in finally so the saved image is cleared whether recognition
		// returns a result or throws, including on a failed license check.
		try {
			return this.distinguish(businessObject, template, imagePath);
		} finally {
			CommonUtil.clearUploadFile(imagePath, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
		}
	}

	/**
	 * 许可校验后识别（预置模板走 AlgoApiEnum，自定义模板走 /template/recognize），核销用量并记录API调用日志
	 */
	private AlgoResultDataVO distinguish(String businessObject, DynamicObject template, String imagePath) {
		logger.info("OCR识别 - start； 入口：微服务");
		String templateNumber = template.getString("number");
		// A non-empty api from AlgoApiEnum marks a preset template; an empty one sends the call to
		// the custom template path below.
		String api = AlgoApiEnum.getValue(templateNumber);
		SourceTypeEnum sourceTypeEnum = SourceTypeEnum.PRESETTEMPLATE;
		// Random key that ties the checkLicense call to the later ensureCallNumToAlgo call for
		// this same request.
		String countKey = UUID.randomUUID().toString();
		boolean licenseCheckFlag = false;
		// A KDBizException from the license check is rethrown unchanged; any other exception is
		// only logged, which leaves the flag false, so the generic license error below is thrown.
		try {
			licenseCheckFlag = LicenseUtils.checkLicense(1, "ocr", countKey);
		} catch (KDBizException be) {
			throw be;
		} catch (Exception e) {
			logger.error("许可检查失败，请查看此处日志。", e);
		}
		if (!licenseCheckFlag) {
			throw new KDBizException(ResManager.loadKDString("许可校验失败，请稍后重试，若依旧出现本提示，则联系管理员处理。",
					"OcrServiceImpl_1", SYSTEM_TYPE));
		}
		// Timing covers only recognition, not the license check; the elapsed milliseconds go into
		// the API log.
		long start = System.currentTimeMillis();
		AlgoResultDataVO info;
		if (StringUtils.isNotEmpty(api)) {
			info = OcrDistinguisUtils.distinguishPersetImage(businessObject, templateNumber, imagePath, api,
					AlgoMapClassEnum.getValue(templateNumber));
		} else {
			sourceTypeEnum = SourceTypeEnum.SELFDESIGNTEMPLATE;
			info = OcrDistinguisUtils.distinguishOcrImage(businessObject, templateNumber, imagePath);
		}
		long end = System.currentTimeMillis();
		// Rep code 0 is success; usage is settled with this outcome whichever recognition path
		// ran.
		boolean success = 0 == info.getRepCode();
		boolean ensureSuc = LicenseUtils.ensureCallNumToAlgo(success, countKey, sourceTypeEnum);
		// The call is logged as type "A" with the template id and name, for failed recognitions
		// too.
		OcrControlUtils.saveApiInfo("A", info.getRepCode(), template.getPkValue(), template.getString("name"), end - start,
				RequestContext.get(), businessObject, info);
		logger.info(String.format("OCR识别 - end； 入口：微服务； traceId:%s, errorCode:%s, message:%s",
				RequestContext.get().getTraceId(), info.getRepCode(), info.getRepMessage()));
		// Recognition succeeded but settling usage failed, so the caller gets an error result
		// instead of the recognized data.
		if (success && !ensureSuc) {
			return AlgoResultDataVO.resultError(ResManager.loadKDString("请求失败，请稍后重试，若连续多次出现本提示，请联系管理员处理",
					"OcrServiceImpl_2", SYSTEM_TYPE));
		}
		return info;
	}

	/**
	 * 业务对象识别方案中编码为 templateNumber 的模板
	 */
	static DynamicObject getPlanTemplate(String businessObject, String templateNumber) {
		// An empty business object skips the lookup and ends in the same no-plan error as an
		// object that has no plan.
		DynamicObject plan = StringUtils.isEmpty(businessObject) ? null : OcrControlUtils.getObjByPlanBusinessObject(businessObject);
		if (plan == null) {
			throw new KDBizException(ResManager.loadKDString("该业务对象,未配置方案,请先配置", "OcrServiceImpl_3", SYSTEM_TYPE));
		}
		// templateconfig is a JSON object whose keys are template ids; a key that is not a number
		// makes Long.valueOf throw NumberFormatException.
		JSONObject config = JSON.parseObject(plan.getString("templateconfig"));
		DynamicObject template = null;
		// An empty config or an empty templateNumber leaves template null, which gives the
		// no-template error below.
		if (config != null && !config.isEmpty() && StringUtils.isNotEmpty(templateNumber)) {
			List<Long> templateIds = new ArrayList<>(config.size());
			config.keySet().forEach(id -> templateIds.add(Long.valueOf(id)));
			// Both conditions must hold: the id is in the plan and the number equals
			// templateNumber, so a template with that number outside the plan is not found.
			QFilter filter = new QFilter("id", "in", templateIds).and(new QFilter("number", "=", templateNumber));
			template = BusinessDataServiceHelper.loadSingleFromCache("cvp_template", new QFilter[] {filter});
		}
		if (template == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("该业务对象的识别方案中没有编码为“%s”的模板。",
					"OcrServiceImpl_4", SYSTEM_TYPE), templateNumber));
		}
		return template;
	}

	/**
	 * base64图片数据保存到附件服务，按数据前缀或文件头确定文件后缀，校验同识别弹框的上传校验
	 */
	private static String saveImage(String imageData) throws IOException {
		String data = imageData.trim();
		List<String> types = new ArrayList<>(4);
		int comma = data.indexOf(',');
		// With a data URL prefix only the declared subtype is tried: for
		// "data:image/png;base64,AAA" the head is "image/png;base64", mime is "png" and data
		// becomes "AAA".
		if (data.startsWith("data:") && comma > 0) {
			// data:image/png;base64,
			String head = data.substring("data:".length(), comma);
			// Without a slash, indexOf gives -1 and substring starts at 0, so "data:png;base64,"
			// still yields "png".
			String mime = head.substring(head.indexOf('/') + 1).split(";")[0];
			types = Collections.singletonList(mime.toLowerCase(Locale.ENGLISH));
			data = data.substring(comma + 1);
		} else {
			// Without a prefix, every value listed by each DistingushFileTypeEnum constant is
			// tried, in enum order.
			for (DistingushFileTypeEnum type : DistingushFileTypeEnum.values()) {
				types.addAll(Arrays.asList(type.getVlaue().split(",")));
			}
		}
		byte[] bytes;
		try {
			// The MIME decoder skips line breaks and other characters outside the base64 alphabet,
			// so wrapped data decodes; malformed padding still raises IllegalArgumentException.
			bytes = Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new KDBizException(ResManager.loadKDString("图片数据不是有效的base64编码。", "OcrServiceImpl_5", SYSTEM_TYPE));
		}
		for (String type : types) {
			// The first candidate that is a supported value and whose validFileType result is
			// empty is used; the file gets a random 32-character hex name with that type as
			// suffix.
			if (DistingushFileTypeEnum.existValue(type)
					&& StringUtils.isEmpty(StreamHandleUtils.validFileType(new ByteArrayInputStream(bytes), type))) {
				String fileName = UUID.randomUUID().toString().replace("-", "") + '.' + type;
				return CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fileName, bytes);
			}
		}
		// Reached when no candidate passes, including a data URL whose declared type is not
		// supported.
		throw new KDBizException(ResManager.loadKDString("文件格式不支持或文件内容与格式不一致，仅支持jpg、jpeg、png、pdf文件。",
				"OcrServiceImpl_6", SYSTEM_TYPE));
	}
}
