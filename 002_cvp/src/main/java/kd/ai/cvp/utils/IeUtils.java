/*
 * Drives the information-extraction page through its custom control "customtda". customOperate
 * takes each front-end event name and argument string, sends it to a private handler, and each
 * handler replies by pushing data back to that control. Starting an extraction stages the uploaded
 * file in LocalTempFileCache and works out the page set. In business mode it also checks the
 * license and writes a "running" cvp_ie_history row after posting the file to the remote
 * createTask endpoint. Polling, history and import read that row, or in test mode the remote
 * result, and add image URLs and field order from the mould plan and cvp_ie_relateconfig.
 * initCustom caches the plan id under pageId+"_planId", which test-mode polling reads later.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.ai.cvp.common.Enum.IeSelectRangeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.IeCommon;
import kd.ai.cvp.common.IeRecognizeVO;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.TieShowF7ResultVO;
import kd.ai.cvp.entity.TieShowF7VO;
import kd.ai.cvp.entity.ie.ExtractSeq;
import kd.ai.cvp.entity.ie.IeInitCustomVO;
import kd.ai.cvp.entity.ie.PageSelection;
import kd.ai.cvp.entity.ie.StartExtract;
import kd.ai.cvp.entity.ie.TieCustomOpResult;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieExtractResult;
import kd.ai.cvp.entity.ie.TieHistory;
import kd.ai.cvp.entity.ie.TieImportExtractResult;
import kd.ai.cvp.entity.ie.TieImportExtractVO;
import kd.ai.cvp.entity.ie.TieRelateConfigField;
import kd.ai.cvp.entity.ie.TieSaveExtractResultVO;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.TiePullResultService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static helper class with no instance state. The shared state it uses lives in the page cache,
 * the form show parameters and the cvp_ie_history and cvp_tda_task_image entities.
 */
public class IeUtils {

    /**
     * Throws instead of building an instance, so even a reflective call to the constructor fails.
     */
    private IeUtils() {
        throw new KDBizException("tools class should not init by Constructors.");
    }

    private static Log logger = LogFactory.getLog(IeUtils.class);

    /**
     * Passed only as the timeout argument of saveAsFullUrl in getTempUrl, so it sets how long
     * test-mode images stay in the temp file cache.
     */
    private static final int TIMEOUT = 86400;

    /**
     * Sent to the control under "startExtract" when staging or validating the file fails,
     * including a bad page range.
     */
    private static final String VALID_FILE_ERROR = "validFileError";

    /**
     * Sent under "startExtract" when the license check returns false or throws a KDBizException,
     * which happens only in business mode.
     */
    private static final String VALID_LICENSE_ERROR = "validLicenseError";

    /**
     * Sent under "startExtract" when getAlgoResult returns an empty map.
     */
    private static final String SYSTEM_ERROR = "systemError";

    private static final String APP_PLUGIN = "ai-cvp-plugin";

    /**
     * Form id that showF7 opens for the "currency" type. It is public, so other classes can read
     * the same id.
     */
    public static final String GET_CURRENCY_BILLFORMID = "bd_currency";

    // F7 基础资料动作标识
    public static final String SHOW_F7_ACTIONID = "showF7ActionId";

    /**
     * Dispatches one control event by name. If OcrControlUtils.checkWebStatus returns true,
     * nothing else runs. Handlers report success themselves. Any exception they throw, including a
     * NumberFormatException from a non-numeric id argument, is caught below. The catch shows the
     * message, calls ensureCallNumToAlgo with false and the current trace id, and sends
     * ieBreakOff=true so the front end stops waiting for a reply.
     */
    public static void customOperate(IFormView view, String eventName, String args) {
        logger.info("IE 自定义控件操作 - 当前操作类型 ：{} ，参数：{}", eventName, args);
        if (OcrControlUtils.checkWebStatus(view, eventName, args))
            return;
        try {
            switch (eventName) {
                case "validExtractFile":
                    CommonUtil.validSelectedFile(view, args, "customtda", eventName,
                            VisualTypeEnum.INFO_EXTRACT);
                    break;
                case "showF7":
                    showF7(view, args);
                    break;
                case "startExtract":
                    startExtract(view, args);
                    break;
                case "polling":
                    pollingResult(view, args);
                    break;
                case "init":
                    initCustom(view);
                    break;
                case "getAttachmentList":
                    CommonUtil.createAttachmentList(view, args, "customtda", "getAttachmentList",
                            IeCommon.InfoExtract.TIE_FILTER_TYPES);
                    break;
                case "ie_history_task":
                    // The history events carry a bare numeric id as args, for example "1024"
                    // becomes 1024L. Text that is not a number throws and is handled by the catch
                    // below.
                    long billid = Long.parseLong(args);
                    retHistoryList(view, billid);
                    break;
                case "ie_show_task":
                    long fid = Long.parseLong(args);
                    retOneHistory(view, fid);
                    break;
                case "ie_delhistory_task":
                    long delFid = Long.parseLong(args);
                    delHistory(view, delFid);
                    break;
                case "recognize":
                    recognize(view, args);
                    break;
                case "saveExtractInfo":
                    saveExtractUpdateData(view, args);
                    break;
                case "importExtractInfo":
                    importDataToBusinessBill(view, args);
                    break;
                // An unknown event name only shows a notification. No ieBreakOff is sent in this
                // branch.
                default:
                    view.showErrorNotification("不存在【" + eventName + "】的操作命令。");
                    break;
            }
        } catch (Exception e) {
            // The message comes from whatever the handler threw. A KDBizException raised with a
            // readable text therefore reaches the user as written.
            view.showErrMessage(e.getMessage(), ResManager.loadKDString("文档信息提取异常:",
                    "InfoExtractPlugin_0", APP_PLUGIN));
            logger.error(" 自定义信息提取 控件 操作码: " + eventName + "信息提取异常: " + e.getMessage()
                    + "agrs参数: " + args, e);
            String traceId = RequestContext.get().getTraceId();
            // Called on every failed operation with false and this request's trace id, whatever
            // the event name was.
            LicenseUtils.ensureCallNumToAlgo(false, traceId, SourceTypeEnum.INFOEXTRACT);
            // Tells the front end the operation ended abnormally, so it can leave its loading
            // state.
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", true);
        }
    }

    /**
     * 功能: 展示基础资料单据列表
     *
     * @param view  组件视图
     * @param args 组件传过来的参数
     */
    private static void showF7(IFormView view, String args) {
        // An empty args string ends here with an error tip, before any JSON parsing.
        if (StringUtils.isEmpty(args)) {
            CommonUtil.errorTips(view, "必要参数为空，请联系管理员处理。", "必要参数为空，请联系管理员处理。",
                    "customtda", "showF7");
            return;
        }

        // The JSON must carry a "type" field. A missing type leaves a null switch value, which
        // throws and is caught by customOperate.
        TieShowF7VO tieShowF7VO = JSON.parseObject(args, TieShowF7VO.class);
        String type = tieShowF7VO.getType();

        // Stays null unless the type matches a supported case. At present only "currency" is
        // supported, and it maps to bd_currency.
        String basebillFromId = null;
        // 特殊类型的基础资料使用内置模型
        switch (type) {
            // 币别
            case "currency":
                basebillFromId = GET_CURRENCY_BILLFORMID;
                break;
            default:
                logger.error("不存在的F7基础资料符号");
                break;
        }

        // An unsupported type reaches this check with a null form id and is reported to the user
        // instead of opening an empty list.
        if (StringUtils.isEmpty(basebillFromId)) {
            CommonUtil.errorTips(view, "不存在的基础资料选项，请联系管理员处理。", "不存在的基础资料选项，请联系管理员处理。",
                    "customtda", "showF7");
            return;
        }

        // 得到基础资料，展示基础资料列表
        if (StringUtils.isEmpty(view.getPageId())) {
            // The page id prefixes both cache keys written below, so without it nothing could be
            // cached for the close callback.
            CommonUtil.errorTips(view, "展示基础资料列表失败，请联系管理员处理。", "页面pageid为空，无法展示基础资料。",
                    "customtda", "showF7");
            return;
        }

        // 基础资料单据实体和类型上下文，打开list用
        view.getPageCache().put(view.getPageId().concat("_").concat("billFormId"), basebillFromId);

        // Cached as JSON under pageId+"_returnEntity", next to pageId+"_billFormId", before the
        // list opens. The only field set is the type, for example {"type":"currency"}.
        TieShowF7ResultVO tieShowF7ResultVO = new TieShowF7ResultVO();
        tieShowF7ResultVO.setType(type);

        view.getPageCache().put(view.getPageId().concat("_").concat("returnEntity"),
                JSON.toJSONString(tieShowF7ResultVO));

        // Both filters must match, so the list shows only rows whose status equals "C" and whose
        // enable flag equals "1".
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(statusFilter);
        qFilters.add(enableFilter);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setQFilters(qFilters);
        // When the modal closes, the selection goes to InfoExtractPlugin with action id
        // showF7ActionId.
        openF7List(view, listFilterParameter, "kd.ai.cvp.plugin.ie.InfoExtractPlugin", basebillFromId,
                SHOW_F7_ACTIONID);
    }

