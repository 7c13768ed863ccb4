/*
 * Sends an image to preset OCR recognition services over HTTP and turns the JSON reply into
 * recognition results shown in a form view's custom control. persetDistinguishTest builds the
 * request body for the chosen API path, and persetDataChangeByBase64 posts it and parses the reply
 * twice: once for the raw data and once through algoInfoConvert. algoInfoConvert picks a converter
 * by enum class name and runs it through handleAlgoResultFunc, which branches on the reply's error
 * code. The default converter relies on getOneData, which renames algorithm keys to display keys
 * by reflectively calling getValue on the given PersetEnum class. persetDistinguish is a separate,
 * shorter path that decodes Unicode escapes and maps keys inline.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.KdResultVO;
import kd.ai.cvp.entity.OcrPersetAlgoResponseVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 官方预制模板数据处理
 */
public class PresetTemplateUtils {
    private static Log log = LogFactory.getLog(PresetTemplateUtils.class);

    private PresetTemplateUtils() {
    }

    /**
     * 预置模板测试识别，结果回写到页面自定义控件
     *
     * @param view
     * @param number
     * @param api
     * @param clazz
     * @throws Exception
     */
    public static void persetDistinguishTest(IFormView view, String number, String api, Class<? extends PersetEnum> clazz) throws Exception {

        // The image to recognize must already be in the page cache as a Base64 string under
        // "base64Str".
        String fileBase64 = view.getPageCache().get("base64Str");

        InputStream in = null;
        try {
            HttpEntity httpEntity = null;

            // The invoice API takes the decoded bytes as a multipart file part named "file"; every
            // other API takes a URL-encoded form with the Base64 text.
            if ("/vatinvoice/recognition/five".equals(api)) {
                in = OcrControlUtils.getByteArrayInputStreamByBase64(fileBase64);
                httpEntity = OcrHttpClientUtils.getHttpFileEntity(in, "file");
            } else {
                List<NameValuePair> list = new ArrayList<>(2);
                if ("/presetocr/idcard/recognize".equals(api)) {//身份证

                    list.add(new BasicNameValuePair("imageData", fileBase64));
                    String cardSide = null;
                    // The enum class decides the card side; any other class leaves cardSide null.
                    if (IDCFEnum.class.equals(clazz)) {
                        cardSide = "FRONT";
                    } else if (IDCBEnum.class.equals(clazz)) {
                        cardSide = "BACK";
                    }
                    list.add(new BasicNameValuePair("cardSide", cardSide));
                } else if ("/template/bankTicket".equals(api) || "/presetocr/general/spotting".equals(api)) {//银行回单/表格文字识别

                    list.add(new BasicNameValuePair("imageBase64", fileBase64));
                } else {

                    list.add(new BasicNameValuePair("imageData", fileBase64));
                }
                // Form fields are encoded as UTF-8 so the Base64 value and parameter names go over
                // the wire unchanged.
                httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            }

            // Posts the entity and returns converted results, with the raw algorithm data attached
            // only on success.
            OcrAlgoDistingshInfo reps = persetDataChangeByBase64(httpEntity, api, clazz);

            int errorCode = reps.getErrorCode();
            if (OcrConstant.OCR_ALGO_OK == errorCode) {
                // The raw data is put under jsonData before originalData is blanked on the same
                // object. This order keeps the raw payload in the output while ocrData does not
                // carry it a second time.
                HashMap<String, Object> toWeb = new HashMap<>(2);
                toWeb.put("jsonData", reps.getData().getOriginalData());//原始数据
                reps.getData().setOriginalData("");
                toWeb.put("ocrData", reps.getData());
                OcrControlUtils.setCustomcontrolData(view, "customtexttable", "modelTest", toWeb);
            } else {
                // Failures are logged with the request trace id and the full reply, and only the
                // description is shown on the page.
                log.error(String.format("OCR 预置模版测试功能，算法返回异常,traceId:%s ,信息：%s", RequestContext.get().getTraceId(), SerializationUtils.toJsonString(reps)));
                OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", reps.getDescription());
            }
        } finally {
            // Only the invoice branch opens a stream, so in is null on the form-encoded paths.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * 方法统一，公用
     *
     * @param httpEntity
     * @param api
     * @param clazz
     * @return
     * @throws Exception
     */
    public static OcrAlgoDistingshInfo persetDataChangeByBase64(HttpEntity httpEntity, String api, Class<? extends PersetEnum> clazz) throws Exception {

        //结果
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(api, httpEntity);
        //原始数据
        Object originData = preHandleJsonData(resultStr);

        //元素类型，调整
        OcrAlgoDistingshInfo algoInfo = algoInfoConvert(clazz, resultStr);
        //添加原始数据
        if (algoInfo.getErrorCode() == OcrConstant.OCR_ALGO_OK && algoInfo.getData() != null) {
            // resultStr is parsed separately for the raw data, so originData keeps the invoiceType
            // and sealFlag keys that getOneData removes from its own parsed copy.
            algoInfo.getData().setOriginalData(originData);
        }
        return algoInfo;
    }


    /**
     * Returns the data field of a successful reply, or null when the error code is not
     * OCR_ALGO_OK.
     */
    private static Object preHandleJsonData(String resultStr) {
        OcrPersetAlgoResponseVO algoVO = JSON.parseObject(resultStr, OcrPersetAlgoResponseVO.class);
        int errorCode = algoVO.getErrorCode();
        if (OcrConstant.OCR_ALGO_OK == errorCode) {
            return algoVO.getData();
        } else {
            return null;
        }
    }

    /**
     * 算法结果转换
     *
     * @param clazz
     * @param resultStr
     * @return
     */
    public static OcrAlgoDistingshInfo algoInfoConvert(Class<? extends PersetEnum> clazz, String resultStr) {
        BiFunction<Object, Class<? extends PersetEnum>, OcrAlgoDistingshInfo> convertFunc;
        // Only an exact match on the fully qualified GeneralTablePresetEnum name selects the table
        // converter; every other enum class uses the default key mapping.
        switch (clazz.getTypeName()) {
            case ENUM_NAME_GENERALTABLEPRESETENUM:
                convertFunc = PresetTemplateUtils::algoInfoConvertForGTPFunc;
                break;
            default:
                convertFunc = PresetTemplateUtils::algoInfoConvertDefault;
                break;
        }
        // The chosen converter runs only when the reply's error code is OCR_ALGO_OK;
        // handleAlgoResultFunc builds error results without it.
        return handleAlgoResultFunc(convertFunc, resultStr, clazz);
    }

    /**
     * 返回值处理：表格文字识别
     *
     * @param algoVOObj
     * @param clazz
     * @return
     */
    private static OcrAlgoDistingshInfo algoInfoConvertForGTPFunc(Object algoVOObj, Class<? extends PersetEnum> clazz) {
        AlgoData algoData = null;
        OcrPersetAlgoResponseVO algoVO = (OcrPersetAlgoResponseVO) algoVOObj;
        try {
            // Table recognition returns rows of cells, so data is stored unchanged as a raw List;
            // a non-list value fails the cast and is reported as a server error.
            Object data = algoVO.getData();
            //二维数组
            OcrResult ocrResult = new OcrResult();
            ocrResult.setOcrGeneralTableResultList((List) data);
            algoData = new AlgoData();
            algoData.setOcrResult(ocrResult);
        } catch (Exception e) {
            // Any failure while wrapping the table data becomes a localized business exception
            // instead of a partial result.
            throw new KDBizException(ResManager.loadKDString("服务器异常，请稍后再试。", "PresetTemplateUtils_02", "ai-cvp"));
        }
        return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), algoData, algoVO.getErrorCode());
    }

