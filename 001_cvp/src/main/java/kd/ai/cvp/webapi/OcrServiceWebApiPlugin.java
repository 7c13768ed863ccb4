/*
 * Runs OCR recognition for the open platform. The business object, template number and base64
 * image from the parameters go to OcrServiceImpl.ocrImage, whose JSON reply is parsed into
 * AlgoResultData and copied onto the ApiResult. doAICommand feeds the command parameters into
 * getApiResult and turns any exception into a PARAM_ERROR result. getApiResult throws its errors,
 * so other callers such as OcrWebApiService catch them on their own.
 */
package kd.ai.cvp.webapi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * OCR服务对外自定义API
 */
public class OcrServiceWebApiPlugin implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(OcrServiceWebApiPlugin.class);

   /**
    * Keys looked up in the incoming parameter map by getApiResult.
    */
   private static final String KEY_BUSINESS = "businessObject";
   private static final String KEY_NUMBER = "templateNumber";
   private static final String KEY_BASE64 = "imageData";
   private static final String KEY_FILETYPE = "fileType";

   @Override
   public void doAICommand(AICommandEvent e) {
      // The result belongs to the event, so it is filled in place rather than returned.
      ApiResult result = e.getResult();

      try {
         Map<String, Object> parameter = e.getCommand().getParameter();
         getApiResult(result, parameter);
      } catch (Exception ex) {
         String traceId = RequestContext.get().getTraceId();
         result.setMessage(ex.getMessage() + "traceId: " + traceId);
         result.setErrorCode(String.valueOf(OcrCommon.ResCode.PARAM_ERROR));
         result.setSuccess(false);
         log.error(traceId + " - OCR,智能识别异常,操作异常: " + ex.getMessage(), ex);
      }
   }

   public void getApiResult(ApiResult result, Map<String, Object> parameter) {
         // String.valueOf turns a missing key into the text "null", which is passed on to the OCR
         // service rather than rejected here.
         String businessObject = String.valueOf(parameter.get(KEY_BUSINESS));
         String templateNumber = String.valueOf(parameter.get(KEY_NUMBER));
         String imageData = String.valueOf(parameter.get(KEY_BASE64));

         // image data is always passed as base64
         final String fileType = "C";

         String traceId = RequestContext.get().getTraceId();
         // Only the first 199 characters of a long image string are logged; for a 5000-character
         // payload the log holds characters 0 to 198, while strings of up to 200 characters are
         // logged whole.
         log.info(traceId + " traceId-视觉识别开放平台API调用-start params: businessObject:" + businessObject + " - templateNumber:" + templateNumber + " - imageData:" + (StringUtils.isEmpty(imageData) ? imageData : (imageData.length() > 200) ? imageData.substring(0, 199) : imageData));

         OcrServiceImpl ocrService = new OcrServiceImpl();

         String resultStr = ocrService.ocrImage(businessObject, templateNumber, imageData, fileType);
       AlgoResultData resultData = JSONObject.parseObject(resultStr, AlgoResultData.class);

         // Success depends only on the algorithm error code equalling OCR_ALGO_OK; the code,
         // description and data are copied unchanged either way.
         result.setSuccess(resultData.getErrorCode() == OcrConstant.OCR_ALGO_OK);
         result.setErrorCode(String.valueOf(resultData.getErrorCode()));
         result.setMessage(resultData.getDescription());
         result.setData(resultData.getData());

         log.info(traceId + " traceId-视觉识别开放平台API调用 - 识别结果: " + resultStr);

   }

}