    // 打开相应的基础资料
    private static void openF7List(IFormView view, ListFilterParameter listFilterParameter, String callbackClassName,
            String billformid, String actionId) {
        // Builds a single-select modal bos_listf7 lookup list for the given base-data form id,
        // 960x580 pixels, with the filters passed in. The close callback names the class and
        // action id that receive the chosen row.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(billformid);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setHasRight(true);

        // 复选框
        showParameter.setMultiSelect(false);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        showParameter.setShowQuickFilter(true);
        showParameter.setShowUsed(true);

        // F7弹出框
        showParameter.setLookUp(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");
        styleCss.setWidth("960px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setPageMode(2);
        // Without this callback the selection made in the modal would not be handed back to the
        // calling plugin.
        showParameter.setCloseCallBack(new CloseCallBack(callbackClassName, actionId));
        view.showForm(showParameter);
    }

    /**
     * 获取预调用次数
     *
     * @param traceId  调用唯一标识
     */
    private static int getAppCachePresetUseNumByTraceId(String traceId) {
        // Reads a string from the "ai-cvp" app cache keyed by trace id and parses it as an int,
        // for example "3" becomes 3. A missing or empty entry throws KDBizException. Text that is
        // not a number throws NumberFormatException from parseInt.
        IAppCache appCache = AppCache.get("ai-cvp");
        String callNumStr = appCache.get(traceId, String.class);
        logger.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
        if (!StringUtils.isEmpty(callNumStr)) {
            return Integer.parseInt(callNumStr);
        } else {
            logger.error(String.format("查询预调用量异常，traceid：%s", traceId));
            throw new KDBizException("查询预调用数据异常");
        }
    }

    /**
     * 取消指定字段的数据改变状态.
     *
     * @param view     视图
     * @param modelKey 字段标识
     */
    public static void setDataChangeFalse(IFormView view, String... modelKey) {
        // Clears the bizChanged flag for each named field, so the data entity state no longer
        // reports those fields as changed. A null varargs array does nothing. Each key is resolved
        // to its property ordinal in the model's main entity type.
        IDataModel model = view.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        // Guards a call with an explicit null array, for example setDataChangeFalse(view,
        // (String[]) null).
        if (modelKey != null) {
            Arrays.stream(modelKey).forEach(mkey -> {
                int propertyOrdinal = dataEntityType.getProperty(mkey).getOrdinal();
                model.getDataEntity().getDataEntityState().setBizChanged(propertyOrdinal, false);
            });
        }
    }

    /**
     * Steps run in a fixed order: validate the parameters, save the user's edits, build the import
     * data, return it to the parent, close the view. If the save fails, saveExtractUpdateData has
     * already notified the user, so this method just stops. A non-zero code from setAlgoResultData
     * reports failure and keeps the view open.
     */
    private static void importDataToBusinessBill(IFormView view, String args) {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", true);
            return;
        }

        TieImportExtractVO importVO = JSON.parseObject(args, TieImportExtractVO.class);
        String taskId = importVO.getTaskId();
        Object updateData = importVO.getUpdateData();
        List<Map<String, TieImportExtractResult>> importData = importVO.getImportData();
        // Returns an empty string when taskId, updateData and importData are all present. Any
        // other result is treated as an error message.
        String errorMsg = validParam(taskId, updateData, importData);

        if (!StringUtils.isEmpty(errorMsg)) {
            view.showTipNotification("导入单据失败，参数校验异常：" + errorMsg);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", true);
            return;
        }

        TieSaveExtractResultVO saveVO = new TieSaveExtractResultVO();
        saveVO.setTaskId(taskId);
        saveVO.setUpdateData(updateData);
        // Reuses the save handler by serialising a TieSaveExtractResultVO, so import and manual
        // save store the edits the same way.
        boolean saveResultFlag = saveExtractUpdateData(view, JSON.toJSONString(saveVO));

        if (!saveResultFlag) {
            return;
        }

        AlgoResultDataVO resultData = setAlgoResultData(taskId, importData);

        // Every failure from setAlgoResultData uses code 20010, and its message is added to the
        // text shown in the control.
        if (0 != resultData.getRepCode()) {
            logger.error("导入出错，请联系管理员处理。");
            OcrControlUtils.setCustomcontrolData(view, "customtda", "importExtractInfo",
                    new TieCustomOpResult(false, OcrCommon.ResCode.ERROR, "导入失败," + resultData.getRepMessage(),
                            RequestContext.get().getTraceId()));
            return;
        }

        // The parent receives the whole AlgoResultDataVO, whose data maps "textOcr" to the
        // business-field map. The success result is pushed to the control after close().
        view.returnDataToParent(SerializationUtils.toJsonString(resultData));
        view.close();
        OcrControlUtils.setCustomcontrolData(view, "customtda", "importExtractInfo",
                new TieCustomOpResult(true, OcrCommon.ResCode.OK, "成功", RequestContext.get().getTraceId()));
    }

    /**
     * Follows a chain of lookups: the history row by taskId, its business object and mould, the
     * relate config for that business object, and the mapping stored under the mould's pk. Any
     * missing link returns code 20010 with a message and null data. On success the business-field
     * map is wrapped under "textOcr" with code 0.
     */
    private static AlgoResultDataVO setAlgoResultData(String taskId,
            List<Map<String, TieImportExtractResult>> importData) {
        DynamicObject historyObj = queryHistory(taskId);

        if (null == historyObj) {
            return new AlgoResultDataVO(20010, "历史记录已被删除,导入单据失败。", null);
        }

        DynamicObject busObj = historyObj.getDynamicObject("businessobj");
        DynamicObject mouldObj = historyObj.getDynamicObject("iemould");
        if (null == busObj || null == mouldObj) {
            return new AlgoResultDataVO(20010, "业务对象为空,导入单据失败。", null);
        }

        // 查询提取关联设置信息
        DynamicObject relateConfigObj = queryRelateConfig(busObj.getPkValue());
        if (null == relateConfigObj) {
            return new AlgoResultDataVO(20010, "业务对象未做提取关联设置，请先设置。", null);
        }

        String relateConfigObjString = relateConfigObj.getString("relateconfig");
        if (StringUtils.isEmpty(relateConfigObjString)) {
            return new AlgoResultDataVO(20010, "提取关联设置中的映射关系为空,导入单据失败。", null);
        }

        JSONObject relateObj = JSON.parseObject(relateConfigObjString);
        // The relateconfig JSON is keyed by the mould pk as text. A mould with pk 1234 is looked
        // up under the key "1234".
        String templateIdStr = String.valueOf(mouldObj.getPkValue());
        if (null == relateObj.get(templateIdStr)) {
            return new AlgoResultDataVO(20010, "提取关联设置中的映射关系为空,导入单据失败。", null);
        }
        // The entry is parsed again into TieRelateConfigField. Its value list holds one-entry maps
        // from an extraction key to a business field key.
        TieRelateConfigField tieRelateConfigField =
                JSON.parseObject(relateObj.get(templateIdStr).toString(), TieRelateConfigField.class);
        List<Map<String, String>> value = tieRelateConfigField.getValue();

        // Turns the user's imported rows into values keyed by business field, using the mapping
        // list.
        Map<String, Object> extractReturnResult = getDataMap(value, importData);

        Map<String, Object> extractMap = new HashMap<>(16);
        extractMap.put("textOcr", extractReturnResult);
        return new AlgoResultDataVO(0, "导入成功", extractMap);
    }

    /**
     * Maps each extraction key to its business field. For example, the mapping
     * [{"amt":"fee"},{"no":""}] with extracted values {"amt":"100","no":"A1"} gives {"fee":"100"}.
     * The "no" entry lands under the key "" and is then removed. If two mappings point to the same
     * business field, the later one wins.
     */
    private static Map<String, Object> getDataMap(List<Map<String, String>> value,
            List<Map<String, TieImportExtractResult>> importData) {

        Map<String, Object> text = new HashMap<>(16);

        // 重构提取结果
        Map<String, String> extractResultMap = rebuildExtractResult(importData);

        for (Map<String, String> obj : value) {
            // Each mapping map is treated as holding one entry, and only the first key its keySet
            // yields is used.
            String key = obj.keySet().toArray(new String[0])[0];
            // 提取结果中存在的key取出
            boolean flag = extractResultMap.containsKey(key);
            if (flag) {
                text.put(obj.get(key), extractResultMap.get(key));
            }
        }

        // 去掉空的
        text.remove("");

        return text;
    }

    /**
     * Flattens every row map into one key-to-value map, taking each TieImportExtractResult's
     * value. If the same key appears in more than one row, the later row overwrites it. Null or
     * empty input gives an empty map.
     */
    private static Map<String, String> rebuildExtractResult(List<Map<String, TieImportExtractResult>> importData) {
        Map<String, String> map = new HashMap<>();
        if (null == importData || importData.isEmpty()) {
            return map;
        }

        importData.forEach(rowMap -> {
            Set<Map.Entry<String, TieImportExtractResult>> entries = rowMap.entrySet();

            entries.forEach(entry -> {
                TieImportExtractResult value = entry.getValue();
                map.put(entry.getKey(), value.getValue());
            });
        });
        return map;
    }

    /**
     * Loads one cvp_ie_relateconfig row for the business object pk, with only id and relateconfig
     * selected. The result is null when no row matches.
     */
    private static DynamicObject queryRelateConfig(Object pkValue) {
        QFilter filter = new QFilter("businessobj", "=", pkValue);

        QFilter[] filters = {filter};
        String selectFields = "id,relateconfig";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", selectFields, filters);
    }

    /**
     * Looks up a history row by taskid, with only the fields setAlgoResultData needs. The result
     * is null when the task's history is gone.
     */
    private static DynamicObject queryHistory(String taskId) {
        QFilter filter = new QFilter("taskid", "=", taskId);
        QFilter[] filters = {filter};
        String selectFields = "id,businessobj,iemould";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_history", selectFields, filters);
    }

    /**
     * Any of an empty taskId, a null updateData, or a null or empty importData list returns the
     * same message.
     */
    private static String validParam(String taskId, Object updateData,
            List<Map<String, TieImportExtractResult>> importData) {
        if (StringUtils.isEmpty(taskId) || Objects.isNull(updateData)
                || (null == importData || importData.isEmpty())) {
            return "必要参数为空，请联系管理员处理。";
        }
        return StringUtils.getEmpty();
    }

    /**
     * Returns true only when a history row exists for the taskId and has been saved with
     * isupdate=true and the encrypted edits. queryHistoryByLocalDb decodes those edits again.
     * Every other path shows a save-failed tip and sends ieBreakOff. Empty args sends only
     * ieBreakOff.
     */
    private static boolean saveExtractUpdateData(IFormView view, String args) {

        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", true);
            return false;
        }

        TieSaveExtractResultVO saveResultVO = JSON.parseObject(args, TieSaveExtractResultVO.class);

        // A VO with no taskId is logged and falls through to the shared failure notification
        // below.
        if (null == saveResultVO || StringUtils.isEmpty(saveResultVO.getTaskId())) {
            logger.info("待保存的对象为空，保存失败。");
        } else {
            String taskId = saveResultVO.getTaskId();
            Object updateData = saveResultVO.getUpdateData();

            QFilter taskFilter = new QFilter("taskid", "=", taskId);

            DynamicObject extractObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history",
                    "id,taskid,isupdate,updatedata", new QFilter[] {taskFilter});

            if (null != extractObj) {
                extractObj.set("isupdate", true);
                // String.valueOf turns a null updateData into the text "null" before it is
                // encrypted.
                extractObj.set("updatedata", CommonUtil.encryptString(String.valueOf(updateData)));
                SaveServiceHelper.save(new DynamicObject[] {extractObj});
                view.showSuccessNotification("保存成功");
                return true;
            } else {
                logger.info("不存在该历史记录，请核实后重试。");
            }
        }

