/*
 * Serves a single-file classification request for an external microservice. The file goes through
 * the base class run with a one-page cap, and the first matched template is then recognized
 * directly to produce one ClsMServiceSingleData. Unlike the base class, this class reads template
 * information from the classifier's published push records, so a classifier with no pushed
 * templates is rejected.
 */
package kd.ai.cvp.core.op;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.core.ocr.rec.RecDispatcherService;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 组合识别微服务对外服务类
 *
 */
public class ClassifierOperateMService extends ClassifierOperateProxy {

	// 日志输出
	private static Log LOGGER = LogFactory.getLog(ClassifierOperateMService.class);
	private final static String systemType = "ai-cvp-plugin";

	public final static ClassifierOperateMService instance = new ClassifierOperateMService();// 组合识别微服务对外服务对象实例

	/**
	 * 对外微服务提供组合识别服务
	 */
	public ClsMServiceSingleData operate(ClsTargetFile file, long classifierId) {
		if (file != null && StringUtils.isBlank(file.getUrl())) {
			throw new KDBizException(String.format("%s，分类目标文件地址为空,请检查附件服务是否正常", this.getOperateName()));
		}
		List<ClsTargetFile> files = new ArrayList<ClsTargetFile>(1);
		files.add(file);
		// run is given a page budget of 1 here, through covertPageMaxSize.
		ClsProcessResult cla = this.run(files, classifierId);
		List<ClsFileInfo> claFileInfos = cla.getClsFileInfos();
		List<ClsAlgoResultData.ClassifierInfo> clsSuccess = cla.getClsResult().getClsSuccess();
		ClsMServiceSingleData singleData = null;
		if (Objects.nonNull(clsSuccess) && clsSuccess.size() > 0) {
			ClsAlgoResultData.ClassifierInfo classifierInfo = clsSuccess.get(0);
			String imagesId = classifierInfo.getFileId();// 转换后的分类目标文件ID
			// Links the template match back to its converted page by image ID to get that page's
			// storage type and path. If no page matches, get() throws NoSuchElementException.
			ClsFileInfo fileInfo = claFileInfos.stream().filter(f -> imagesId.equals(f.getImageId())).findAny().get();
			String templateNum = classifierInfo.getTemplateNum();// 模版编码
			AlgoResultData result = RecDispatcherService.dispatcherByMService(fileInfo.getStoragetype(), templateNum,
					classifierInfo.getOcrId(), fileInfo.getImagePath());
			String tId = classifierInfo.getTId();// 模版ID
			String desc = result.getDescription();
			// OCR_ALGO_OK marks a recognized page, and the recognized data is returned. Any other
			// code yields NO_REC, which carries the code as text together with the template ID and
			// number.
			if (OcrConstant.OCR_ALGO_OK == result.getErrorCode()) {// 表示识别成功
				singleData = ClsMServiceSingleData.SUCCESS(tId, templateNum, desc, result.getData());
			} else {
				singleData = ClsMServiceSingleData.NO_REC(tId, templateNum, desc,
						String.valueOf(result.getErrorCode()));
			}

		}
		List<ClsAlgoResultData.ClassifierInfo> clsFailures = cla.getClsResult().getClsFailure();
		// This check runs after the success branch, so a failure entry replaces any success
		// result. A blank description falls back to the default no-template-matched message. If
		// both lists are empty, null is returned.
		if (Objects.nonNull(clsFailures) && clsFailures.size() > 0) {
			singleData = ClsMServiceSingleData
					.NO_CLS(StringUtils.isBlank(clsFailures.get(0).getDescription()) ? "未匹配到模版信息" : clsFailures.get(0).getDescription());
		}
		return singleData;
	}


	@Override
	protected int covertPageMaxSize() {
		return 1;
	}

	@Override
	protected StorageTypeEnum getStorageType() {
		return StorageTypeEnum.ATTACHMENT;
	}

	@Override
	protected String getOperateName() {
		// Used as the prefix of this class's error messages.
		return ResManager.loadKDString("【组合识别-微服务服务】", "ClassifierOperateTest_0", systemType, new Object[0]);
	}

	/**
	 * Reads the pushed template rows for this classifier instead of the classifier's own template
	 * entries. Each row's template is loaded to get its number and algorithm ID, and its
	 * comma-separated keywords become the keyword array; for example, "a,b" gives two keywords. No
	 * rows means nothing usable is published, so a business exception with CLASSIFIER_PUSH_ERROR
	 * asks the user to republish.
	 */
	@Override
	protected List<ClsInfo> getClsInfos(long classifierId) {
		// 查询分类器下的子模版
		DynamicObjectCollection ds = QueryServiceHelper.query("cvp_cls_push_template",
				"classifyid,included_template,keyoword", new QFilter[] { new QFilter("classifyid", "=", classifierId) });
		if (!Objects.isNull(ds) && ds.size() > 0) {
			return ds.stream().map(o -> {
				Object tId = o.get("included_template");// 模版ID
				DynamicObject t = BusinessDataServiceHelper.loadSingle(tId, "cvp_template");
				String templateNum = t.getString("number");// 模版编码
				String ocrId = t.getString("algoid");// ocrID
				String keywordStr = o.getString("keyoword");// 关键字
				String[] keywords;
				if (StringUtils.isNotBlank(keywordStr)) {
					keywordStr = new String(keywordStr.getBytes(StandardCharsets.UTF_8),StandardCharsets.UTF_8);
					keywords = keywordStr.split(",");
				} else {
					keywords = new String[] {};
				}
				// 模版ID、ocrID、模版编码、关键字，生成ClsInfo对象
				return new ClsInfo(String.valueOf(tId), ocrId, templateNum, keywords);
			}).collect(Collectors.toList());
		} else {
			throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.CLASSIFIER_PUSH_ERROR), "当前使用的组合识别器已经被修改，请重新发布后使用。"),
					new Object[0]);
		}
	}
}
