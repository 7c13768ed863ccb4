/*
 * Asks the algorithm service how many calls the flow license has used in a time range. The range
 * is the license group's whole term or, on request, the current yearly period from DateUtils. The
 * range is posted with the product id to /vrsp/license/queryCallNumByType, and the reply's data is
 * read as a LicenseCallDosageModel.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.OcrConstantCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.license.LicenseCallDosageModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 流量许可用量查询（算法服务记录的已调用次数）
 */
public class LicenseDosageReqUtils {

	private static final Log LOGGER = LogFactory.getLog(LicenseDosageReqUtils.class);

	private LicenseDosageReqUtils() {
	}

	/**
	 * 查询流量许可已使用量
	 *
	 * @param view          许可期无法获取时在此提示
	 * @param currentPeriod true：当前年度订阅期内的用量；false：整个许可期内的用量
	 * @return total：已使用量；许可期无法获取时为空
	 * @throws Exception 算法服务请求失败
	 */
	public static Map<String, Long> queryLicenseRemainCount(IFormView view, boolean currentPeriod) throws Exception {
		// When the term is unknown, an empty map is returned rather than null, so callers must
		// check for the total key.
		Map<String, Long> result = new HashMap<>(2);
		Map<String, Date> timeRange =
				LicenseServiceHelper.getGroupTimeRange(OcrConstantCommon.OcrCommon.LICENSE_FLOW_EDITION_GROUP_ID);
		Date beginDate = timeRange == null ? null : timeRange.get("beginDate");
		Date expireDate = timeRange == null ? null : timeRange.get("expireDate");
		// If either date is missing, a tip is shown on the view and the method returns early; the
		// view is only used on this path.
		if (beginDate == null || expireDate == null) {
			view.showTipNotification(ResManager.loadKDString("未获取到流量许可的有效期，请联系管理员处理。",
					"LicenseDosageReqUtils_0", "ai-cvp-common"));
			return result;
		}
		// Narrows the range to the yearly period that contains the current moment.
		if (currentPeriod) {
			Map<String, Date> period = DateUtils.getCurrentSubScriptionDate(beginDate, expireDate);
			beginDate = period.get("beginDate");
			expireDate = period.get("expireDate");
		}
		Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
		JSONObject param = new JSONObject();
		// Missing product info sends a null productId instead of failing here.
		param.put("productId", productInfo == null ? null : productInfo.get("productID"));
		// Both bounds are sent as epoch milliseconds.
		param.put("beginTime", beginDate.getTime());
		param.put("endTime", expireDate.getTime());
		StringEntity entity = new StringEntity(param.toJSONString(), ContentType.APPLICATION_JSON);
		String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryCallNumByType", entity);
		LOGGER.info(String.format("查询许可用量，入参：%s，结果：%s", param.toJSONString(), resultStr));
		AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
		// A null parse, a non-zero errorCode or null data counts as failure; the service's
		// description becomes the message when it has one, else a fixed text is used.
		if (resultData == null || resultData.getErrorCode() != 0 || resultData.getData() == null) {
			throw new KDBizException(resultData == null || resultData.getDescription() == null
					? ResManager.loadKDString("查询许可用量失败，请联系管理员处理。", "LicenseDosageReqUtils_1", "ai-cvp-common")
					: resultData.getDescription());
		}
		// The data is serialized with toString and parsed again to reach the typed model.
		LicenseCallDosageModel dosage = JSON.parseObject(resultData.getData().toString(), LicenseCallDosageModel.class);
		long total = dosage.getTotalCount();
		result.put("total", total);
		return result;
	}
}