        view.showTipNotification("保存失败");
        OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", true);
        return false;
    }

    /**
     * Sends one page region image to the remote /template/textRecognize service as a form field
     * imageBase64. The data-URL prefix is stripped first. If nothing is left after stripping,
     * nothing is sent and no reply goes to the control. An errorCode of 0 returns the recognised
     * text with the original shape id and page number. Any other code shows the service's
     * description.
     */
    private static void recognize(IFormView view, String args) throws Exception {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", true);
            return;
        }

        IeRecognizeVO ieRecognizeVO = JSON.parseObject(args, IeRecognizeVO.class);
        // The front end sends a PNG data URL, and the service is given only the base64 part after
        // the prefix.
        String requestData = ieRecognizeVO.getRequestData().replaceAll("data:image/png;base64,", "");

        if (StringUtils.isNotEmpty(requestData)) {
            List<NameValuePair> list = new ArrayList<>(4);
            list.add(new BasicNameValuePair("imageBase64", requestData));
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/textRecognize", httpEntity);
            logger.info("TIE 信息提取 - 接口:/template/textRecognize - traceId: " + RequestContext.get().getTraceId());

            Map<String, Object> resultMap = JSON.parseObject(resultStr);
            // The reply must contain a numeric errorCode. Unboxing a missing value throws, and
            // customOperate catches it.
            int errorCode = (Integer)resultMap.get("errorCode");
            if (0 == errorCode) {
                String data = resultMap.get("data").toString();
                IeRecognizeVO recognizeVO =
                        new IeRecognizeVO(ieRecognizeVO.getShapeId(), ieRecognizeVO.getPageNum(), "", data);
                OcrControlUtils.setCustomcontrolData(view, "customtda", "recognize", recognizeVO);
            } else {
                String description = (String)resultMap.get("description");
                view.showTipNotification(description);
            }
        }
    }

    /**
     * Pushes the TieCustomOpResult from doDelHistory under "ie_delhistory_task". Success and
     * refusal both travel in that result.
     */
    private static void delHistory(IFormView view, long delFid) {
        OcrControlUtils.setCustomcontrolData(view, "customtda", "ie_delhistory_task", doDelHistory(delFid));
    }

    /**
     * Deletes one history task by id. A task whose status is "running" in any letter case is
     * refused with code -1. Otherwise, in a new transaction, it deletes the cvp_ie_history row,
     * then the document at billdocpath in the attachment file service, then the task's images. An
     * exception marks the transaction for rollback and is rethrown. A missing row returns code -1
     * with a not-found message.
     */
    public static TieCustomOpResult doDelHistory(long delFid) {
        QFilter historyFilter = new QFilter("id", "=", delFid);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[] {historyFilter});
        String traceId = RequestContext.get().getTraceId();
        if (null != historyObj) {

            String status = historyObj.getString("extractstatus");

            if ("running".equalsIgnoreCase(status)) {
                String message = ResManager.loadKDString("文档信息提取任务进行中，不可删除。",
                        "InfoExtractPlugin_1", APP_PLUGIN);
                return new TieCustomOpResult(false, -1, message, traceId);
            }

            String docPath = historyObj.getString("billdocpath");
            String taskId = historyObj.getString("taskid");
            logger.info(String.format("TIE 文档信息提取，清理附件 任务ID:%s ,文档:%s ,", taskId, docPath));

            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // requiresNew opens its own transaction, and the try-with-resources closes the handle
            // even when the delete throws.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    int deletedCount = DeleteServiceHelper.delete("cvp_ie_history", new QFilter[] {historyFilter});
                    logger.info("TIE 历史记录删除结果：{}条记录被删除，taskId:{}", deletedCount, taskId);
                    fileService.delete(docPath);
                    logger.info("TIE 删除提取文档完成");
                    delImages(taskId);
                } catch (Exception ex) {
                    // Marks the transaction for rollback before rethrowing, so the row delete is
                    // not committed after a later step has failed.
                    txHandle.markRollback();
                    throw ex;
                }
            }

            String message = ResManager.loadKDString("任务删除成功。", "InfoExtractPlugin_2", APP_PLUGIN);
            return new TieCustomOpResult(true, OcrCommon.ResCode.OK, message, traceId);
        }

        String message = ResManager.loadKDString("该任务不存在，请确定该提取任务是否已被清理", "InfoExtractPlugin_3",
                APP_PLUGIN);
        return new TieCustomOpResult(false, -1, message, traceId);
    }

    /**
     * Deletes, through the image file service, every non-empty imagepath recorded in
     * cvp_tda_task_image for the task. No query result, or an empty one, only logs the start
     * message.
     */
    private static void delImages(String taskId) {
        String selectFile = "imageid,taskid,imagepath";
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection objCol =
                QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[] {filter});

        FileService imageFileService = FileServiceFactory.getImageFileService();
        logger.info("TIE 文档信息提取，开始清理提取图片 taskId:{}", taskId);
        if (null != objCol && !objCol.isEmpty()) {
            int size = objCol.size();
            objCol.forEach(image -> {
                String imagePath = image.getString("imagepath");
                if (!StringUtils.isEmpty(imagePath)) {
                    imageFileService.delete(imagePath);
                }
            });
            logger.info("TIE 文档信息提取，清理提取图片结束 taskId:{},size:{}", taskId, size);
        }
    }

    /**
     * Sends the full stored result of one history row to the control under "ie_show_task". When
     * the row is gone, it shows a tip and sends tdaBreakOff instead.
     */
    private static void retOneHistory(IFormView view, long fid) {
        TieExtractData extractData = getHistory(fid);

        if (null != extractData) {
            TieViewResult viewResult = new TieViewResult(extractData.getTaskId(), extractData.getStatus(),
                    extractData.getProgress(), extractData);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "ie_show_task", viewResult);
        } else {
            String message = ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理", "TdaInfoPlugin_1",
                    APP_PLUGIN);
            logger.info(String.format("视觉识别服务-差异分析，%s", message));
            view.showTipNotification(message);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", true);
        }
    }

    /**
     * Returns null when no cvp_ie_history row has this id. Otherwise it returns the same view that
     * polling builds.
     */
    private static TieExtractData getHistory(long fid) {
        QFilter historyFilter = new QFilter("id", "=", fid);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[] {historyFilter});
        TieExtractData extractData = null;
        if (null != historyObj) {
            extractData = queryHistoryByLocalDb(historyObj);
        }
        return extractData;
    }

    /**
     * Sends the list to the control even when it is empty, so the front end can clear its history
     * panel.
     */
    private static void retHistoryList(IFormView view, long billid) {
        List<TieHistory> tieHistories = getHistoryList(billid);

        OcrControlUtils.setCustomcontrolData(view, "customtda", "ie_history_task", tieHistories);
    }

    /**
     * Loads every history row for the business bill, newest billcreatedate first. A null date
     * becomes 0 and other dates become epoch milliseconds. Mould and creator names are read in
     * separate try blocks: if a referenced record cannot be read, the error is logged and the name
     * stays empty, and the row is still listed. No rows gives an empty list.
     */
    private static List<TieHistory> getHistoryList(long billid) {
        String selectField =
                "billno,busbillno,busbillname,billdoc,billdocpath,billcreatedate,billenddate,extractstatus,extractpages,billieresult,taskid,billid,iemould,iemould.name,businessobj,updatedata,isupdate,"
                        + "\ncreator";

        QFilter filter = new QFilter("billid", "=", billid);
        String orderBy = "billcreatedate desc";
        DynamicObject[] tasks = BusinessDataServiceHelper.load("cvp_ie_history", selectField, new QFilter[] {filter},
                orderBy);

        if (tasks != null && tasks.length > 0) {
            return Arrays.stream(tasks).map(history -> {
                String mouldName = StringUtils.getEmpty();

                try {
                    DynamicObject iemould = history.getDynamicObject("iemould");
                    if (null != iemould) {
                        mouldName = iemould.getString("name");
                    }
                } catch (Exception e) {
                    logger.error("模板已被删除", e);
                }

                String createName = StringUtils.getEmpty();

                try {
                    DynamicObject creator = history.getDynamicObject("creator");
                    if (null != creator) {
                        createName = creator.getString("name");
                    }
                } catch (Exception e) {
                    logger.error("用户已被删除", e);
                }

                return new TieHistory(String.valueOf(history.getPkValue()), history.getString("billdoc"), mouldName,
                        history.getDate("billcreatedate") != null ? history.getDate("billcreatedate").getTime() : 0,
                        history.getDate("billenddate") != null ? history.getDate("billenddate").getTime() : 0,
                        history.getString("extractpages"), history.getString("extractstatus"), createName);
            }).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Test mode ("ie_test_task") asks the remote service for the result. Every other mode reads
     * the local history row by taskId. A missing row becomes an "error" TieExtractData, so the
     * control always receives a "polling" reply.
     */
    private static void pollingResult(IFormView view, String args) throws Exception {
        String operateType = (String)view.getFormShowParameter().getCustomParam("ie_operate_type");

        // The args must be JSON containing "taskId" as a string.
        JSONObject objMap = JSON.parseObject(args);
        String taskId = (String)objMap.get("taskId");

        logger.info(String.format("IE 查询文档信息提取任务，任务ID：%s , 业务操作类型：%s ，traceId：%s", taskId, operateType,
                RequestContext.get().getTraceId()));

        TieExtractData extractData;
        if ("ie_test_task".equals(operateType)) {
            extractData = queryTieTestResult(view, taskId);
        } else {
            QFilter historyFilter = new QFilter("taskid", "=", taskId);
            DynamicObject historyObj = getTaskInfoByFilters(new QFilter[] {historyFilter});

            if (null != historyObj) {
                extractData = queryHistoryByLocalDb(historyObj);
            } else {
                extractData = new TieExtractData(RequestContext.get().getTraceId(), taskId, "error", "查询失败，不存在该记录。");
            }
        }

        TieViewResult viewResult = new TieViewResult(extractData.getTaskId(), extractData.getStatus(),
                extractData.getProgress(), extractData);
        OcrControlUtils.setCustomcontrolData(view, "customtda", "polling", viewResult);
    }

    /**
     * 功能描述: 设置测试模式下提取顺序
     *
     * @param view        - FormView
     * @param extractData - 提取数据
     */
    private static void setExtractSequence(IFormView view, TieExtractData extractData) {
        // 按方案分录设置提取顺序

        String pageId = view.getPageId();

        // Reads the plan id that initCustom cached under pageId+"_planId". queryTieTestResult
        // calls this method only after checking that this id is non-empty and that the plan
        // exists. Builds one ExtractSeq per plan entry, in entry order, and replaces the sequence
        // in extractData.
        String planId = view.getPageCache().get(pageId + "_planId");
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(planId), "cvp_ie_mouldplan",
                "id,number,entryentity.extractfield,entryentity.extractnum,entryentity.fieldtype,entryentity.fieldtype.name,entryentity.fieldtype.types");

        // Each entry needs a fieldtype reference, because its types and name are copied into the
        // sequence.
        DynamicObjectCollection entryentity = planObj.getDynamicObjectCollection("entryentity");
        List<ExtractSeq> extractSeqs = new ArrayList<>();
        entryentity.forEach(entryObj -> {
            String extractFieldName = entryObj.getString("extractfield");
            String extractnum = entryObj.getString("extractnum");
            DynamicObject ftypeObj = entryObj.getDynamicObject("fieldtype");
            ExtractSeq extractSeq = new ExtractSeq();

            extractSeq.setExtractFieldName(extractFieldName);
            extractSeq.setExtractNum(extractnum);
            extractSeq.setFieldType(ftypeObj.getString("types"));
            extractSeq.setTypeName(ftypeObj.getString("name"));
            extractSeqs.add(extractSeq);
        });
        extractData.setExtractSeq(extractSeqs);
    }

    /**
     * Builds the front-end view of a stored task. While the status is "running", only the trace
     * id, task id, status and file info are returned, and the stored result is not parsed.
     * Otherwise it parses the decoded billieresult JSON and adds the trace id, end date, update
     * flag, file info and the user's saved edits. Only a "success" status also gets image URLs and
     * the relate-config field order.
     */
    private static TieExtractData queryHistoryByLocalDb(DynamicObject historyObj) {
        String extractResult = CommonUtil.decodeString(historyObj.getString("billieresult"));
        String extractStatus = historyObj.getString("extractstatus");
        String taskId = historyObj.getString("taskid");
        Date endDate = historyObj.getDate("billenddate");
        // Decodes String.valueOf of the stored value, so an empty column reaches decodeString as
        // text rather than null.
        Object updateData = CommonUtil.decodeString(String.valueOf(historyObj.get("updatedata")));
        boolean isUpdate = historyObj.getBoolean("isupdate");
        String docName = historyObj.getString("billdoc");
        String docpath = historyObj.getString("billdocpath");

        DynamicObject busObj = historyObj.getDynamicObject("businessobj");
        DynamicObject mouldObj = historyObj.getDynamicObject("iemould");

        String traceId = RequestContext.get().getTraceId();
        TieExtractData tieExtractData = null;
        // File name and path come from the history row so the viewer can show the source document
        // in every status.
        StartComparisonFile startComparisonFile = new StartComparisonFile(docpath, docName);

        // 如果正在执行中 则不查询算法结果
        if ("running".equals(extractStatus)) {
            tieExtractData = new TieExtractData(traceId, taskId, extractStatus, startComparisonFile);
        } else {
            tieExtractData = JSON.parseObject(extractResult, TieExtractData.class);
            tieExtractData.setTraceId(traceId);
            tieExtractData.setEndDate(endDate);
            tieExtractData.setIsUpdate(isUpdate);
            tieExtractData.setFileData(startComparisonFile);
            // Saved edits are attached only when the row is flagged as updated, so older edits do
            // not show on a row whose flag is false.
            if (isUpdate && !Objects.isNull(updateData)) {
                tieExtractData.setUpdateData(updateData);
            }

            // 判断是否是新数据
            if (null != tieExtractData.getTieInfo()) {
                // In the new data format, tieDocContents is cleared and isNew is set. The front
                // end then uses tieInfo alone.
                JSONObject tieJSONObject = JSON.parseObject(tieExtractData.getTieInfo().toString());
                boolean newFlag = isNewData(tieJSONObject);
                if (newFlag) {
                    tieExtractData.getTieDocContents().clear();
                }

                tieExtractData.setIsNew(newFlag);
            }

            // Statuses such as "error" return the parsed result without image URLs or the
            // relate-config field order.
            if ("success".equals(extractStatus)) {
                setFullUrlToDBData(tieExtractData, taskId);
                setExtractSequenceInBillEx(tieExtractData, busObj, mouldObj);
            }
        }
        return tieExtractData;
    }

    /**
     * Returns true as soon as a non-empty array in the object has a first element with a non-null
     * "indexNew". For example, {"a":[],"b":[{"indexNew":2}]} gives true, and {"a":[{"v":1}]} gives
     * false. Each value must be a JSONArray of JSONObjects, and only the first element of each
     * array is checked. An empty object gives false, and a null object throws.
     */
    private static boolean isNewData(JSONObject tieJSONObject) {
        if (null == tieJSONObject) {
            throw new KDBizException("信息提取异常，请联系管理员处理。");
        }

        Set<Map.Entry<String, Object>> entries = tieJSONObject.entrySet();

        if (!entries.isEmpty()) {
            for (Map.Entry<String, Object> entry : entries) {
                if (!((JSONArray)entry.getValue()).isEmpty()
                        && Objects.nonNull(((JSONObject)((JSONArray)entry.getValue()).get(0)).get("indexNew"))) {
                    // 新数据
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 根据单据上配置信息进行提取顺序修改功能
     *
     * @param tieExtractData 提取数据
     * @param busObj         业务对象
     * @param mouldObj       提取模板
     */
    private static void setExtractSequenceInBillEx(TieExtractData tieExtractData, DynamicObject busObj,
            DynamicObject mouldObj) {
        // 根据业务对象，模板 ，查出是哪个单据配置的
        // 模板ID - 提取顺序 的关联字段val
        if (null == busObj || null == mouldObj) {
            // Without both references no config can be found, so whatever sequence the parsed
            // result already had is kept.
            return;
        }

        // Matches the relate config through businessobj.id. The JSON is keyed by the mould pk
        // string, as in setAlgoResultData.
        QFilter qFilter = new QFilter("businessobj.id", "=", busObj.getPkValue());
        DynamicObject relateObj = BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig",
                "id,relateconfig,number", new QFilter[] {qFilter});

        if (null == relateObj) {
            return;
        }

        String relateconfigStr = relateObj.getString("relateconfig");
        JSONObject jsonObject = JSON.parseObject(relateconfigStr);
        Object mouldConfig = jsonObject.get(mouldObj.getPkValue().toString());
        if (null == mouldConfig) {
            return;
        }

        TieRelateConfigField tieRelateConfigField =
                JSON.parseObject(mouldConfig.toString(), TieRelateConfigField.class);
        List<Map<String, String>> value = tieRelateConfigField.getValue();

        List<String> showSequenceList = new ArrayList<>();

        // Keeps the extract keys whose mapping has a non-empty business field, in mapping order.
        // For example, [{"f1":"amt"},{"f2":""},{"f3":"date"}] gives [f1, f3].
        if (!value.isEmpty()) {
            value.stream().filter(vMap -> vMap.entrySet().stream()
                    .anyMatch(entry -> !StringUtils.isEmpty(entry.getValue())))
                    .forEach(vMap -> showSequenceList.addAll(vMap.keySet()));
        }

        // 只展示 按配置顺序生成的提取顺序
        if (showSequenceList.isEmpty()) {
            return;
        }

        // 根据模板id查询提取方案的顺序
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(mouldObj.getPkValue(), "cvp_ie_mouldplan",
                "id,entryentity.extractfield,entryentity.extractnum,entryentity.fieldtype,entryentity.fieldtype.name,entryentity.fieldtype.types");

        // The mould pk is used directly as the cvp_ie_mouldplan pk. If no plan is found, the
        // existing sequence stays.
        if (planObj == null) {
            return;
        }

        DynamicObjectCollection entryentity = planObj.getDynamicObjectCollection("entryentity");
        List<ExtractSeq> extractSeqs = new ArrayList<>();
        // Indexes the plan entries by extractnum, so the configured keys can be matched to entries
        // in configured order.
        JSONObject entryByExtractNum = mapKeyAndDynamicObj(entryentity);
        if (null == entryByExtractNum) {
            return;
        }
        // Here return ends only the lambda for this key. A key with no plan entry is skipped and
        // the loop goes on to the next key.
        showSequenceList.forEach(showSeq -> {
            DynamicObject entryObj = (DynamicObject)entryByExtractNum.get(showSeq);
            if (null == entryObj) {
                return;
            }
            String extractFieldName = entryObj.getString("extractfield");
            String extractnum = entryObj.getString("extractnum");
            DynamicObject ftypeObj = entryObj.getDynamicObject("fieldtype");
            ExtractSeq extractSeq = new ExtractSeq();
            extractSeq.setExtractFieldName(extractFieldName);
            extractSeq.setExtractNum(extractnum);
            extractSeq.setFieldType(ftypeObj.getString("types"));
            extractSeq.setTypeName(ftypeObj.getString("name"));
            extractSeqs.add(extractSeq);
        });

        // The result's sequence is replaced only when at least one key matched.
        if (!extractSeqs.isEmpty()) {
            tieExtractData.setExtractSeq(extractSeqs);
        }
    }

    /**
     * Keys each entry by its extractnum, so a repeated number keeps the last entry. A null or
     * empty collection gives null, which the caller treats as having nothing to order.
     */
    private static JSONObject mapKeyAndDynamicObj(DynamicObjectCollection entryentity) {
        // 建立Key与DynamicObj的映射
        if (entryentity == null || entryentity.isEmpty()) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        entryentity.stream().forEach(entry -> {
            String extractnum = entry.getString("extractnum");
            jsonObject.put(extractnum, entry);
        });

        return jsonObject;
    }

    /**
     * Replaces tieImages with the task's stored images, in ascending pagenum. Each stored path is
     * turned into a full URL through UrlService.getImageFullUrl.
     */
    private static void setFullUrlToDBData(TieExtractData dbExtractData, String taskId) {
        String selectFile = "imageid,imagepath,imagewidth,imageheight,pagenum";
        String oderBys = "pagenum asc";
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection imagesObjCol =
                QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[] {filter}, oderBys);

        List<ConversionAlgoInfo> images =
                imagesObjCol.stream()
                        .map(imageObj -> new ConversionAlgoInfo(imageObj.getLong("imageid"),
                                UrlService.getImageFullUrl(imageObj.getString("imagepath")),
                                imageObj.getInt("imagewidth"), imageObj.getInt("imageheight"),
                                imageObj.getInt("pagenum")))
                        .collect(Collectors.toList());
        dbExtractData.setTieImages(images);
    }

    /**
     * Selects exactly the columns that queryHistoryByLocalDb and doDelHistory read, and loads at
     * most one cvp_ie_history row.
     */
    private static DynamicObject getTaskInfoByFilters(QFilter[] historyFilters) {
        String selectFiled = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", "billieresult", "billdoc", "billdocpath",
                "extractstatus", "taskid", "billenddate", "updatedata", "isupdate", "businessobj", "iemould");
        return BusinessDataServiceHelper.loadSingle("cvp_ie_history", selectFiled, historyFilters);
    }

    /**
     * Posts {taskIds:[id], sourceType:"cvp", tenantCode, tenantName} as JSON to
     * queryTieDataByTaskIds. A taskId that is not a number throws in Long.valueOf. With errorCode
     * 0 it takes the first data item. On "success" it copies the images into the temp cache and
     * checks the plan cached for this page. A missing planId or plan turns the reply into an
     * "error" item. Any other status is returned as received. A non-zero errorCode gives an
     * "error" item.
     */
    private static TieExtractData queryTieTestResult(IFormView view, String taskId) throws Exception {
        RequestContext rc = RequestContext.get();

        HashMap<String, Object> paramMap = new HashMap<>();

        List<Long> taskIds = new ArrayList<>();
        taskIds.add(Long.valueOf(taskId));
        paramMap.put("taskIds", taskIds);

        paramMap.put("sourceType", "cvp");
        paramMap.put("tenantCode", rc.getTenantCode());
        paramMap.put("tenantName", rc.getTenantInfo().getName());

        StringEntity paramEntity = new StringEntity(JSON.toJSONString(paramMap), ContentType.APPLICATION_JSON);
        paramEntity.setContentEncoding("UTF-8");
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/queryTieDataByTaskIds", paramEntity);

        TieExtractResult extractResult = JSON.parseObject(resultQuery, TieExtractResult.class);

        if (0 == extractResult.getErrorCode()) {

            List<TieExtractData> data = extractResult.getData();
            // Only one task id was sent, so only the first element is read.
            TieExtractData extractData = data.get(0);
            if ("success".equals(extractData.getStatus())) {
                logger.info("开始执行图片临时转存到苍穹。。。taskId:{},图片总数：{}", taskId,
                        null != extractData.getTieImages() ? extractData.getTieImages().size() : 0);
                // Rewrites each image's path in place to a temp-cache URL, so extractData already
                // holds the URLs the viewer will load.
                batchUploadImages(extractData.getTieImages(), true);
                logger.info("结束执行图片临时转存到苍穹...");

                String planId = view.getPageCache().get(view.getPageId() + "_planId");
                if (StringUtils.isEmpty(planId)) {
                    extractData = new TieExtractData(RequestContext.get().getTraceId(), taskId, "error",
                            "查询失败，不存在对应的方案。");

                } else {
                    boolean exists = QueryServiceHelper.exists("cvp_ie_mouldplan", Long.parseLong(planId));
                    if (!exists) {
                        extractData = new TieExtractData(RequestContext.get().getTraceId(), taskId, "error",
                                "查询失败，不存在对应的方案。");
                    } else {
                        if (null != extractData.getTieInfo()) {
                            JSONObject tieJSONObject = JSON.parseObject(extractData.getTieInfo().toString());

                            boolean newFlag = isNewData(tieJSONObject);
                            if (newFlag) {
                                extractData.getTieDocContents().clear();
                            }

                            extractData.setIsNew(newFlag);
                        }
                        setExtractSequence(view, extractData);
                    }
                }
            }
            return extractData;
        } else {
            return new TieExtractData(RequestContext.get().getTraceId(), taskId, "error", "查询文档信息提取结果失败，请联系管理员处理。");
        }
    }

    /**
     * Business-mode counterpart of the test upload. The images go to permanent storage first, so
     * the paths written to cvp_tda_task_image are the URLs that storage returned.
     * setFullUrlToDBData reads those paths later.
     */
    public static void batchBusUploadImages(List<ConversionAlgoInfo> tieImages, String taskId) {
        batchUploadImages(tieImages, false);
        saveToImageDB(tieImages, taskId);
    }

    /**
     * Builds one cvp_tda_task_image row per image, tagged with the task id, and saves them all in
     * one call. An empty list saves nothing.
     */
    private static void saveToImageDB(List<ConversionAlgoInfo> tieImages, String currenTaskId) {
        List<DynamicObject> imagesList = new ArrayList<>(tieImages.size());
        tieImages.forEach(extractImage -> {
            String imagePath = extractImage.getImagePath();
            Integer imageWidth = extractImage.getImageWidth();
            Integer imageHeight = extractImage.getImageHeight();
            Integer pageNum = extractImage.getPageNum();
            Long imageId = extractImage.getImageId();

            DynamicObject image = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_image");
            image.set("taskid", currenTaskId);
            image.set("imagepath", imagePath);
            image.set("imagewidth", imageWidth);
            image.set("imageheight", imageHeight);
            image.set("pagenum", pageNum);
            image.set("imageid", imageId);
            imagesList.add(image);
        });
        if (!imagesList.isEmpty()) {
            SaveServiceHelper.save(imagesList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Downloads all listed images as one zip and stores each entry. Test mode uses the temp cache
     * and business mode uses permanent storage. setUrl then writes each image's new URL into the
     * list. For example, ids 11 and 12 are sent URL-encoded as "11;12". The entry "11.png" is then
     * stored as image 11. A null or empty list logs and returns without a request. Any failure,
     * including a KDBizException, is rethrown as a new KDBizException carrying the original
     * message.
     */
    public static void batchUploadImages(List<ConversionAlgoInfo> tieImages, boolean isTest) {
        if (null == tieImages || tieImages.isEmpty()) {
            logger.error("提取图片为空。。。");
            return;
        }

        String imageIds =
                tieImages.stream().map(image -> String.valueOf(image.getImageId())).collect(Collectors.joining(";"));
        List<OcrParam> params = new ArrayList<>(2);

        try {
            params.add(new OcrParam("fileIdList", URLEncoder.encode(imageIds, "UTF-8")));
            byte[] bytes = OcrHttpClientUtils.httpGetResponseFileBytes("/vrsp/file/batchDownload", params);
            // A null or empty download is reported as an error before any unzip is tried.
            if (bytes == null || bytes.length < 1) {
                throw new KDBizException("请求批量下载图片异常，请联系管理员处理。");
            }
            logger.info("获取到图片压缩文件，size:{}", bytes.length);

            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                    ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                ZipEntry entry = null;

                // getNextEntry returns null after the last entry, which ends the loop.
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        logger.info("zip中的目录不处理。");
                        continue;
                    }
                    String name = entry.getName();
                    logger.info("文件名称：{}", name);

                    // The file name carries the image id, so an entry with no name cannot be
                    // matched to an image.
                    if (StringUtils.isEmpty(name)) {
                        logger.error("文件名为空。。。zip解压失败");
                        throw new KDBizException("获取提取结果异常，请联系管理员处理。");
                    }

                    // Has to run before closeEntry, because it reads the current entry's data up
                    // to its end.
                    byte[] entryBytes = getEntryBytes(zipInputStream);
                    // Drops the extension: "11.png" gives "11". A name with no dot makes substring
                    // throw, and the catch below turns that into the wrapped error.
                    String imageId = name.substring(0, name.lastIndexOf('.'));
                    String fullUrl = null;
                    if (isTest) {
                        // 测试模式下临时转存影像
                        fullUrl = getTempUrl(entryBytes, imageId);
                    } else {
                        // 业务模式下永久存储影像
                        fullUrl = CommonUtil.getPermanentUrl(entryBytes, imageId, "cvp_tda_task_image");
                    }
                    setUrl(tieImages, fullUrl, imageId);
                    zipInputStream.closeEntry();
                }
            }

        } catch (Exception ex) {
            // The user-facing error includes the original exception message, so causes thrown
            // inside the loop stay visible.
            String message = ResManager
                    .loadKDString(String.format("TIE 信息提取保存图片到图片服务失败，错误信息：%s", ex.getMessage())
                    , "IeUitls_1",
                            "ai-cvp-common");
            logger.error(message, ex);
            throw new KDBizException(message);
        }
    }

    /**
     * Stores the bytes as "<imageId>.png" in the temp file cache with the TIMEOUT lifetime, for
     * example "11.png". If the returned URL does not already contain kd_cs_ticket, it appends
     * "&kd_cs_ticket=" plus the current global session's CSRF token. A blank URL is returned as it
     * is.
     */
    private static String getTempUrl(byte[] entryBytes, String imageId) {
        String fullFileName = String.format("%s.%s", imageId, "png");
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fullUrl = tempFileCache.saveAsFullUrl(fullFileName, entryBytes, TIMEOUT);

        if (org.apache.commons.lang3.StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            StringBuilder builder = new StringBuilder(fullUrl);
            builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
            fullUrl = builder.toString();
        }
        return fullUrl;
    }

    /**
     * Sets the new path on the first image whose id equals the parsed imageId. Other images with
     * the same id keep their old path, and when nothing matches the list is left unchanged. An
     * imageId that is not a number throws NumberFormatException in Long.valueOf, and
     * batchUploadImages wraps it.
     */
    private static void setUrl(List<ConversionAlgoInfo> tieImages, String fullUrl, String imageId) {
        if (null == tieImages || tieImages.isEmpty()) {
            return;
        }
        // 地址可能带有会话票据，日志中只记录图片ID
        logger.info("设置图片地址，imageId：{}", imageId);
        List<ConversionAlgoInfo> matchedImages = tieImages.stream()
                .filter(timage -> Long.valueOf(imageId).equals(timage.getImageId())).collect(Collectors.toList());
        if (!matchedImages.isEmpty()) {
            matchedImages.get(0).setImagePath(fullUrl);
            logger.info("设置图片地址成功。");
        }
    }

    /**
     * Copies the current zip entry in 1 KB chunks until read returns -1, meaning the end of this
     * entry rather than of the whole zip. try-with-resources closes the buffer stream.
     */
    private static byte[] getEntryBytes(ZipInputStream zipInputStream) throws IOException {
        byte[] buf = new byte[1024];
        int len = -1;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            while ((len = zipInputStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            return out.toByteArray();
        }
    }

    /**
     * 功能描述: 开始执行提取
     *
     * @param view      - FormView
     * @param args      - 提取数据
     * @throws Exception - 异常
     */
    private static void startExtract(IFormView view, String args) throws Exception {

        // Test mode takes businessConfig from the form parameters and runs without saving, so it
        // skips the license check and the history row. Business mode first requires a relate
        // config for the business object. Without one it shows a tip and sends tdaBreakOff. It
        // then runs with businessConfig "A" and saving turned on.
        String businessConfig = null;
        FormShowParameter showParameter = view.getFormShowParameter();
        String btnType = (String)showParameter.getCustomParam("ie_operate_type");
        if ("ie_test_task".equals(btnType)) {
            businessConfig = (String)showParameter.getCustomParam("businessconfig");
            ieStartTask(view, args, businessConfig, false);
        } else {
            String billKey = (String)showParameter.getCustomParam("businessobject");
            QFilter filter = new QFilter("businessobj", "=", billKey);
            DynamicObject relateConfigObj =
                    BusinessDataServiceHelper.loadSingleFromCache("cvp_ie_relateconfig", new QFilter[] {filter});

            if (Objects.isNull(relateConfigObj)) {
                view.showTipNotification("该业务对象未做提取关联设置，请先设置。");
                OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", true);
                return;
            }

            businessConfig = "A";
            ieStartTask(view, args, businessConfig, true);
        }
    }

    /**
     * Creates the remote task in this order: stage the file, validate it and work out the pages,
     * check the license if saving, call createTask, and if saving, store history and start the
     * pull service. The control then gets the new taskId under "startExtract". Each failure sends
     * its status string and returns. The outer finally removes the local temp file on every path,
     * early returns included.
     */
    private static void ieStartTask(IFormView view, String args, String businessConfig, boolean isSave)
            throws Exception {
        StartExtract startExtract = JSON.parseObject(args, StartExtract.class);
        StartComparisonFile file = startExtract.getFile();
        String tempFileId = file.getTempFileId();

        String url = file.getUrl();

        // TreeSet keeps the pages unique and ascending. For example, pages given as 5, 1, 3, 3 are
        // later sent as "1,3,5".
        Set<Integer> pagesSet = new TreeSet<>();
        try {
            try {
                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                // If the file is not already in the local temp cache, the attachment at url is
                // copied there and the new id is stored on the file. valid and getAlgoResult then
                // read that copy.
                boolean localTempExist = LocalTempFileCache.exists(tempFileId);
                if (!localTempExist) {
                    boolean exists = attachmentFileService.exists(url);
                    if (!exists) {
                        throw new KDBizException("提取文件不存在，请上传后重试！");
                    }
                    tempFileId =
                            LocalTempFileCache.saveToLocalTempPath(attachmentFileService.getInputStream(url));
                    file.setTempFileId(tempFileId);
                }

                valid(startExtract, pagesSet);
            } catch (KDBizException kde) {
                logger.error("文件校验失败，返回错误提示为：{}", kde.getMessage(), kde);
                view.showTipNotification(
                        StringUtils.isEmpty(kde.getMessage()) ? "文件校验失败，请稍后重试。" : kde.getMessage());
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", VALID_FILE_ERROR);
                return;
            } catch (Throwable th) {
                logger.error("文件校验失败，未知的系统异常，返回错误提示为：{}", th.getMessage(), th);
                view.showTipNotification("文件校验失败，未知的系统异常，请联系管理员处理。");
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", VALID_FILE_ERROR);
                return;
            }
            // Random key shared between the license check and saveData. saveData later links it to
            // the remote taskId.
            String countKey = UUID.randomUUID().toString();
            if (isSave) {
                // 信息提取
                try {
                    // The license is charged for the number of selected pages, not the file's page
                    // count.
                    boolean status = LicenseUtils.checkLicense(pagesSet.size(),
                            LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF.getName(), countKey);
                    logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                    if (!status) {
                        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract",
                                VALID_LICENSE_ERROR);
                        return;
                    }
                } catch (KDBizException e) {
                    logger.error("许可校验异常", e);
                    view.showTipNotification(e.getMessage());
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract",
                            VALID_LICENSE_ERROR);
                    return;
                }
            }

            CustomControl customcontrol = (CustomControl)view.getControl("customtda");
            Map<String, Object> toWeb = new HashMap<>(2);

            // Posts the staged file and the page list. The returned map holds the raw reply under
            // "result" and the elapsed milliseconds under "costTime".
            Map<String, Object> resultMap = getAlgoResult(file, pagesSet, businessConfig);
            if (resultMap.isEmpty()) {
                view.showTipNotification("文档信息提取异常，请联系管理员处理。");
                OcrControlUtils.setCustomcontrolData(view, "customtda", "startExtract", SYSTEM_ERROR);
                return;
            }

            // costTime is stored as a number, so it goes through String.valueOf to get a long
            // back.
            long costTime = Long.parseLong(String.valueOf(resultMap.get("costTime")));
            String algoResultStr = String.valueOf(resultMap.get("result"));
            AlgoResultData resultData = JSON.parseObject(algoResultStr, AlgoResultData.class);

            Object data = resultData.getData();
            Object taskId = null;
            if (data != null) {
                // The reply's data must be JSON containing taskId. A null data field throws below,
                // and customOperate reports it.
                JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
                taskId = createTaskObj.get("taskId");
                toWeb.put("startExtract", String.valueOf(taskId));

                if (isSave) {
                    // 信息提取业务模式保存数据
                    saveData(countKey, view, resultData, file, costTime, startExtract.getPageSelection());
                    // Runs after the history row is saved, so the pull service can see the new
                    // "running" task.
                    TiePullResultService.syncPullTieResult(RequestContext.get());
                }
                customcontrol.setData(toWeb);
            } else {
                throw new KDBizException("文档信息提取异常，请联系管理员处理。");
            }
        } finally {
            logger.info("创建任务完成，释放本地临时文件。");
            // Removes whichever temp id is current, which is the newly staged one when staging
            // happened.
            LocalTempFileCache.remove(tempFileId);
        }
    }

    /**
     * Checks the file's extension, size and count limits, then parses any custom range into
     * pagesSet, then fills or checks pages against the real page count. An empty page set is
     * rejected.
     */
    private static void valid(StartExtract startExtract, Set<Integer> pagesSet) throws Exception {
        StartComparisonFile file = startExtract.getFile();
        String tempFileId = file.getTempFileId();
        String fileName = file.getFileName();

        CommonUtil.fileValid(tempFileId, fileName, null, "jpg,jpeg,png,bmp,pdf,doc,docx", IeCommon.InfoExtract.TIE_MAX_FILESIZE, IeCommon.InfoExtract.TIE_MAX_FILENUM);

        paramValid(startExtract, pagesSet);
        getPageList(startExtract, pagesSet);
        if (pagesSet.isEmpty()) {
            logger.info("传入的页码错误。。。");
            throw new KDBizException("自定义提取范围不符合规范，请重新输入后再试。");
        }
    }

    /**
     * Type 1 selects the first and last five pages and type 2 selects every page. For type 3,
     * pagesSet must already be filled by paramValid, and every page must lie between 1 and the
     * file's page count. Any other type throws.
     */
    private static void getPageList(StartExtract startExtract, Set<Integer> pagesSet) throws Exception {
        // 提取范围信息
        int type = startExtract.getPageSelection().getType();
        StartComparisonFile file = startExtract.getFile();
        int beginAndEndNum = 5;
        int filePages = CommonUtil.getFilePages(file);

        switch (type) {
            // 首尾五页
            case 1:
                getPages(pagesSet, filePages, false, beginAndEndNum);
                break;
            // 整页
            case 2:
                getPages(pagesSet, filePages, true, beginAndEndNum);
                break;
            // 自定义
            case 3:
                if (pagesSet.isEmpty()) {
                    throw new KDBizException("自定义提取范围无效，请按要求输入提取范围。");
                }

                List<Integer> pagesBelowOne =
                        pagesSet.stream().filter(result -> result < 1).collect(Collectors.toList());
                // 自定义中页码小于1，报错
                if (!pagesBelowOne.isEmpty()) {
                    throw new KDBizException("自定义提取范围无效，请按要求输入提取范围。");
                }

                List<Integer> pagesBeyondFile =
                        pagesSet.stream().filter(result -> result > filePages).collect(Collectors.toList());
                if (!pagesBeyondFile.isEmpty()) {
                    throw new KDBizException("自定义提取范围大于文件页数，请重新输入后再试。");
                }
                break;
            default:
                throw new KDBizException("提取范围无效，请按照要求输入提取范围。");
        }
    }

    /**
     * A page count below 1 throws. A non-all selection on more than 10 pages takes the first five
     * and last five. Otherwise every page is taken. For example, 12 pages give {1..5, 8..12},
     * while 10 pages give {1..10}.
     */
    private static void getPages(Set<Integer> pagesSet, int filePages, boolean allFlag, int beginEndNum) {

        if (filePages < 1) {
            throw new KDBizException("文档页码异常，请联系管理员处理。");
        }

        if (filePages > (2 * beginEndNum) && !allFlag) {
            setBeginAndEndPages(pagesSet, filePages, beginEndNum);
        } else {
            setAllPages(pagesSet, filePages);
        }
    }

    /**
     * begin is the zero-based index where the tail starts. With 12 pages and 5: begin is 7, the
     * head adds 1..5, and the tail adds 8..12.
     */
    private static void setBeginAndEndPages(Set<Integer> pagesSet, int filePages, int beginEndNum) {
        // 开始第几页
        int begin = filePages - beginEndNum;

        for (int i = 0; i < beginEndNum; i++) {
            pagesSet.add(i + 1);
        }

        for (int i = begin; i < filePages; i++) {
            pagesSet.add(i + 1);
        }
    }

    /**
     * Adds the one-based pages 1 through filePages. For example, 3 gives {1, 2, 3}.
     */
    private static void setAllPages(Set<Integer> pagesSet, int filePages) {
        for (int i = 0; i < filePages; i++) {
            pagesSet.add(i + 1);
        }
    }

    /**
     * 保存信息提取历史记录启动任务
     *
     * @param countKey      - 调用标识
     * @param view          - 视图
     * @param resultData    - 响应结果
     * @param file          - 文件
     * @param costTime      - 花费的时间
     * @param pageSelection - 提取范围
     */
    private static void saveData(String countKey, IFormView view, AlgoResultData resultData, StartComparisonFile file,
            long costTime, PageSelection pageSelection) {

        // Reads bill id, business object key, number and name from the form parameters. When a
        // parent page id is given and its view is found, these are replaced by values from the
        // parent's bill, reloaded from the database. The new history row stores them, together
        // with the relate config's business object, the mould plan, and the task data from the
        // createTask reply.
        FormShowParameter showParameter = view.getFormShowParameter();
        String parentPageId = (String)showParameter.getCustomParam("pageId");

        Object billId = showParameter.getCustomParam("billid");
        String billKey = (String)showParameter.getCustomParam("businessobject");
        String billNumber = (String)showParameter.getCustomParam("billNumber");
        String billName = (String)showParameter.getCustomParam("billName");
        // mouldId is both the cvp_ie_mouldplan pk and the value stored as iemould.
        // setExtractSequenceInBillEx later uses that value as the plan pk.
        long mouldId = (Long)showParameter.getCustomParam("mouldId");
        if (!StringUtils.isEmpty(parentPageId)) {
            // Reloading by the parent's pk takes the saved bill's number and name rather than the
            // values passed in.
            if (view.getViewNoPlugin(parentPageId) != null) {
                IDataModel parentModel = view.getViewNoPlugin(parentPageId).getModel();

                DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(
                        parentModel.getDataEntity().getPkValue(), parentModel.getDataEntityType());

                billId = parentObj.getPkValue();
                billKey = parentObj.getDataEntityType().getName();

                billNumber = CommonUtil.getBillNumber(parentObj);
                billName = CommonUtil.getBillName(parentObj);
            }
        }

        QFilter filter = new QFilter("businessobj", "=", billKey);
        DynamicObject relateConfigObj =
                BusinessDataServiceHelper.loadSingleFromCache("cvp_ie_relateconfig", new QFilter[] {filter});
        // Stores the business object referenced by the relate config, so later lookups by
        // businessobj find the same config.
        DynamicObject busObj = relateConfigObj.getDynamicObject("businessobj");

        DynamicObject ieMouldPlan = BusinessDataServiceHelper.loadSingle(mouldId, "cvp_ie_mouldplan");

        Object data = resultData.getData();
        Object taskId = null;
        Object createTime = null;
        if (null != data) {
            JSONObject jsonObject = JSON.parseObject(String.valueOf(data));
            taskId = jsonObject.get("taskId");
            createTime = jsonObject.get("createTime");

            // Records the call with the reply's errorCode, the plan's pk and name, the elapsed
            // time, the business object key and the task id.
            OcrControlUtils.saveApiInfo("G", resultData.getErrorCode(), ieMouldPlan.getPkValue(),
                    ieMouldPlan.getString("name"), costTime, RequestContext.get(), billKey, taskId);

            DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");

            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            // Gets the bill number from the code rule service for cvp_ie_history, scoped to the
            // current org id.
            String number = codeRuleService.getNumber(entityType.getName(), historyTask,
                    String.valueOf(RequestContext.get().getOrgId()));
            historyTask.set("billno", number);

            historyTask.set("billid", billId);
            historyTask.set("busbillno", billNumber);
            historyTask.set("busbillname", billName);
            historyTask.set("creator", RequestContext.get().getCurrUserId());

            historyTask.set("billvalid", "1");
            // The remote createTime is taken as epoch milliseconds. Without it the row uses the
            // current time.
            historyTask.set("billcreatedate", createTime != null ? new Date((Long)createTime) : new Date());
            historyTask.set("billdoc", file.getFileName());
            historyTask.set("billdocpath", file.getUrl());
            // Polling and doDelHistory check this status, and they stop showing it as running only
            // when something else rewrites it.
            historyTask.set("extractstatus", "running");
            historyTask.set("taskid", taskId);
            historyTask.set("iemould", ieMouldPlan.getPkValue());
            historyTask.set("businessobj", busObj);

            int type = pageSelection.getType();
            String freeSelection = pageSelection.getFreeSelection();
            String pageStr = StringUtils.getEmpty();

            // Records the range as readable text. A custom range stores the input paramValid
            // normalised, such as "1-3,5". The other types store the enum description. An unknown
            // type stores an empty string.
            if (type == IeSelectRangeEnum.CUSTOMIZE.getSelectType()) {
                pageStr = freeSelection;
            } else if (type == IeSelectRangeEnum.ALL.getSelectType()) {
                pageStr = IeSelectRangeEnum.ALL.getDescription();
            } else if (type == IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getSelectType()) {
                pageStr = IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getDescription();
            }

            historyTask.set("extractpages", pageStr);
            SaveServiceHelper.save(new DynamicObject[] {historyTask});
            // Links the task id to countKey, the same key used in the license check.
            CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
        } else {
            throw new KDBizException("信息提取异常，请联系管理员处理。");
        }
    }

    /**
     * Rejects types that the enum does not know. Only the custom type is checked further: the
     * input must not be blank and must be at most 50 characters, counted before trimming. It may
     * hold only digits, ASCII or full-width commas, spaces and hyphens. validAndGetInputPages
     * fills resultSet from it. The normalised text is written back, so saveData stores, for
     * example, "1-3,5" for the input "1-3， 5".
     */
    private static void paramValid(StartExtract startExtract, Set<Integer> resultSet) {
        PageSelection pageSelection = startExtract.getPageSelection();
        int type = pageSelection.getType();
        String freeSelection = pageSelection.getFreeSelection();

        if (!IeSelectRangeEnum.existSelectType(type)) {
            throw new KDBizException("提取范围无效，请按要求输入提取范围。");
        }

        if (IeSelectRangeEnum.CUSTOMIZE.getSelectType() == type) {
            if (StringUtils.isEmpty(freeSelection) || StringUtils.isEmpty(freeSelection.trim())) {
                throw new KDBizException("自定义提取范围无效，输入不能为空。");
            }

            if (freeSelection.length() > 50) {
                throw new KDBizException("自定义提取范围输入内容不能超过50个字符,请按要求重新尝试。");
            }

            freeSelection = freeSelection.trim();
            boolean flag = CommonUtil.validStrByPattern(freeSelection, "^[,， \\-\\d]+$");

            if (!flag) {
                throw new KDBizException("自定义提取范围输入错误，请按要求输入提取范围。");
            }

            CommonUtil.validAndGetInputPages(resultSet, freeSelection);
            // After the pattern check, an empty page set from the parser is reported as a system
            // error rather than as bad input.
            if (resultSet.isEmpty()) {
                throw new KDBizException("系统异常，请联系管理员处理。");
            }

            freeSelection = formatCusomizeInput(freeSelection);
            pageSelection.setFreeSelection(freeSelection);
        }
    }

    /**
     * Trims, changes full-width commas to ASCII ones and removes every space. For example, " 1， 2
     * - 4 " becomes "1,2-4". Null or empty input is returned unchanged.
     */
    private static String formatCusomizeInput(String freeSelection) {
        if (StringUtils.isEmpty(freeSelection)) {
            return freeSelection;
        }

        freeSelection = freeSelection.trim();
        freeSelection = freeSelection.replace('，', ',');
        if (freeSelection.contains(" ")) {
            freeSelection = freeSelection.replace(" ", "");
        }

        return freeSelection;
    }

    /**
     * Sends a browser-compatible UTF-8 multipart request to /vrsp/tie/createTask. It contains the
     * staged file as "tieFile", the comma-joined page numbers, businessConfig, sourceType "cvp"
     * and the tenant code and name. Only the POST is timed. A missing temp stream throws before
     * any request is made.
     */
    private static Map<String, Object> getAlgoResult(StartComparisonFile file, Set<Integer> pagesSet,
            String businessConfig) throws Exception {
        String fileName = file.getFileName();
        String tempFileId = file.getTempFileId();

        Map<String, Object> resultMap = new HashMap<>();
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();

        // try-with-resources closes the temp file stream after the request, including when the
        // POST throws.
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId)) {
            if (inputStream == null) {
                throw new KDBizException("系统异常，获取文件异常，请联系管理员处理。");
            }

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addBinaryBody("tieFile", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
            // Joins the pages in TreeSet order, for example {1,3,5} becomes "1,3,5".
            String pageStr = pagesSet.stream().map(page -> String.valueOf(page)).collect(Collectors.joining(","));
            multipartEntityBuilder.addTextBody("targetPageNums", pageStr);
            multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
            multipartEntityBuilder.addTextBody("tenantName", tenantName);
            HttpEntity httpEntity = multipartEntityBuilder.build();

            logger.info("IE 创建文档信息提取任务");
            long startTime = System.currentTimeMillis();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/createTask", httpEntity);
            long endTime = System.currentTimeMillis();

            logger.info(String.format("IE 创建信息提取任务完成,请求返回结果：%s", resultStr));
            resultMap.put("result", resultStr);
            resultMap.put("costTime", endTime - startTime);
        }
        return resultMap;
    }

    /**
     * Sends the control its "init" data: the operation type, the attachment upload URL built from
     * the domain context, and the bill id as text, which is empty when there is none. In
     * "ie_show_task" mode it also sends the stored file and result for the history id. If that
     * history row is gone it shows a tip, sends ieBreakOff and sends no init data.
     */
    private static void initCustom(IFormView view) {
        String domainContextUrl = UrlService.getDomainContextUrl();
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        FormShowParameter showParameter = view.getFormShowParameter();
        String operate = (String)showParameter.getCustomParam("ie_operate_type");

        Object billId = showParameter.getCustomParam("billid");

        String pageId = view.getPageId();
        Object planIdObj = showParameter.getCustomParam("ie_plan_id");
        // Cached under pageId+"_planId" for test-mode polling, which reports "no plan" when this
        // entry is missing.
        if (planIdObj != null) {
            view.getPageCache().put(pageId + "_planId", planIdObj.toString());
        }
        IeInitCustomVO initDataVO;
        if ("ie_test_task".equals(operate)) {
            initDataVO = new IeInitCustomVO(operate, attUrl, null != billId ? billId.toString() : "");
        } else {
            if ("ie_show_task".equals(operate)) {
                logger.info("进入操作：{}", "ie_show_task");
                // getHistoryShowParameter stores this id as a long, which comes back here as a
                // Long.
                long fid = (Long)showParameter.getCustomParam("id");
                TieExtractData history = getHistory(fid);
                if (null == history) {
                    String message = ResManager.loadKDString("该任务不存在，请确定该提取任务是否已被清理", "IeMouldInfoPlugin_1",
                            APP_PLUGIN);
                    logger.info(String.format("视觉识别服务-文档信息提取，%s", message));
                    view.showTipNotification(message);
                    OcrControlUtils.setCustomcontrolData(view, "customtda", "ieBreakOff", true);
                    return;
                } else {
                    initDataVO = new IeInitCustomVO(operate, attUrl, null != billId ? billId.toString() : "",
                            history.getFileData(), history);
                }
            } else {
                initDataVO = new IeInitCustomVO(operate, attUrl, null != billId ? billId.toString() : "");
            }
        }

        OcrControlUtils.setCustomcontrolData(view, "customtda", "init", initDataVO);
    }

    /**
     * Returns null, not an empty list, when the entity type is null. Otherwise it converts the
     * entity's filter columns into key-to-caption maps.
     */
    public static List<Map<String, String>> getBusinessFieldsList(MainEntityType businessObjType,
            String currentPlanFormId) {
        List<Map<String, String>> businessFields = null;

        if (businessObjType != null) {
            // 业务主实体
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> catalogs = helper.getFilterColumns(businessObjType, false);
            businessFields = createBusinessFields(currentPlanFormId, businessObjType.getName(), catalogs);
        }
        return businessFields;
    }

    /**
     * Keeps only columns whose fieldType is -9, 3, 4, 91 or 93. Each kept column becomes a
     * one-entry LinkedHashMap from key to caption. A field in an entry entity whose name differs
     * from both entity names gets that entry name as a prefix, for example "entry1" with "qty"
     * gives "entry1.qty". A null list gives an empty list.
     */
    public static List<Map<String, String>> createBusinessFields(String entityNumber, String businessObjName,
            List<Map<String, Object>> listNodes) {
        if (listNodes == null) {
            return Collections.emptyList();
        }

        List<Map<String, String>> list = new ArrayList<>(listNodes.size());

        for (Map<String, Object> map : listNodes) {
            // Each column map must carry an Integer fieldType. A value of another type fails the
            // cast.
            int fieldType = (Integer)map.get("fieldType");
            if (fieldType == -9 || fieldType == 3 || fieldType == 4 || fieldType == 91 || fieldType == 93) {
                String entryEntity = (String)map.get("entryEntity");
                String fieldName = (String)map.get("fieldName");
                String fieldCaption = (String)map.get("fieldCaption");
                String key = fieldName;
                if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity)
                        && !businessObjName.equals(entryEntity)) {
                    key = entryEntity + "." + fieldName;
                }
                Map<String, String> bussinesMap = new LinkedHashMap<>(2);
                bussinesMap.put(key, fieldCaption);
                list.add(bussinesMap);
            }
        }

        return list;
    }

    /**
     * Builds the modal show parameter that opens a stored history task. An id with no row throws.
     * The "id" and "ie_operate_type" parameters set here are the ones initCustom reads to load
     * that task.
     */
    public static FormShowParameter getHistoryShowParameter(long id) {
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject historyObj = QueryServiceHelper.queryOne("cvp_ie_history",
                "id,busbillname,busbillno,billid", new QFilter[] {qFilter});

        if (null == historyObj) {
            throw new KDBizException("查询不到记录，请刷新后重试！");
        }

        FormShowParameter showParameter = getFormShowParameter();

        showParameter.setCustomParam("id", id);
        showParameter.setCustomParam("ie_operate_type", "ie_show_task");
        // Stored as text, which initCustom sends back to the control with toString.
        showParameter.setCustomParam("billid", String.valueOf(historyObj.getLong("billid")));
        showParameter.setCustomParam("ie_bill_number", historyObj.getString("busbillno"));
        showParameter.setCustomParam("ie_bill_name", historyObj.getString("busbillname"));
        return showParameter;
    }

    /**
     * Shared settings for the history viewer: form cvp_ie_info opened as a modal at 90% of the
     * width and height.
     */
    private static FormShowParameter getFormShowParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("90%");
        styleCss.setHeight("90%");

        showParameter.setFormId("cvp_ie_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        return showParameter;
    }
}