    /**
     * 返回值处理：原方法
     *
     * @param algoVOObj
     * @param clazz     元素
     * @return
     */
    private static OcrAlgoDistingshInfo algoInfoConvertDefault(Object algoVOObj, Class<? extends PersetEnum> clazz) {
        AlgoData algoData = null;
        OcrPersetAlgoResponseVO algoVO = (OcrPersetAlgoResponseVO) algoVOObj;
        try {
            Object data = algoVO.getData();
            // A JSONObject reply is either the fields themselves or an object wrapping them under
            // "resource"; either way one object reaches getOneData.
            if (data instanceof JSONObject) {
                //目的：兼容识别#resource 与识别#结果集合
                JSONObject dataMap = (JSONObject) data;
                if (dataMap.containsKey("resource")) {
                    JSONObject resource = (JSONObject) dataMap.get("resource");
                    algoVO = getOneData(algoVO, clazz, resource);
                } else {
                    algoVO = getOneData(algoVO, clazz, dataMap);
                }
            } else if (data instanceof JSONArray) {
                //兼容算法返回为JSONArray类型的结果
                JSONArray dataArray = (JSONArray) data;
                // Each element goes through getOneData, which replaces the response's data every
                // time, so the result comes from the last element of the array.
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject obj = (JSONObject) dataArray.get(i);
                    algoVO = getOneData(algoVO, clazz, obj);
                }
            }
            // After getOneData the data field holds an AlgoData; if data was neither an object nor
            // an array, this cast decides the outcome, and a failing cast is reported as a server
            // error.
            algoData = (AlgoData) algoVO.getData();
        } catch (Exception e) {
            // Exceptions from the reflection in getOneData or from the casts are all reported as
            // one generic server error.
            throw new KDBizException("服务器异常，请稍后再试。");
        }
        return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), algoData, algoVO.getErrorCode());
    }


    /**
     * Parses the reply into OcrPersetAlgoResponseVO and chooses one of three results from its
     * error code; only the success branch calls the converter.
     */
    private static OcrAlgoDistingshInfo handleAlgoResultFunc(BiFunction<Object, Class<? extends PersetEnum>, OcrAlgoDistingshInfo> func, String resultStr, Class<? extends PersetEnum> clazz) {
        OcrPersetAlgoResponseVO algoVO = JSON.parseObject(resultStr, OcrPersetAlgoResponseVO.class);
        int errorCode = algoVO.getErrorCode();


        if (OcrConstant.OCR_ALGO_OK == errorCode) {
            log.info(String.format("OCR 云平台调用算法识别服务成功: serverName：%s,traceId:%s , errorCode:%s : message:%s", (clazz != null ? clazz.getName() : "GTPEnum"), algoVO.getRequestId(), algoVO.getErrorCode(), algoVO.getDescription()));
            return func.apply(algoVO, clazz);
        } else if (OcrConstant.KD_CLOUD_ERROR == errorCode) {
            // A platform-level error has a different reply shape, so it is parsed again as
            // KdResultVO, and the current request's trace id replaces the algorithm request id.
            log.error(String.format("OCR 云平台调用算法识别服务异常-KDCloud：traceId:%s , %s : %s", RequestContext.get().getTraceId(), clazz.getName(), resultStr));
            KdResultVO kdResult = JSON.parseObject(resultStr, KdResultVO.class);
            return new OcrAlgoDistingshInfo(RequestContext.get().getTraceId(), "KDCloud info:" + kdResult.getDescription(), null, kdResult.getErrcode());
        } else {
            // For any other algorithm error, the description and code are passed on with no data.
            log.error(String.format("OCR 算法识别服务异常：traceId:%s, %s : %s", RequestContext.get().getTraceId(), clazz.getName(), resultStr));
            return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), null, algoVO.getErrorCode());
        }
    }


    /**
     * 行驶证/关键要素
     *
     * @param responseVO
     * @param clazz
     * @param oneObj
     * @return
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static OcrPersetAlgoResponseVO getOneData(OcrPersetAlgoResponseVO responseVO, Class<? extends PersetEnum> clazz, JSONObject oneObj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Some services nest the fields under "recongnizeDetail"; that inner object becomes the
        // one mapped.
        if (oneObj.containsKey("recongnizeDetail")) {
            oneObj = (JSONObject) oneObj.get("recongnizeDetail");
        }

        //去除不需要展示的属性
        oneObj.remove("invoiceType");
        // These keys are removed from the JSON object passed in, so the caller's object is changed
        // too.
        oneObj.remove("sealFlag");

        Set<String> keys = oneObj.keySet();

        Map<String, Object> ocrData = new HashMap<>(keys.size());
        if (clazz != null) {
            // getValue(String) is looked up on the enum class and invoked on its first constant,
            // so the enum must declare at least one constant; a key it maps to null is dropped.
            Method method = clazz.getDeclaredMethod("getValue", String.class);
            Object[] enumConstants = clazz.getEnumConstants();
            Object enumConstant = enumConstants[0];

            for (String key : keys) {
                Object value = method.invoke(enumConstant, key);
                if (value != null) {
                    ocrData.put(String.valueOf(value), oneObj.get(key));
                }
            }
            // When no key maps, every display key of the enum is added with a null value so the
            // page still shows each field, empty.
            if (ocrData.size() <= 0) {
                PersetEnum[] persetEnums = clazz.getEnumConstants();
                for (PersetEnum e : persetEnums) {
                    ocrData.put(e.getValue(), null);
                }
            }
        }
        OcrResult ocrResult = new OcrResult(ocrData);
        AlgoData algoData = new AlgoData(ocrResult);
        //封装结果
        responseVO.setData(algoData);
        // The same response object is returned with its data replaced by the new AlgoData, which
        // is why repeated calls keep only the last result.
        return responseVO;
    }

    /**
     * ocr v2 识别服务
     */
    public static void persetDistinguish(IFormView view, String rImageBase64, String api, Class<? extends PersetEnum> clazz) throws Exception {

        // This path always sends the image as the imageData form field, whatever the API.
        List<NameValuePair> list = new ArrayList<>(2);
        list.add(new BasicNameValuePair("imageData", rImageBase64));
        HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(api, httpEntity);
        // Unicode escape sequences in the reply are decoded before JSON parsing, unlike the
        // persetDataChangeByBase64 path.
        String unicodeDecode = OcrControlUtils.unicodeDecode(resultStr);
        OcrPersetAlgoResponseVO reps = JSON.parseObject(unicodeDecode, OcrPersetAlgoResponseVO.class);
        int errorCode = reps.getErrorCode();
        if (OcrConstant.OCR_ALGO_OK == errorCode) {
            Object data = reps.getData();
            HashMap<String, Object> toWeb = new HashMap<>(2);
            // Only an object reply is mapped; any other data type leaves toWeb empty, and that
            // empty map is still sent as modelTest.
            if (data instanceof JSONObject) {
                JSONObject dataMap = (JSONObject) data;
                Set<String> keys = dataMap.keySet();
                HashMap<String, Object> ocrData = new HashMap<>(keys.size());
                Method method = clazz.getDeclaredMethod("getValue", String.class);
                Object[] enumConstants = clazz.getEnumConstants();
                // Keys are renamed through the enum's getValue on its first constant, as in
                // getOneData but without the "recongnizeDetail", key-removal and empty-field
                // steps.
                Object enumConstant = enumConstants[0];
                for (String key : keys) {
                    Object value = method.invoke(enumConstant, key);
                    if (value != null) {
                        ocrData.put(String.valueOf(value), dataMap.get(key));
                    }
                }
                OcrResult ocrResult = new OcrResult(ocrData);
                toWeb.put("ocrData", new AlgoData(ocrResult));
            }
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "modelTest", toWeb);
        } else {
            // On an error code the reply's description goes to the control as errorMessage instead
            // of recognition data.
            String description = reps.getDescription();
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", description);
        }
    }


    /**
     * 表格文字识别预置枚举类名
     */
    private static final String ENUM_NAME_GENERALTABLEPRESETENUM = "kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum";

}
