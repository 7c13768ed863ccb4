/*
 * Custom web API entry that hands the raw request parameters to
 * OcrServiceWebApiPlugin.getApiResult and returns the ApiResult it fills.
 */
package kd.ai.cvp.webapi;

import java.util.Map;

import kd.ai.cvp.common.OcrCommon;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OcrWebApiService implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(OcrWebApiService.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult result = new ApiResult();
		String traceId = RequestContext.get().getTraceId();
		try {
			OcrServiceWebApiPlugin ocrService = new OcrServiceWebApiPlugin();
			// getApiResult writes into the result object passed to it and throws on failure, which
			// is caught below.
			ocrService.getApiResult(result,params);
		
		}  catch (Exception ex) {
			
			// Unlike doAICommand, the message here carries no trace id; the id appears only in the
			// log line.
			result.setMessage(ex.getMessage());
            result.setErrorCode(String.valueOf(OcrCommon.ResCode.PARAM_ERROR));
            result.setSuccess(false);
           
            log.error(traceId+" traceId-视觉识别开放平台自定义API调用,操作异常: " + ex.getMessage(),ex);
		}
		
		return result;

	}

}
