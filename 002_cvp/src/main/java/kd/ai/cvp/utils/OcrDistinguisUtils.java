/*
 * Sends a stored attachment to an OCR algorithm service and reshapes the reply for a recognition
 * plan. Both recognition entry points follow the same steps: they read the file from the
 * attachment service, turn a PDF into a compressed image of its first page or compress an image
 * directly, and post it as Base64 form data or as a file part. The parsed reply then goes to
 * setAlgoResultData. That method maps plain fields through getDataMap and table rows through
 * ListToObj, and both use the plan's per-template field mappings from getTempaltePlanConfig.
 * getAlgoResultData works on a raw reply string instead: it removes empty table rows and adds
 * header rows.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushComFileTypeEnum;
import kd.ai.cvp.common.Enum.code.AlgoInfoConvertRecognizeEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * OCR识别工具类
 */
public class OcrDistinguisUtils {

    private static Log logger = LogFactory.getLog(OcrDistinguisUtils.class);

    /**
     * 自定义模板调用算法端识别
     *
     * @param businessobject 当前识别计划业务实体
     * @param templateNumber 模版标识
     * @param imagePath      待识别文件路径
     */
    public static AlgoResultDataVO distinguishOcrImage(String businessobject, String templateNumber, String imagePath) {
        AlgoResultDataVO resultData;
        // Kept outside the try so the catch can log the raw reply; it is still null when the
        // failure happens before the post.
        String result = null;
        // 附件文件输入流
        InputStream originInputStream = null;
        // All four streams are declared before the try so the finally block can close each one
        // whatever step fails; streams that were never opened stay null.
        InputStream pdfFirstInputStream = null;
        // PDF转换后的图片流
        InputStream imageInputStream = null;
        // 压缩流
        InputStream zipImageInputStream = null;
        try {
            List<NameValuePair> list = new ArrayList<>(3);
            if (StringUtils.isEmpty(imagePath)) {
                throw new KDBizException("待识别文件不存在，请稍后重试");
            }
            // Takes the text after the last dot, e.g. "scan/a.PDF" gives "PDF"; a path with no dot
            // yields the whole path, since lastIndexOf returns -1 and -1 + 1 is 0.
            String suffixStr = imagePath.substring(imagePath.lastIndexOf('.') + 1);
            String base64 = null;
            originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath);
            // PDF is matched ignoring case; image types are matched by lowercasing the suffix and
            // checking it against the comma-separated values of the IMAGE entry.
            if (suffixStr.equalsIgnoreCase(DistingushComFileTypeEnum.PDF.getVlaue())) {
                // 如果为PDF格式， 获取PDF文件第一页数据
                pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                // PDF转为image,之后进行压缩
                imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream, false);
                base64 = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
            } else if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
                // 图片转base64
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream, true);
                base64 = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
            }
            // The template's algoid field is sent as the ocrId form value next to the Base64
            // image.
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            list.add(new BasicNameValuePair("imageBase64", base64));
            list.add(new BasicNameValuePair("ocrId", String.valueOf(template.get("algoid"))));
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            // Posts the form to the template recognition endpoint; the reply is parsed into
            // OcrAlgoDistingshInfo.
            result = OcrHttpClientUtils.kdCloudHttpClientPost("/template/recognize", httpEntity);
            OcrAlgoDistingshInfo info = JSON.parseObject(result, OcrAlgoDistingshInfo.class);
            // A non-OK code becomes an exception carrying the mapped message from
            // AlgoInfoConvertRecognizeEnum when one exists, or else the service's own description;
            // the catch below turns it into an error VO.
            if (info.getErrorCode() != OcrConstant.OCR_ALGO_OK) {
                String message = AlgoInfoConvertRecognizeEnum.getMessage(info.getErrorCode());
                if (StringUtils.isNotEmpty(message)) {
                    throw new KDBizException(message);
                }
                throw new KDBizException(info.getDescription());
            }
            // Only reached with an OK code, so setAlgoResultData always takes its success branch
            // on this path.
            resultData = setAlgoResultData(businessobject, template, info);
        } catch (Exception e) {
            // Every exception, including the checks above, ends as an error VO with its message,
            // or with a fixed text when the message is null; nothing is rethrown.
            resultData = AlgoResultDataVO.resultError(e.getMessage() != null ? e.getMessage() : "OCR Algo Exception");
            logger.error(String.format("模版编号：%s - 自定义模板算法端识别异常,识别结果为: %s", templateNumber, result));
        } finally {
            // Each stream is closed separately, so the order does not matter, and streams that
            // were never opened are passed in as null.
            StreamHandleUtils.closeResource(originInputStream);
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
            StreamHandleUtils.closeResource(zipImageInputStream);
        }
        return resultData;

    }

    /**
     * 预置模板调用算法端识别
     *
     * @param businessobject 当前识别计划业务实体
     * @param templateNumber 模版标识
     * @param imagePath      待识别文件路径
     * @param api            预置算法Api
     * @param clazz          分类枚举
     */
    public static AlgoResultDataVO distinguishPersetImage(String businessobject, String templateNumber, String imagePath, String api, Class<? extends PersetEnum> clazz) {
        AlgoResultDataVO resultData;
        String fileBase64 = null;
        // 附件文件输入流
        InputStream originInputStream = null;
        InputStream pdfFirstInputStream = null;
        // PDF转换后的图片流
        InputStream imageInputStream = null;
        // 压缩流
        InputStream zipImageInputStream = null;
        try {
            if (StringUtils.isEmpty(imagePath)) {
                throw new KDBizException("待识别文件不存在，请稍后重试");
            }
            String suffixStr = imagePath.substring(imagePath.lastIndexOf('.') + 1);
            // Remembered because the bank ticket API resends the original PDF rather than the
            // rendered first page.
            boolean isPdf = false;
            originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath);
            if (suffixStr.equalsIgnoreCase(DistingushComFileTypeEnum.PDF.getVlaue())) {
                isPdf = true;
                // 如果为PDF格式， 获取PDF文件第一页数据
                pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                // PDF转为image,之后进行压缩
                imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);
                // 直接压缩image
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream, false);
            } else if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream, true);
            }
            HttpEntity httpEntity;
            // The "/vatinvoice/recognition/five" API takes the compressed image as a multipart
            // field named file; every other API gets a URL-encoded form.
            if ("/vatinvoice/recognition/five".equals(api)) {
                httpEntity = OcrHttpClientUtils.getHttpFileEntity(zipImageInputStream, "file");
            } else {
                // IO 转 base64
                List<NameValuePair> list = new ArrayList<>(2);
                // Without a compressed stream, fileBase64 stays null.
                if (zipImageInputStream != null) {
                    fileBase64 = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
                }
                if ("/presetocr/idcard/recognize".equals(api)) {
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                    // The card side comes from the enum class passed in: IDCFEnum gives FRONT,
                    // IDCBEnum gives BACK, and any other class leaves it null.
                    String cardSide = null;
                    if (IDCFEnum.class.equals(clazz)) {
                        cardSide = "FRONT";
                    } else if (IDCBEnum.class.equals(clazz)) {
                        cardSide = "BACK";
                    }
                    list.add(new BasicNameValuePair("cardSide", cardSide));
                } else if ("/template/bankTicket".equals(api) || "/presetocr/general/spotting".equals(api)) {
                    // For a PDF sent to bank ticket recognition, the whole original file is
                    // reopened and encoded instead of the first-page image. The first stream is
                    // closed before it is replaced, because the finally block only sees the new
                    // one.
                    if ("/template/bankTicket".equals(api) && isPdf) {
                        StreamHandleUtils.closeResource(originInputStream);
                        originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath);
                        fileBase64 = OcrControlUtils.getFileBase64ByIO(originInputStream);
                    }
                    list.add(new BasicNameValuePair("imageBase64", fileBase64));
                } else {
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                }
                httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            }
            // Returns an OcrAlgoDistingshInfo, the same type the custom path parses, so
            // setAlgoResultData serves both paths. Its error code is not checked here, so failures
            // come back through setAlgoResultData's else branch.
            OcrAlgoDistingshInfo responseVO = PresetTemplateUtils.persetDataChangeByBase64(httpEntity, api, clazz);
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            resultData = setAlgoResultData(businessobject, template, responseVO);
        } catch (Exception e) {
            // Unlike the custom path, the exception message is only logged; callers always receive
            // the fixed text.
            resultData = AlgoResultDataVO.resultError("OCR Exception");
            logger.error("预置模板识别异常: " + e.getMessage(), e);
        } finally {
            StreamHandleUtils.closeResource(originInputStream);
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
            StreamHandleUtils.closeResource(zipImageInputStream);
        }
        return resultData;
    }

    /**
     * @param businessobject 当前识别计划业务实体
     * @param template       识别模板实体对象
     * @param info           识别返回实体,该识别结果包含了 识别成功或失败 的情况
     * @return 算法端返回VO
     */
    public static AlgoResultDataVO setAlgoResultData(String businessobject, DynamicObject template, OcrAlgoDistingshInfo info) {
        AlgoResultDataVO resultData;
        Map<String, Object> ocrInfo = new HashMap<>(16);
        // On success, plain fields go under textOcr and, only when the reply has tables,
        // configured rows go under tablesOcr; otherwise the service's code and description are
        // passed through.
        if (info.getErrorCode() == OcrConstant.OCR_ALGO_OK) {
            // 根据当前计划及模板字段映射关系确定返回业务层具体Value
            List<Map<String, String>> fieldConfigs = getTempaltePlanConfig(businessobject, template);
            AlgoData data = info.getData();
            OcrResult ocrResult = data.getOcrResult();
            Map<String, Object> recognitionArea = ocrResult.getRecognitionArea();
            // 提取出识别出的参数
            Map<String, Object> text = getDataMap(fieldConfigs, recognitionArea);
            ocrInfo.put("textOcr", text);
            Map<String, List<List<Object>>> tables = ocrResult.getTable();
            // With no tables in the reply the tablesOcr key is absent, not empty.
            if (tables != null) {
                Map<String, List<Map<String, Object>>> configuredTables = ListToObj(businessobject, data, template, fieldConfigs);
                ocrInfo.put("tablesOcr", configuredTables);
            }
            resultData = new AlgoResultDataVO(OcrCommon.ResCode.OK, "OCR success", ocrInfo);
        } else {
            resultData = new AlgoResultDataVO(info.getErrorCode(), info.getDescription());
        }
        return resultData;
    }


    /**
     * 根据业务实体及模板获取模板配置字段信息
     *
     * @param businessobject 业务实体标识
     * @param template       识别模板实体对象
     * @return 返回当前识别配置影响关系Map数据
     */
    public static List<Map<String, String>> getTempaltePlanConfig(String businessobject, DynamicObject template) {
        // The plan's templateconfig JSON is keyed by the template primary key as text, e.g. pk
        // 1001 is looked up as "1001". Its value is parsed again through toString into
        // OcrPlanTemplateField, whose value list holds the field mappings. A template absent from
        // the config leaves planConfig null, and the toString call then throws.
        DynamicObject plan = OcrControlUtils.getObjByPlanBusinessObject(businessobject);
        String configStr = (String) plan.get("templateconfig");
        JSONObject configMap = JSON.parseObject(configStr);
        String templateId = String.valueOf(template.getPkValue());
        Map<String, Object> planConfig = (Map<String, Object>) configMap.get(templateId);
        OcrPlanTemplateField ocrPlanConfigField = JSON.parseObject(planConfig.toString(), OcrPlanTemplateField.class);
        return ocrPlanConfigField.getValue();
    }

    /**
     * 提取出业务实体所配置模板的普通字段数据
     *
     * @param fieldConfigs    当前识别计划获取模板字段配置信息
     * @param recognitionArea 自定义模板识别普通字段数据
     * @return 计划中配置模板字段数据
     */
    public static Map<String, Object> getDataMap(List<Map<String, String>> fieldConfigs, Map<String, Object> recognitionArea) {
        Map<String, Object> text = new HashMap<>(16);
        // Each mapping is read as one entry, from algorithm field key to business field key, using
        // its first key; an empty mapping throws. E.g. {"invoiceNo":"billno"} with recognitionArea
        // {"invoiceNo":"A1"} yields {"billno":"A1"}. Keys missing from the result are skipped, and
        // two mappings to the same business key keep the later value.
        for (Map<String, String> fieldMapping : fieldConfigs) {
            String key = fieldMapping.keySet().toArray(new String[0])[0];
            if (recognitionArea.containsKey(key)) {
                text.put(fieldMapping.get(key), recognitionArea.get(key));
            }

        }
        // Mappings with an empty business key all collect under "" and are discarded here.
        text.remove("");
        return text;
    }


    /**
     * 根据计划配置规则将List 转为 Object
     *
     * @param businessobjectStr 当前识别计划业务实体标识
     * @param data              算法端返回实体
     * @param template          当前识别模板业务对象
     * @param configs           当前识别计划模板字段配置关系
     * @return 当前识别计划模板识别表格配置规则
     */
    private static Map<String, List<Map<String, Object>>> ListToObj(String businessobjectStr, AlgoData data, DynamicObject template, List<Map<String, String>> configs) {
        // 模板配置信息
        String templateConfigStr = template.getString("temptageinfo");
        // Table names and column names come from the template's temptageinfo JSON, not from the
        // reply, so reply tables the template does not define are ignored.
        TemplateDistInfo templateDistInfo = JSON.parseObject(templateConfigStr, TemplateDistInfo.class);
        // 表格字段数据
        List<Table> templateTables = templateDistInfo.getDistinguishPos().getTable();
        Map<String, List<Map<String, Object>>> tables = new HashMap<>(3);
        Map<String, List<List<Object>>> infoTables = data.getOcrResult().getTable();
        for (Table table : templateTables) {
            List<Map<String, Object>> list = new ArrayList<>(templateTables.size());
            // 获取算法端输出结果中当前表格的所有行
            List<List<Object>> hangValues = infoTables.get(table.getTableName());
            // A template table missing from the reply gets no entry at all, whereas one whose rows
            // are all filtered out maps to an empty list.
            if (hangValues == null) {
                continue;
            }
            // 表格列名集合
            List<String> fields = table.getTableListName();
            for (int i = 0; i < hangValues.size(); i++) {
                // 获取当前配置表的字段数据
                Map<String, Object> rowFields = new HashMap<>(templateTables.size());
                // 获取当前表格行数据项目中 字段object 对象
                for (int j = 0; j < fields.size(); j++) {
                    // Cells are matched to columns by position under "table.column" keys. A row
                    // shorter than the column list fills the rest with null, and extra cells are
                    // ignored. E.g. table t1 with columns [amt, qty] and row ["5"] gives
                    // {"t1.amt":"5","t1.qty":null}.
                    rowFields.put(table.getTableName() + "." + fields.get(j), j < hangValues.get(i).size() ? hangValues.get(i).get(j) : null);
                }

                // 根据用户计划配置当前表数据
                Map<String, Object> config_Object = new HashMap<>(fields.size());
                // Plan mappings keyed by these qualified names rename the cells, e.g. "t1.amt"
                // mapped to "amount" gives {"amount":"5"}. Mappings with an empty target are
                // skipped, and so are plain-field mappings whose keys never match a column.
                for (Map<String, String> configMap : configs) {
                    String key = configMap.keySet().toArray(new String[0])[0];
                    String fieldkey = configMap.get(key);
                    if (rowFields.containsKey(key)) {
                        if (StringUtils.isNotEmpty(fieldkey)) {
                            config_Object.put(fieldkey, rowFields.get(key));
                        }
                    }
                }
                Collection<Object> objValues = config_Object.values();
                int nullCount = 0;
                // A row is kept only if at least one mapping applied and at least one mapped value
                // is non-blank; rows whose values are all blank are dropped.
                for (Object v : objValues) {
                    if (StringUtils.isBlank(v)) {
                        nullCount++;
                    }
                }
                config_Object.remove("");
                if (nullCount != objValues.size() && !config_Object.isEmpty()) {
                    list.add(config_Object);
                }
            }
            tables.put(table.getTableName(), list);
        }
        return tables;
    }

    /**
     * Parses a raw reply by request type: preset replies map directly onto AlgoResultData, custom
     * replies are checked, trimmed and reshaped, and any other type returns null.
     */
    public static AlgoResultData getAlgoResultData(String templateNumber, int requestType, String respStr) {
        AlgoResultData resultData = null;
        if (OcrCommon.AlgoParam.REQUEST_TYPE_PRESET == requestType) {
            resultData = JSON.parseObject(respStr, AlgoResultData.class);
        } else if (OcrCommon.AlgoParam.REQUEST_TYPE_CUSTOM == requestType) {
            OcrAlgoDistingshInfo info = JSON.parseObject(respStr, OcrAlgoDistingshInfo.class);
            // A failed custom reply is logged with the request's trace id and returned with its
            // code and description, skipping the table processing.
            if (info.getErrorCode() != OcrConstant.OCR_ALGO_OK) {
                logger.error(String.format("算法识别异常：traceId:%s ,算法返回信息：%s", RequestContext.get().getTraceId(), respStr));
                return new AlgoResultData(info.getRequestId(), info.getErrorCode(), info.getDescription());
            }
            // Clearing the general table result list keeps it out of the OcrResult that is
            // returned.
            info.getData().getOcrResult().setOcrGeneralTableResultList(null);
            // 整理识别算法表格数据
            Map<String, List<List<Object>>> infoTables = info.getData().getOcrResult().getTable();
            if (infoTables != null) {
                DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
                // 模板配置信息
                String templateConfigStr = template.getString("temptageinfo");
                TemplateDistInfo templateDistInfo = JSON.parseObject(templateConfigStr, TemplateDistInfo.class);
                // 表格字段数据
                List<Table> templateTables = templateDistInfo.getDistinguishPos().getTable();
                // Tables are edited in place inside the parsed reply, so the returned OcrResult
                // carries the cleaned rows with their headers.
                for (Table table : templateTables) {
                    String tableName = table.getTableName();
                    List<String> headStrs = table.getTableListName();
                    List<Object> headList = new ArrayList<>(headStrs.size());
                    headList.addAll(headStrs);
                    List<List<Object>> tableData = infoTables.get(tableName);
                    if (tableData == null) {
                        continue;
                    }
                    int nullCount = 0;
                    // 对当前识别表格项进行清洗,如果当前行全部为空,则移除
                    Iterator<List<Object>> it = tableData.listIterator();
                    while (it.hasNext()) {
                        List<Object> row = it.next();
                        for (Object cell : row) {
                            if (StringUtils.isBlank(cell)) {
                                nullCount++;
                            }
                        }
                        if (nullCount == row.size()) {
                            it.remove();
                        }
                        nullCount = 0;
                    }
                    // Column names are inserted as row 0 after cleaning, so the header row itself
                    // is never checked for blanks.
                    tableData.add(0, headList);
                }
            }
            resultData = new AlgoResultData(info.getRequestId(), info.getErrorCode(), info.getDescription(), info.getData().getOcrResult());
        }
        return resultData;
    }
}
