/*
 * Server-side helpers for the document difference-comparison page. They validate comparison-plan
 * forms, build modal form parameters, and dispatch the events raised by the page's custom control.
 * Starting a comparison copies both documents into a local temp cache, validates them, and for
 * saved tasks pre-checks the page-count license. It then posts both files to the remote
 * /vrsp/doc/createTask service and writes a running history record. Polling and history views read
 * that record back, decrypt the stored result and attach page images, which are either downloaded
 * into a temp file cache or kept on the image file service. Batch status updates use SQL
 * conditioned on the running state, so only unfinished rows change.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Files;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.TdaCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.CompareData;
import kd.ai.cvp.entity.tda.CompareResult;
import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.entity.tda.StartComparison;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.entity.tda.TdaOneHistory;
import kd.ai.cvp.entity.tda.TdaOneTaskInfo;
import kd.ai.cvp.entity.tda.TdaTaskDelVO;
import kd.ai.cvp.entity.tda.algoCompare.AlgoCompareData;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.entity.tda.algoCompare.DiffDetails;
import kd.ai.cvp.entity.tda.algoCompare.DiffSummary;
import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class TdaUtils {
    private static Log LOGGER = LogFactory.getLog(TdaUtils.class);

    /**
     * 60 * 60 * 24 = 86400. This is the lifetime argument passed to TempFileCache.saveAsFullUrl
     * for every page image cached by batchTempUpload.
     */
    private static final int timeout = 60 * 60 * 24;

    /**
     * Marker value sent to the control under startComparison when either document cannot be read
     * or fails validation. It lets the page tell the failure apart from a task id.
     */
    private static final String VALID_FILE_ERROR = "validFileError";

    /**
     * Marker value sent under startComparison when the license pre-check returns false or throws a
     * KDBizException.
     */
    private static final String VALID_LICENSE_ERROR = "validLicenseError";

    /**
     * The constructor throws, so no instance can be created, even by reflection; every member is
     * static.
     */
    private TdaUtils() {
        throw new KDBizException("init error");
    }

    /**
     * @Description 差异分析方案信息保存校验
     */
    public static void volidModleData(IFormView view, IDataModel model, BeforeDoOperationEventArgs args) {
        // The checks run in a fixed order and stop at the first failure. Each failure shows a tip
        // and cancels the operation through args, so the save never proceeds and later checks are
        // skipped.
        DynamicObject entity = model.getDataEntity();

        //方案编码
        String number = entity.getString("number");
        if (StringUtils.isEmpty(number)) {
            view.showTipNotification(ResManager.loadKDString("方案编码不能为空,请先填写方案编码",
                    "TdaPlanPlugin_0", "ai-cvp-plugin"));
            args.setCancel(true);
            return;
        }
        // The cast requires the primary key to be held as a Long. It is compared below to tell
        // whether a matching database row is the record being edited.
        Long pkValue = (Long) entity.getPkValue();
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[]{filter};
        // Plan codes must be unique. A row found with this number is accepted only if its id
        // equals the current record's id. Re-saving an existing plan therefore passes, while a
        // different plan reusing the code is rejected.
        DynamicObject dbEntity = QueryServiceHelper.queryOne("cvp_tda_plan", "id", filters);
        if (dbEntity != null) {
            if (pkValue.compareTo(dbEntity.getLong("id")) != 0) {
                view.showTipNotification(ResManager.loadKDString("方案编码已经存在,请重新输入",
                        "TdaPlanPlugin_1", "ai-cvp-plugin"));
                args.setCancel(true);
                return;
            }
        }

        // 方案名称
        String name = entity.getString("name");
        if (StringUtils.isEmpty(name)) {
            view.showTipNotification(ResManager.loadKDString("方案名称不能为空,请先填写方案名称",
                    "TdaPlanPlugin_2", "ai-cvp-plugin"));
            args.setCancel(true);
            return;
        }

        //使用的业务对象
        DynamicObject busibessObject = entity.getDynamicObject("businessobject");
        if (busibessObject == null) {
            view.showTipNotification(ResManager.loadKDString("使用的业务对象不能为空,请先选择使用的业务对象",
                    "TdaPlanPlugin_3", "ai-cvp-plugin"));
            args.setCancel(true);
            return;
        }
        // The business object's primary key is read as a String. It is used to allow only one plan
        // per business object, which createTask later relies on when it loads the plan by
        // businessobject.
        String businessNumber = (String) busibessObject.getPkValue();
        QFilter tdaFilter = new QFilter("businessobject", "=", businessNumber);
        QFilter[] tdaFilters = new QFilter[]{tdaFilter};
        DynamicObject data = QueryServiceHelper.queryOne("cvp_tda_plan", "id", tdaFilters);
        if (data != null) {
            // Same edit-versus-new test as the code check. The stored id is unboxed and compared
            // numerically with the current key, so only the record that already owns this business
            // object may keep it.
            long oldPk = (long) data.get("id");
            if (oldPk != pkValue) {
                view.showTipNotification(ResManager.loadKDString("该业务对象已配置方案,请重新选择",
                        "TdaPlanPlugin_4", "ai-cvp-plugin"));
                args.setCancel(true);
                return;
            }
        }
        // 是否预置数据
        boolean isSys = entity.getBoolean("issys");
        // Records entered through the form may not carry the preset flag. Any save with issys set
        // is refused, even after all earlier checks pass.
        if (isSys) {
            view.showTipNotification(ResManager.loadKDString("界面新增数据不能为预置数据，请取消勾选‘预置’字段！",
                    "TdaPlanPlugin_5", "ai-cvp-plugin"));
            args.setCancel(true);
            return;
        }
    }

    public static void initCustom(IFormView view) throws IOException {
        // The upload URL is built from the domain context and sent to the front end in every init
        // payload, whichever operation type applies.
        String domainContextUrl = UrlService.getDomainContextUrl();
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        FormShowParameter showParameter = view.getFormShowParameter();
        // The operation type selects the init payload. tda_test_task sends only the type and
        // upload URL. tda_show_task loads the full stored task by record id. Any other type, such
        // as taskhistoryview, sends the bill id only.
        String opreate = (String) showParameter.getCustomParam("tda_operate_type");
        InitCustomVO initDataVO;
        if ("tda_test_task".equals(opreate)) {
            initDataVO = new InitCustomVO(opreate, attUrl);
        } else if ("tda_show_task".equals(opreate)) {
            String billId = (String) showParameter.getCustomParam("billid");

            // The cast needs the id custom parameter to be a Long, as
            // getHistoryShowParameter(long) puts it. A missing or differently typed value fails
            // here before any query.
            long fid = (long) showParameter.getCustomParam("id");

            TdaOneTaskInfo oneTaskInfo = getTdaOneTaskInfo(fid);
            // If the record no longer exists, a tip is shown and tdaBreakOff is sent as true
            // instead of an init payload, so the control receives no task data.
            if(oneTaskInfo == null) {
                String message = ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理", "TdaInfoPlugin_1", "ai-cvp-plugin");
                LOGGER.info(String.format("视觉识别服务-差异分析，%s", message));
                view.showTipNotification(message);
                OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
                return;
            }
            initDataVO = new InitCustomVO(opreate, attUrl, billId, oneTaskInfo.getFileData(), oneTaskInfo.getTdaData());
        } else {
            Object billId = showParameter.getCustomParam("billid");
            // If billid was never set, String.valueOf turns the null into the text "null" rather
            // than failing.
            initDataVO = new InitCustomVO(opreate, attUrl, String.valueOf(billId));
        }
        OcrControlUtils.setCustomcontrolData(view, "customtda", "init", initDataVO);
    }

    /**
     * @Description 从网络服务器 读取json 文件转字符串
     */
    public static String netTxtFile2Json(String filePath) throws IOException {

        // try-with-resources closes the attachment stream once the text is built. The reader
        // decodes it as UTF-8 and is left to be released with the stream.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            StringBuilder s = new StringBuilder();
            int ch;
            // Reads one character per call until -1 (end of stream), so the whole JSON file is
            // held in memory as a single String.
            while ((ch = reader.read()) != -1) {
                s.append((char) ch);
            }
            return s.toString();
        }
    }

    /**
     * 获取测试任务参数
     *
     * @param tdaPlanId
     * @return
     */
    public static FormShowParameter getTestShowParameter(long tdaPlanId) {
        // tda_test_task makes createTask start the comparison without a license check or history
        // record, and makes excuteQueryTask query the remote service directly instead of the local
        // table.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("tda_plan_id", tdaPlanId);
        showParameter.setCustomParam("tda_operate_type", "tda_test_task");
        return showParameter;
    }

    /**
     * 单据 弹窗查看数据 参数
     *
     * @param view
     * @return
     */
    public static FormShowParameter getHistoryShowParameter(IFormView view, long id) {
        // Copies the bill context from the current form's custom parameters, so the opened page is
        // tied to the same bill. The entryid is the history entry being viewed.
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("entryid", id);
        showParameter.setCustomParam("tda_bill_name", params.get("tda_bill_name"));
        showParameter.setCustomParam("tda_bill_number", params.get("tda_bill_number"));
        showParameter.setCustomParam("billid", params.get("billid"));
        showParameter.setCustomParam("businessobject", params.get("businessobject"));
        // taskhistoryview is not matched in initCustom, so the page is initialised through its
        // fallback branch with the bill id only.
        showParameter.setCustomParam("tda_operate_type", "taskhistoryview");
        return showParameter;
    }

    /**
     * 历史任务记录参数
     *
     * @param id
     * @return
     */
    public static FormShowParameter getHistoryShowParameter(long id) {
        // Loads only the bill fields needed by the page. A missing row throws a KDBizException
        // asking the user to refresh, instead of opening an empty page.
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject historyObj = QueryServiceHelper.queryOne("cvp_tda_task_history", "id,billname,billno,billid", new QFilter[]{qFilter});
        if (historyObj == null) {
            throw new KDBizException("查询不到记录，请刷新后重试！");
        }
        FormShowParameter showParameter = getFormShowParameter();
        //记录ID
        showParameter.setCustomParam("id", id);
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        // billid is stored as text because initCustom casts the billid parameter to String in the
        // tda_show_task branch.
        showParameter.setCustomParam("billid", String.valueOf(historyObj.getLong("billid")));
        showParameter.setCustomParam("tda_bill_number", historyObj.getString("billno"));
        showParameter.setCustomParam("tda_bill_name", historyObj.getString("billname"));
        return showParameter;
    }

    /**
     * 获取基本窗口参数
     *
     * @return
     */
    public static FormShowParameter getFormShowParameter() {
        // Every parameter builder in this class starts from this base. It opens the cvp_tda_info
        // form as a modal window sized to 90% of the width and height.
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("90%");
        styleCss.setHeight("90%");
        showParameter.setFormId("cvp_tda_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        return showParameter;
    }

    /**
     *  @Description 清除文件缓存
     */
    private static void clearTempFile(String baseTempFileId, String compareTempFileId) {
        // Removes both local temp copies. tdaStartTask calls this from its finally block, so
        // copies made during a start never outlive the request.
        LocalTempFileCache.remove(baseTempFileId);
        LocalTempFileCache.remove(compareTempFileId);
    }
    /**
     * @Description 差异分析开始比对任务
     */
    public static void tdaStartTask(IFormView view, String args, String businessConfig, boolean isSave) throws Exception {
        // args is JSON from the control with a baseFile and a compareFile. Each carries a url, a
        // file name and, if the front end cached it already, a tempFileId.
        StartComparison startComparison = JSON.parseObject(args, StartComparison.class);
        StartComparisonFile baseFile = startComparison.getBaseFile();
        StartComparisonFile compareFile = startComparison.getCompareFile();
        String baseFileUrl = baseFile.getUrl();
        String baseTempFileId = baseFile.getTempFileId();
        String compareFileUrl = compareFile.getUrl();
        String compareTempFileId = compareFile.getTempFileId();
        // The outer try/finally removes both temp copies on every exit path, including early
        // returns. The local ids are reassigned below, so the finally block removes copies created
        // here as well.
        try {
            try {
                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                // A tempFileId that still exists in LocalTempFileCache is reused. Otherwise the
                // attachment is copied into the cache and the new id is written back onto the file
                // object, because validFileParam and preCheckLicense read it from there.
                boolean baseLocalTempFlag = LocalTempFileCache.exists(baseTempFileId);
                if (!baseLocalTempFlag) {//原本参数未保持温文件 读取为本地stream并保存为本地缓存
                    boolean exists = attachmentFileService.exists(baseFileUrl);
                    if (!exists) {
                        throw new KDBizException("原文档不存在，请上传后重试！");
                    }
                    //保存为本地缓存
                    baseTempFileId = LocalTempFileCache.saveToLocalTempPath(attachmentFileService.getInputStream(baseFileUrl));
                    baseFile.setTempFileId(baseTempFileId);
                }
                boolean compareLocalTempFlag = LocalTempFileCache.exists(compareTempFileId);
                if (!compareLocalTempFlag) {//比对参数未保持温文件 读取为本地stream并保存为本地缓存
                    boolean exists = attachmentFileService.exists(compareFileUrl);
                    if (!exists) {
                        throw new KDBizException("比对文档不存在，请上传后重试！");
                    }
                    //保存为本地缓存
                    compareTempFileId = LocalTempFileCache.saveToLocalTempPath(attachmentFileService.getInputStream(compareFileUrl));
                    compareFile.setTempFileId(compareTempFileId);
                }
                // Validation runs only after both local copies exist, because CommonUtil.fileValid
                // is given the temp file ids.
                validFileParam(baseFile, compareFile);
            } catch (KDBizException kde) {
                LOGGER.error("文件校验失败，返回错误提示为：{}", kde.getMessage(), kde);
                view.showTipNotification(StringUtils.isEmpty(kde.getMessage()) ? "文件校验失败，请稍后重试。" : kde.getMessage());
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startComparison", VALID_FILE_ERROR);
                return;
            } catch (Throwable th) {
                LOGGER.error("文件校验失败，未知的系统异常，返回错误提示为：{}", th.getMessage(), th);
                view.showTipNotification("文件校验失败，未知的系统异常，请联系管理员处理。");
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startComparison", VALID_FILE_ERROR);
                return;
            }
            // A fresh random key identifies this start for license counting. For saved tasks it is
            // cached later against the remote task id.
            String countKey = UUID.randomUUID().toString();
            //保留任务 许可分析相关判断
            if (isSave) {
                try {
                    // 许可校验
                    boolean status = preCheckLicense(countKey, baseFile, compareFile);
                    LOGGER.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                    // On a false result only the VALID_LICENSE_ERROR marker is sent, and no tip is
                    // shown here. A KDBizException also shows its message first.
                    if (!status) {
                        // 校验没有通过
                        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startComparison", VALID_LICENSE_ERROR);
                        return;
                    }
                } catch (KDBizException e) {
                    LOGGER.error("许可校验异常", e);
                    view.showTipNotification(e.getMessage());
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startComparison", VALID_LICENSE_ERROR);
                    return;
                }
            }

            CustomControl customcontrol = (CustomControl) view.getControl("customtda");
            // 2. 添加请求参数
            HashMap<String, Object> toWeb = new HashMap<>(2);
            // The streams are reopened from the cache because the ones read by preCheckLicense
            // were closed there. try-with-resources closes these after the request is sent.
            try (InputStream baseIn = LocalTempFileCache.getInputStream(baseTempFileId);
                 InputStream compareIn = LocalTempFileCache.getInputStream(compareTempFileId)) {
                // A null stream means a temp entry could not be read. The exception leaves this
                // method and is handled by tdaCustomOpreat's catch block, which also sends
                // tdaBreakOff.
                if (baseIn == null || compareIn == null) {
                    throw new KDBizException("系统异常，获取文件异常，请联系管理员处理。");
                }
                // 3. 声明MultipartEntityBuilder
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
                // BROWSER_COMPATIBLE mode with the UTF-8 charset set above controls how part
                // headers such as file names are written.
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // 4. 设置要上传的文件和其他参数
                multipartEntityBuilder.addBinaryBody("originalFile", baseIn, ContentType.MULTIPART_FORM_DATA, baseFile.getFileName());
                multipartEntityBuilder.addBinaryBody("compareFile", compareIn, ContentType.MULTIPART_FORM_DATA, compareFile.getFileName());
                // businessConfig is always "A" when coming from createTask. sourceType and
                // resultTime are fixed text fields sent on every request.
                multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
                multipartEntityBuilder.addTextBody("sourceType", "cvp");
                multipartEntityBuilder.addTextBody("resultTime", "true");
                // 5. 获取HttpEntity
                HttpEntity httpEntity = multipartEntityBuilder.build();
                LOGGER.info("TDA 创建分析任务");
                // The elapsed milliseconds around the remote call are passed to saveApiInfo for
                // saved tasks.
                long startTime = System.currentTimeMillis();
                String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/createTask", httpEntity);
                long endTime = System.currentTimeMillis();
                LOGGER.info(String.format("TDA 创建分析任务完成,请求返回结果：%s", resultStr));
                AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
                Object data = resultData.getData();
                Object taskId = null;
                Object createTime = null;
                // 请求失败只返回 错误文本提示
                if (data == null) {
                    throw new KDBizException("创建文档差异分析任务失败，请联系管理员处理。");
                }
                //获取 taskId
                JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
                taskId = createTaskObj.get("taskId");
                createTime = createTaskObj.get("createTime");
                toWeb.put("startComparison", String.valueOf(taskId));

                if (isSave) {

                    FormShowParameter showParameter = view.getFormShowParameter();
                    String parentPageId = (String) showParameter.getCustomParam("pageId");
                    Object billId = showParameter.getCustomParam("billid");
                    String billKey = (String) showParameter.getCustomParam("businessobject");
                    String billNumber = (String) showParameter.getCustomParam("tda_bill_number");
                    String billName = (String) showParameter.getCustomParam("tda_bill_name");
                    //比对方案
                    QFilter filter = new QFilter("businessobject", "=", billKey);
                    DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
                    // When the page was opened from a parent page that is still open, the bill
                    // fields are replaced with the parent record reloaded from the database. The
                    // history row then links to the outer bill instead of the parameters passed
                    // in.
                    if (!StringUtils.isEmpty(parentPageId) && view.getViewNoPlugin(parentPageId) != null) {
                        // 更新参数为 父表单信息
                        IDataModel parentModel = view.getViewNoPlugin(parentPageId).getModel();
                        DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentModel.getDataEntity().getPkValue(), parentModel.getDataEntityType());
                        billId = parentObj.getPkValue();
                        billKey = parentObj.getDataEntityType().getName();
                        billNumber = CommonUtil.getBillNumber(parentObj);
                        billName = CommonUtil.getBillName(parentObj);
                    }
                    //计费服务
                    OcrControlUtils.saveApiInfo("D", resultData.getErrorCode(), tdaPlan.getPkValue(), tdaPlan.getString("name"), endTime - startTime, RequestContext.get(), billKey, taskId);
                    String planName = tdaPlan.getString("name");
                    //使用的业务对象
                    DynamicObject busObj = tdaPlan.getDynamicObject("businessobject");
                    //比对任务记录表
                    DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_history");
                    historyTask.set("billid", billId);
                    historyTask.set("billno", billNumber);
                    historyTask.set("billname", billName);
                    historyTask.set("billcreaterid", RequestContext.get().getCurrUserId());
                    historyTask.set("billvalid", "1");
                    // 创建时间
                    historyTask.set("billcreatedate", createTime != null ? new Date((long) createTime) : new Date());

                    historyTask.set("billoriginaldoc", baseFile.getFileName());
                    historyTask.set("billcomparedoc", compareFile.getFileName());
                    historyTask.set("billoriginaldocpath", baseFileUrl);
                    historyTask.set("billcomparedocpath", compareFileUrl);
                    //状态运行中
                    historyTask.set("billstatus", "running");
                    historyTask.set("taskid", taskId);
                    historyTask.set("planname", planName);
                    historyTask.set("businessobj", busObj);

                    SaveServiceHelper.save(new DynamicObject[]{historyTask});
                    // Caches task id to countKey, so the license count reserved under countKey can
                    // be found from the task id when the task finishes.
                    setTracIdAndTaskId(String.valueOf(taskId), countKey);
                    //更新缓存
                    TdaFlushDataExcutors.excuteTask(RequestContext.get());
                }
                // 传递 契约(taskId)到 前端
                customcontrol.setData(toWeb);
            }
        } finally {
            clearTempFile(baseTempFileId, compareTempFileId);
        }
    }

    /**
     *  @Description 许可预校验，统计两份文档的总页数
     */
    private static boolean preCheckLicense(String countKey, StartComparisonFile originalFile,
                                           StartComparisonFile compareFile) throws Exception {
        // Starts at 1 but is overwritten in both branches. An exception in either branch is turned
        // into a KDBizException below instead of falling back to 1.
        int total = 1;
        String orFileType = Files.getFileExtension(String.valueOf(originalFile.getFileName()));
        String cmFileType = Files.getFileExtension(String.valueOf(compareFile.getFileName()));
        try {
            try (InputStream orin = LocalTempFileCache.getInputStream(originalFile.getTempFileId());
                 InputStream cmin = LocalTempFileCache.getInputStream(compareFile.getTempFileId())) {
                if (orin == null || cmin == null) {
                    throw new KDBizException("系统异常，获取文件异常。");
                }
                // When both names end in pdf (any letter case), pages are counted locally with
                // PdfReader. For example, 3 pages plus 5 pages gives 8. Any other mix of types is
                // sent to the remote page-count service.
                if ("pdf".equalsIgnoreCase(orFileType) && "pdf".equalsIgnoreCase(cmFileType)) {
                    PdfReader reader = new PdfReader(orin);
                    int orTotal = reader.getNumberOfPages();
                    PdfReader cmreader = new PdfReader(cmin);
                    int cmTotal = cmreader.getNumberOfPages();
                    total = orTotal + cmTotal;
                } else {
                    MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                    multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
                    multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    String baseFileName = originalFile.getFileName();
                    String comparFileName = compareFile.getFileName();
                    multipartEntityBuilder.addBinaryBody("originalFile", orin, ContentType.MULTIPART_FORM_DATA, baseFileName);
                    multipartEntityBuilder.addBinaryBody("compareFile", cmin, ContentType.MULTIPART_FORM_DATA, comparFileName);
                    HttpEntity httpEntity = multipartEntityBuilder.build();
                    String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryPageCountByWord", httpEntity);
                    AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
                    // A non-zero errorCode means the service could not count pages. The response
                    // is logged and a KDBizException is thrown.
                    if (0 != resultData.getErrorCode()) {
                        LOGGER.info(String.format("视觉识别服务许可，文件解析获取页数异常，操作请求信息: %s", resultStr));
                        throw new KDBizException(ResManager.loadKDString("视觉识别服务-许可服务，解析文件获取页数异常", "TdaEntityOperate_4", "ai-cvp-common"));
                    }
                    // data is expected to hold the combined page count as an integer text. Any
                    // other value fails parsing and is caught below.
                    total = Integer.parseInt(String.valueOf(resultData.getData()));

                }
            }
        } catch (Exception e) {
            LOGGER.error(String.format("视觉识别服务许可，文件解析获取页数异常，操作请求信息: %s", e.getMessage()));
            throw new KDBizException(ResManager.loadKDString("视觉识别服务-许可服务，解析文件获取页数异常", "TdaEntityOperate_5", "ai-cvp-common"));
        }
        // The combined page total is checked against the TDA_SERVICE_FOR_PDF license counter under
        // countKey. This happens even when the documents are Word or image files.
        return LicenseUtils.checkLicense(total, LicenseCountServiceNameEnum.TDA_SERVICE_FOR_PDF.getName(), countKey);
    }


    /**
     * @title 参数合法性校验
     * @Description 校验文件参数
     */
    private static void validFileParam(StartComparisonFile baseFile, StartComparisonFile compareFile)
            throws Exception {

        // Both file objects must exist before their fields are read.
        if (baseFile == null || compareFile == null) {
            throw new KDBizException("原文档或比对文档为空，请上传后再试！");
        }
        String baseUrl = baseFile.getUrl();
        String baseFileName = baseFile.getFileName();
        String baseTempFileId = baseFile.getTempFileId();
        String compareUrl = compareFile.getUrl();
        String compareFileName = compareFile.getFileName();
        String compareTempFileId = compareFile.getTempFileId();
        // URLs and file names are required. The temp ids are not checked here, because
        // tdaStartTask has just filled them.
        if (StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(compareUrl)
                || StringUtils.isEmpty(baseFileName) || StringUtils.isEmpty(compareFileName)) {
            throw new KDBizException("校验失败，必要参数为空，请联系管理员处理。");
        }

        // Each file is checked by CommonUtil.fileValid against the same extension list and the TDA
        // size and count limits. BASE and COMPARISON only mark which document a message refers to.
        CommonUtil.fileValid(baseTempFileId, baseFileName, FileValidTypeEnum.BASE, "jpg,jpeg,png,bmp,pdf,doc,docx,ofd", TdaCommon.Tda.TDA_MAX_FILESIZE, TdaCommon.Tda.TDA_MAX_FILENUM);
        CommonUtil.fileValid(compareTempFileId, compareFileName, FileValidTypeEnum.COMPARISON, "jpg,jpeg,png,bmp,pdf,doc,docx,ofd", TdaCommon.Tda.TDA_MAX_FILESIZE, TdaCommon.Tda.TDA_MAX_FILENUM);
    }

    /**
     * @Title 文件尺寸校验
     */
    private static String checkFileSize(String url, int type, long maxSize) throws IOException {
        // Reads the attachment stream only as far as OcrControlUtils.isGreatThenMax needs. The
        // stream is closed by try-with-resources.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = fileService.getInputStream(url)) {
            if (OcrControlUtils.isGreatThenMax(inputStream, maxSize)) {
                // type 1 labels the message for the original document, and any other value for the
                // comparison document. An empty string means the size is within maxSize.
                return (type == 1 ? "原文档" : "比对文档").concat("超过可支持的最大文件大小，请重新上传。");
            }
        }
        return StringUtils.getEmpty();
    }

    /**
     * @Description 缓存追踪id与二次请求id
     */
    private static void setTracIdAndTaskId(String taskId, String traceId) {
        //校验PROCVPRN许可
        Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        if (!"1.0".equalsIgnoreCase(productVersion) && cvprn_License) {
            IAppCache appCache = AppCache.get("ai-cvp");
            // Key is the remote task id and value is the trace key passed in. tdaStartTask passes
            // the license countKey, which getAppCachePresetUseNum later follows.
            appCache.put(taskId, traceId);
        }
    }

    /**
     * @Description: 刷新缓存token数据
     */
    public static void refreshCache(String taskId) {
        // An RD license skips the refresh entirely.
        boolean hasRDLicense = LicenseUtils.checkHasRDLicense();
        if (hasRDLicense) {
            //开发许可直接返回
            return;
        }
        Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        // The same version and PROCVPRN conditions as setTracIdAndTaskId apply, so the refresh
        // only runs for tenants that had the task mapping cached.
        if ("1.0".equalsIgnoreCase(productVersion) || !cvprn_License) {
            return;
        }
        //刷新缓存
        RequestContext rc = RequestContext.get();
        String tenantCode = rc.getTenantCode();
        String tenantName = rc.getTenantInfo().getName();
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productID = productInfo.get("productID");
        LOGGER.info("刷新缓存时间。。。");
        // Passes the tenant code and name, the product ID and the task id to LicenseUtils to
        // refresh the preset count held in cache.
        LicenseUtils.refreshPresetNumInCache(tenantCode, tenantName, productID, taskId);
    }


    /**
     * @title 更新未完结的任务
     */
    public static void execNotRunningTask(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfoVO) {
        // Applies one batch result. success updates the row with images and summary, and error
        // stores the failure. Any other status changes no row and is reported as not successful.
        String taskId = taskInfoVO.getTaskId();
        try {
            DBRoute dbRoute = DBRoute.of("aidb");
            boolean isSuc = false;
            if ("success".equals(taskInfoVO.getStatus())) {
                isSuc = true;
                updateSuc(taskInfoVO, dbRoute);
            } else if ("error".equals(taskInfoVO.getStatus())) {
                updateFailed(taskInfoVO, dbRoute);
            }
            // The outcome is reported to LicenseUtils. isSuc is true only when the status is
            // success and updateSuc finished without throwing.
            LicenseUtils.ensureCallNumToAlgoAsync(isSuc, taskId, SourceTypeEnum.FILEDIFFERENCE);
        } catch (KDBizException e) {
            LOGGER.error("执行任务的完毕处理时失败，请查看此处。", e);
            LicenseUtils.ensureCallNumToAlgoAsync(false, taskId, SourceTypeEnum.FILEDIFFERENCE);
        }
    }

    /**
     * @title 直接从AppCache中获取预租用的能力调用量数据
     */
    private static int getAppCachePresetUseNum(String taskId) {
        // Two-step lookup: task id to trace key (stored by setTracIdAndTaskId), then trace key to
        // the reserved call count stored as text.
        IAppCache appCache = AppCache.get("ai-cvp");
        String traceId = (String) appCache.get(taskId, String.class);
        String callNumStr = (String) appCache.get(traceId, String.class);
        LOGGER.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
        // A missing or empty count throws, so callers never get a default of zero.
        if (StringUtils.isEmpty(callNumStr)) {
            LOGGER.error(String.format("查询预调用量异常，traceid：%s", traceId));
            throw new KDBizException("查询预调用数据异常");
        }
        return Integer.parseInt(callNumStr);
    }

    /**
     * @title 直接从AppCache中获取预租用的能力调用量数据
     */
    private static int getAppCachePresetUseNumByTraceId(String traceId) {
        // Single-step variant for callers that already hold the trace key. It has the same empty
        // check and parsing rules.
        IAppCache appCache = AppCache.get("ai-cvp");
        String callNumStr = (String) appCache.get(traceId, String.class);
        LOGGER.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
        if (StringUtils.isEmpty(callNumStr)) {
            LOGGER.error(String.format("查询预调用量异常，traceid：%s", traceId));
            throw new KDBizException("查询预调用数据异常");
        }
        return Integer.parseInt(callNumStr);
    }

    /**
     * @title 处理任务失败的情况
     */
    private static void updateFailed(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, DBRoute dbRoute) {
        // The final parameter binds fbillstatus to running, so a task that is already finished or
        // failed is never overwritten by a later or repeated batch result.
        String sql = "update t_cvp_tda_comparison_task set fbillstatus=?,fbillenddate=?,fbilltdaresult=? where ftaskid=? and fbillstatus=?";
        // The whole batch info is serialized to JSON and encrypted. getCompareData later decodes
        // it and parses it as CompareData for rows in error status.
        String encode = CommonUtil.encryptString(SerializationUtils.toJsonString(taskInfo));
        Object[] parmas = {
                taskInfo.getStatus(),
                taskInfo.getEndDate(),
                encode,
                taskInfo.getTaskId(),
                "running"
        };
        DB.update(dbRoute, sql, parmas);
    }

    /**
     * @title 处理任务完成的情况
     */
    private static void updateSuc(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, DBRoute dbRoute) {
        //原文档图片
        batchUpload(taskInfo.getTaskId(), "originalFile", taskInfo.getBaseImageList());
        //比对文档图片
        batchUpload(taskInfo.getTaskId(), "compareFile", taskInfo.getCompareImageList());

        // summary and details arrive as JSON text. The parsed summary supplies the difference
        // count stored in fdifnumber.
        DiffSummary diffSummary = JSON.parseObject(taskInfo.getSummary(), DiffSummary.class);
        List<DiffDetails> diffDetails = JSON.parseArray(taskInfo.getDetails(), DiffDetails.class);
        AlgoCompareData compareData = new AlgoCompareData(diffSummary, diffDetails, taskInfo.getBaseImageList(), taskInfo.getCompareImageList());
        // The encrypted result holds the summary, details and both image lists. getCompareData
        // decodes it with CommonUtil.decodeString.
        String encode = CommonUtil.encryptString(SerializationUtils.toJsonString(compareData));
        String sql = "update t_cvp_tda_comparison_task set fbillstatus=?,fbillenddate=?,fdifnumber=?,fbilltdaresult=? where ftaskid=? and fbillstatus=?";
        Object[] parmas = {
                taskInfo.getStatus(),
                taskInfo.getEndDate(),
                diffSummary.getDiffSum(),
                encode,
                taskInfo.getTaskId(),
                "running"
        };
        DB.update(dbRoute, sql, parmas);
    }


    /**
     * @param view
     * @param args
     * @throws Exception
     * @title 执行相关操作
     */
    public static void excuteQueryTask(IFormView view, String args) throws Exception {
        // Test tasks query the remote service directly. Every other operation type reads the local
        // history row by task id, and a missing row yields a CompareData with status error.
        String opreateType = (String) view.getFormShowParameter().getCustomParam("tda_operate_type");
        JSONObject objMap = JSON.parseObject(args);
        String taskId = (String) objMap.get("taskId");
        LOGGER.info(String.format("TDA 查询差异分析任务，任务ID：%s , 业务操作类型：%s ，traceId：%s", taskId, opreateType, RequestContext.get().getTraceId()));
        CompareData compareData;
        if ("tda_test_task".equals(opreateType)) {
            compareData = tdaTestDataTempSave(taskId);
        } else {
            QFilter historyFilter = new QFilter("taskid", "=", taskId);
            DynamicObject taskInfo = getTaskInfoByFilters(new QFilter[]{historyFilter});
            if (taskInfo != null) {
                compareData = getCompareData(taskInfo);
            } else {
                //本地数据库不存在任务ID 异常处理
                compareData = new CompareData(RequestContext.get().getTraceId(), taskId, "error");
            }
        }
        // The result goes back to the control under polling whatever its status, including running
        // or error.
        OcrControlUtils.setCustomcontrolData(view, "customtda", "polling", compareData);
    }

    /**
     * @param taskId
     * @title 查询测试任务的比对数据，并临时存储比对图片
     */
    private static CompareData tdaTestDataTempSave(String taskId) throws Exception {
        // 1. 请求参数 集合
        List<OcrParam> params = new ArrayList<>(2);
        // resultIncludeFileContent false leaves document content out of the response. The page
        // images are fetched separately below.
        params.add(new OcrParam("taskId", taskId));
        params.add(new OcrParam("resultIncludeFileContent", Boolean.FALSE));
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/vrsp/doc/queryCompareDataByTaskId", params);
        CompareResult compareResult = JSON.parseObject(resultQuery, CompareResult.class);
        // errorCode 0 returns the service's data as is. Only a success status triggers image
        // downloads, while a running task is returned without images.
        if (0 == compareResult.getErrorCode()) {
            CompareData compareData = compareResult.getData();
            if ("success".equals(compareData.getStatus())) {
                AlgoCompareData algoCompareData = compareData.getCompareData();
                //原文档图片
                batchTempUpload(taskId, "originalFile", algoCompareData.getBaseImageList());
                //比对文档图片
                batchTempUpload(taskId, "compareFile", algoCompareData.getCompareImageList());
            }
            return compareData;

        } else {
            // A non-zero errorCode is reported as an error CompareData carrying the current trace
            // id and the task id.
            return new CompareData(RequestContext.get().getTraceId(), taskId, "error");
        }
    }


    /**
     * @title 根据过滤器查找对应的任务信息
     */
    public static DynamicObject getTaskInfoByFilters(QFilter[] historyFilters) {
        // Nine fields are selected: both image text paths, the encrypted result, both document
        // paths, status, task id and both document names. getCompareData and getTdaStartComparison
        // read them from here.
        String selectFiled = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "billoriginalimagespath",
                "billcompareimagespath",
                "billtdaresult",
                "billcomparedocpath",
                "billoriginaldocpath",
                "billstatus",
                "taskid", "billoriginaldoc", "billcomparedoc");
        // queryOne yields a single row or null. Callers treat null as a missing task.
        return QueryServiceHelper.queryOne("cvp_tda_task_history", selectFiled, historyFilters);
    }

    /**
     * @title 根据记录获取到对应的任务信息
     */
    private static CompareData getCompareData(DynamicObject historyTask) throws IOException {
        String orImagePath = historyTask.getString("billoriginalimagespath");
        String cmImagePath = historyTask.getString("billcompareimagespath");
        // decodeString reverses the encryptString applied by updateSuc and updateFailed.
        String historyResult = CommonUtil.decodeString(historyTask.getString("billtdaresult"));
        String historyStatus = historyTask.getString("billstatus");
        String historyTaskId = historyTask.getString("taskid");
        CompareData compareData = new CompareData(RequestContext.get().getTraceId(), historyTaskId, historyStatus);
        // For success, the decoded result is parsed as AlgoCompareData. Page images come from two
        // JSON text files when both paths are set; otherwise they are rebuilt from the image
        // table.
        if ("success".equals(historyStatus)) {
            AlgoCompareData algoCompareData = JSON.parseObject(historyResult, AlgoCompareData.class);
            //图片地址文本文件路径都存在时，从文本文件读取
            if (org.apache.commons.lang3.StringUtils.isNotBlank(orImagePath) && org.apache.commons.lang3.StringUtils.isNotBlank(cmImagePath)) {
                String orJson = netTxtFile2Json(orImagePath);
                String cmJson = netTxtFile2Json(cmImagePath);
                List<ConversionAlgoInfo> orImages = JSON.parseArray(orJson, ConversionAlgoInfo.class);
                List<ConversionAlgoInfo> cmImages = JSON.parseArray(cmJson, ConversionAlgoInfo.class);
                algoCompareData.setBaseImageList(orImages);
                algoCompareData.setCompareImageList(cmImages);
            } else {
                //从数据库获取到对应的图片URL
                getAlgoComareDataImageURL(historyTaskId, algoCompareData);
            }
            compareData.setCompareData(algoCompareData);
        }
        // For error, the stored JSON replaces the basic object, and only the trace id is
        // refreshed. If it parses to null, the basic object is kept with a progress message for
        // the user. Other statuses, such as running, return just the trace id, task id and status.
        if ("error".equals(historyStatus)) {
            CompareData compareDataAlgo = JSON.parseObject(historyResult, CompareData.class);
            if (compareDataAlgo != null) {
                compareData = compareDataAlgo;
                compareData.setTraceId(RequestContext.get().getTraceId());
            } else {
                compareData.setProgress("差异分析服务异常，请联管理员");
            }
        }
        return compareData;
    }


    /**
     * @title 从数据库中 拼装出来比对的图片数据
     */
    private static void getAlgoComareDataImageURL(String historyTaskId, AlgoCompareData algoCompareData) {
        // The two lists are queried separately by sourcefiletype. Ordering by pagenum ascending
        // keeps the image order equal to the page order, for example pages 1, 2, 3.
        String selectFile = "imageid,imagepath,imagewidth,imageheight,pagenum";
        String oderBys = "pagenum asc";
        QFilter oriFilter = new QFilter("taskid", "=", historyTaskId).and("sourcefiletype", "=", "originalFile");
        QFilter comFilter = new QFilter("taskid", "=", historyTaskId).and("sourcefiletype", "=", "compareFile");
        DynamicObjectCollection oris = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{oriFilter}, oderBys);
        DynamicObjectCollection coms = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{comFilter}, oderBys);
        // Each stored image path is expanded to a full URL with UrlService, so the front end can
        // load it directly.
        List<ConversionAlgoInfo> oriConversion = oris.stream().map(o -> new ConversionAlgoInfo(o.getLong("imageid"), UrlService.getImageFullUrl(o.getString("imagepath")), o.getInt("imagewidth"), o.getInt("imageheight"), o.getInt("pagenum"))).collect(Collectors.toList());
        List<ConversionAlgoInfo> comConversion = coms.stream().map(o -> new ConversionAlgoInfo(o.getLong("imageid"), UrlService.getImageFullUrl(o.getString("imagepath")), o.getInt("imagewidth"), o.getInt("imageheight"), o.getInt("pagenum"))).collect(Collectors.toList());
        algoCompareData.setBaseImageList(oriConversion);
        algoCompareData.setCompareImageList(comConversion);
    }

    /**
     * Rebuilds the start request shape from the stored names and paths without temp ids, so the
     * history view can show which documents were compared.
     */
    private static StartComparison getTdaStartComparison(DynamicObject historyTask) {
        String orName =  historyTask.getString("billoriginaldoc");
        String orPath = historyTask.getString("billoriginaldocpath");
        String cmName =  historyTask.getString("billcomparedoc");
        String cmPath = historyTask.getString("billcomparedocpath");
        StartComparison startComparison = new StartComparison(
                new StartComparisonFile(orPath, orName),
                new StartComparisonFile(cmPath, cmName));
        return startComparison;
    }

    /**
     * 差异分析面板操作相关
     *
     * @param view
     * @param eventName
     * @param args
     */
    public static void tdaCustomOpreat(IFormView view, String eventName, String args) {
        // Single entry point for the control's events. Each event name maps to one handler, and
        // unknown names do nothing.
        LOGGER.info(String.format("TDA 自定义控件操作 - 当前操作类型 ：%s ，参数：%s", eventName, args));
        //服务未开启 跳过其他操作
        if (OcrControlUtils.checkWebStatus(view, eventName, args)) {
            return;
        }
        // Any exception from a handler shows an error dialog, rolls back the call count under the
        // current trace id, and sends tdaBreakOff so the control stops.
        try {
            if ("validBaseFile".equals(eventName) || "validCompareFile".equals(eventName)) {
                // 文件校验
                CommonUtil.validSelectedFile(view, args, "customtda", eventName, VisualTypeEnum.DIFF_COMPARISON);
            } else if ("startComparison".equals(eventName)) {
                //比对任务
                createTask(view, args);
            } else if ("polling".equals(eventName)) {
                //查询比对任务 run 中的任务
                excuteQueryTask(view, args);
            } else if ("init".equals(eventName)) {
                //加载本地或者模型数据到前台
                initCustom(view);
            } else if ("getAttachmentList".equals(eventName)) {
                // 获取 整单附件数据
                CommonUtil.createAttachmentList(view, args, "customtda", "getAttachmentList", TdaCommon.Tda.TDA_FILTER_TYPES);

            } else if ("getHistoricalDataList".equals(eventName)) {
                //请求差异比对历史列表
                long billid = Long.parseLong(args);
                List<TdaOneHistory> tdahistorys = getTdaHistoriesByBillId(billid);
                OcrControlUtils.setCustomcontrolData(view, "customtda", "getHistoricalDataList", tdahistorys);
            } else if ("getHistoricalDetailById".equals(eventName)) {

                long fid = Long.parseLong(args);

                // args is the history record id. A missing record shows the same tip and break-off
                // as initCustom instead of sending data.
                TdaOneTaskInfo oneTaskInfo = getTdaOneTaskInfo(fid);
                if(oneTaskInfo != null) {
                    //获取查找对应的单条任务详情，并且重新组装数据结构比对数据
                    OcrControlUtils.setCustomcontrolData(view, "customtda", "getHistoricalDetailById", oneTaskInfo);
                } else {
                    String message = ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理", "TdaInfoPlugin_1", "ai-cvp-plugin");
                    LOGGER.info(String.format("视觉识别服务-差异分析，%s", message));
                    view.showTipNotification(message);
                    OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
                }
            } else if ("deleteHistoricalDetailById".equals(eventName)) {
                delTdaHistory(view, args);
            }
        } catch (Exception ex) {
            view.showErrMessage(ex.getMessage(), ResManager.loadKDString("文档差异分析异常:", "TdaInfoPlugin_0", "ai-cvp-plugin"));
            LOGGER.error(" 自定义差异分析 控件 操作码: " + eventName + "文档差异分析异常: " + ex.getMessage() + "agrs参数: " + args, ex);
            //算法接口抛出异常 进行调用量回滚
            String traceId = RequestContext.get().getTraceId();
            LicenseUtils.ensureCallNumToAlgo(false, traceId, SourceTypeEnum.FILEDIFFERENCE);
            OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
        }
    }

    /**
     * @title 删除指定的历史任务
     */
    private static void delTdaHistory(IFormView view, String args) {
        // args is the history record id. NumberFormatException reaches tdaCustomOpreat's handler.
        long fid = Long.parseLong(args);
        QFilter q = new QFilter("id", "=", fid);
        String selectField = "taskid,billstatus,billoriginaldocpath,billoriginalimagespath,billcomparedocpath,billcompareimagespath";
        DynamicObject histotryObj = QueryServiceHelper.queryOne("cvp_tda_task_history", selectField, new QFilter[]{q});
        TdaTaskDelVO result;
        if (null != histotryObj) {
            String status = histotryObj.getString("billstatus");
            // A running task cannot be deleted. An error result is returned and nothing is
            // removed.
            if ("running".equals(status)) {
                String message = ResManager.loadKDString("文档比对任务进行中，不可删除。", "TdaInfoPlugin_2", "ai-cvp-plugin");
                result = new TdaTaskDelVO(false, OcrCommon.ResCode.TDA_TASK_DEL_ERROR, message, RequestContext.get().getTraceId());
            } else {
                // The row is deleted by entry id in the aidb database. The returned row count
                // decides the success flag reported to the control, for example 0 rows gives
                // false.
                int deletedRows = DB.update(DBRoute.of("aidb"), "delete from t_cvp_tda_comparison_task where fentryid = ?", new Object[]{fid});
                String historyTaskId = histotryObj.getString("taskid");
                String originalDocPath = histotryObj.getString("billoriginaldocpath");
                String originalImagesPath = histotryObj.getString("billoriginalimagespath");
                String compareDocPath = histotryObj.getString("billcomparedocpath");
                String compareImagesPath = histotryObj.getString("billcompareimagespath");
                LOGGER.info(String.format("TDA 差异分析，清理附件 任务ID:%s ,原文档:%s ,比较文档:%s ,原文档转图片Base64(旧):%s,比较文档转图片Base64(旧):%s ",
                        historyTaskId, originalDocPath, compareDocPath, originalImagesPath, compareImagesPath));
                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                // 清理任务附件操作
                attachmentFileService.delete(originalDocPath);
                attachmentFileService.delete(originalImagesPath);
                if (org.apache.commons.lang3.StringUtils.isNotBlank(compareDocPath)) {
                    attachmentFileService.delete(compareDocPath);
                }
                if (org.apache.commons.lang3.StringUtils.isNotBlank(compareImagesPath)) {
                    attachmentFileService.delete(compareImagesPath);
                }
                //清理任务图片相关操作
                String selectFile = "imageid,imagepath";
                // Every converted page image row for the task id is queried, and each image file
                // is removed from the image file service. The count is only used for logging.
                QFilter oriFilter = new QFilter("taskid", "=", historyTaskId);
                DynamicObjectCollection images = QueryServiceHelper.query("cvp_tda_task_image",
                        selectFile, new QFilter[]{oriFilter});
                FileService imageFileService = FileServiceFactory.getImageFileService();
                int totalSize = 0;
                LOGGER.info(String.format("TDA 差异分析，开始清理转换图片 taskID:%s ", historyTaskId));
                if (images != null) {
                    totalSize = images.size();
                    images.forEach(f -> {
                        String imagepath = f.getString("imagepath");
                        imageFileService.delete(imagepath);
                    });
                }
                LOGGER.info(String.format("TDA 差异分析，完成清理转换图片 taskID:%s ,totalSize:%s", historyTaskId, totalSize));
                String message = ResManager.loadKDString("任务删除成功。", "TdaInfoPlugin_3", "ai-cvp-plugin");
                // The message code is OK even when no row was deleted. The boolean field carries
                // that outcome.
                result = new TdaTaskDelVO(deletedRows > 0, OcrCommon.ResCode.OK, message, RequestContext.get().getTraceId());
            }
        } else {
            String message = ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理", "TdaInfoPlugin_1", "ai-cvp-plugin");
            result = new TdaTaskDelVO(false, OcrCommon.ResCode.TDA_TASK_DEL_ERROR, message, RequestContext.get().getTraceId());
        }
        OcrControlUtils.setCustomcontrolData(view, "customtda", "deleteHistoricalDetailById", result);
    }

    /**
     * 创建任务信息
     *
     * @param view
     * @param args
     * @throws Exception
     */
    private static void createTask(IFormView view, String args) throws Exception {
        //业务配置类型
        String businessConfig = "A";
        FormShowParameter showParameter = view.getFormShowParameter();
        String btnType = (String) showParameter.getCustomParam("tda_operate_type");
        // Test tasks start without a license check or history row. Saved tasks need a plan for the
        // page's business object.
        if ("tda_test_task".equals(btnType)) {
            tdaStartTask(view, args, businessConfig, false);
        } else {
            String billKey = (String) showParameter.getCustomParam("businessobject");
            //使用业务对象信息， 配置信息检测
            QFilter filter = new QFilter("businessobject", "=", billKey);
            DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
            // A missing plan shows a tip and sends tdaBreakOff, so no files are read or sent.
            if (tdaPlan == null) {
                view.showTipNotification("差异分析方案已被删除，请配置好差异分析方案后再试！");
                OcrControlUtils.setCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
                return;
            }
            tdaStartTask(view, args, businessConfig, true);
        }
    }


    /**
     * @param billid
     * @title 获取对应数据
     */
    public static List<TdaOneHistory> getTdaHistoriesByBillId(long billid) {
        // Returns every history row for the bill in query order.
        String selectField = "id,billoriginaldoc,billcomparedoc,billcreatedate,billenddate,billstatus,billdifnumber,billcreaterid";
        QFilter filter = new QFilter("billid", "=", billid);
        DynamicObjectCollection tasks = QueryServiceHelper.query("cvp_tda_task_history", selectField, new QFilter[]{filter});
        // Missing dates become 0L instead of a timestamp. Each row's creator name is looked up
        // separately through getUserName.
        return tasks.stream().map(t -> new TdaOneHistory(String.valueOf(t.getLong("id")), t.getString("billoriginaldoc"),
                t.getString("billcomparedoc"),
                t.getDate("billcreatedate") != null ? t.getDate("billcreatedate").getTime() : 0L,
                t.getDate("billenddate") != null ? t.getDate("billenddate").getTime() : 0L, t.getString("billstatus"),
                String.valueOf(t.getLong("billdifnumber")),
                getUserName(t.getLong("billcreaterid"))))
                .collect(Collectors.toList());
    }

    /**
     * @title 根据用户 pk 获取对应的用户姓名
     */
    public static String getUserName(long fid) {
        // Never throws. A missing user or a failed load gives an empty string, so a history list
        // still renders.
        try {
            //校验用户是否存在
            DynamicObject user = BusinessDataServiceHelper.loadSingle(fid, "bos_user");
            //如果有返回用户数据
            if (user != null) {
                return user.getString("name");
            }
        } catch (Exception e) {
            LOGGER.error("查询用户信息失败", e);
            LOGGER.info("TDA 差异分析比对任务查询用户不存在 FID ：%s", fid);
        }
        return StringUtils.getEmpty();
    }

    /**
     * @title 获取单个任务详细信息
     */
    public static TdaOneTaskInfo getTdaOneTaskInfo(long fid) throws IOException {
        // Returns null when the record is gone. Callers show a tip instead of sending data.
        QFilter historyFilter = new QFilter("id", "=", fid);
        DynamicObject taskInfo = getTaskInfoByFilters(new QFilter[]{historyFilter});
        if (taskInfo == null) {
            return null;
        } else {
            StartComparison startComparison = getTdaStartComparison(taskInfo);
            CompareData compareData = getCompareData(taskInfo);
            // Pairs the stored request shape with the decoded comparison result under the
            // taskhistoryview operation type.
            return new TdaOneTaskInfo("taskhistoryview", startComparison, compareData);
        }
    }

    /**
     * @title 差异分析方案配置中 查看按钮参数
     */
    public static FormShowParameter getTdaPlanHistoryShowParameter(IDataModel model) {

        FormShowParameter showParameter = getFormShowParameter();

        // 分录实体数据
        DynamicObjectCollection taskHistory = model.getEntryEntity("cvp_tda_comparison_task");
        // Uses the currently selected row of the cvp_tda_comparison_task entry. The page must have
        // a selected row when this runs.
        DynamicObject comparisonTask = taskHistory.get(model.getEntryCurrentRowIndex("cvp_tda_comparison_task"));

        //记录分录ID
        showParameter.setCustomParam("entryid", String.valueOf(comparisonTask.getPkValue()));
        showParameter.setCustomParam("id", comparisonTask.getPkValue());
        //记录业务表单类型
        showParameter.setCustomParam("billid",String.valueOf(comparisonTask.getLong("billid")));
        showParameter.setCustomParam("tda_bill_number", comparisonTask.getString("billno"));
        showParameter.setCustomParam("tda_bill_name", comparisonTask.getString("billname"));
        // The business object is taken from the entry's entity type extend name, not from a stored
        // field.
        showParameter.setCustomParam("businessobject", comparisonTask.getDataEntityType().getExtendName());
        //显示单据
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        return showParameter;
    }
    /**
     * @title 批量存储转换为图片的信息
     */
    protected static void batchUpload(String currenTaskId, String sourceFileType, List<ConversionAlgoInfo> imageList) {
        // Downloads each page image, uploads it to the image file service, and builds one
        // cvp_tda_task_image row per page. A null list saves nothing and logs no completion.
        LOGGER.info(String.format("TDA 开始执行图片转存，任务ID：%s ,文件数：%s ,文件业务类型：%s ", currenTaskId, imageList != null ? imageList.size() : 0, sourceFileType));
        int totalSize = 0;
        if (imageList != null) {
            totalSize = imageList.size();
            DynamicObject[] images = imageList.stream().map(file -> {
                try {
                    Long imageId = file.getImageId();
                    String imagePath = uploadPngImageFile(imageId);
                    DynamicObject image = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_image");
                    image.set("taskid", currenTaskId);
                    image.set("imagepath", imagePath);
                    image.set("imagewidth", file.getImageWidth());
                    image.set("imageheight", file.getImageHeight());
                    image.set("pagenum", file.getPageNum());
                    image.set("imageid", file.getImageId());
                    image.set("sourcefiletype", sourceFileType);
                    return image;
                } catch (Exception e) {
                    String message = ResManager.loadKDString(String.format("TDA 差异分析保存图片到图片服务失败，错误信息：%s", e.getMessage()), "TdaUitls_1", "ai-cvp-common");
                    LOGGER.error(message, e);
                    throw new KDBizException(message);
                }
            }).toArray(DynamicObject[]::new);
            //批量存储
            SaveServiceHelper.save(images);
            LOGGER.info(String.format("TDA 完成执行图片转存，任务ID：%s , 文件业务类型：%s ,总数: %s", currenTaskId, sourceFileType, totalSize));
        }
    }

    /**
     * @title 批量存储转换为图片的信息-临时文件缓存
     */
    protected static void batchTempUpload(String currenTaskId, String sourceFileType, List<ConversionAlgoInfo> imageList) {
        // Caches each page image as a temporary file instead of storing it permanently. This is
        // used for test tasks, which have no history record.
        LOGGER.info(String.format("TDA 开始执行图片转存-临时，任务ID：%s , 文件业务类型：%s ,总数", currenTaskId, sourceFileType));
        int totalSize = 0;
        if (null != imageList) {
            totalSize = imageList.size();
            imageList.forEach(file -> {
                try {
                    Long imageId = file.getImageId();
                    List<OcrParam> params = new ArrayList<>(2);
                    params.add(new OcrParam("fileId", imageId));
                    // Downloads the raw image bytes from the remote file service by image id.
                    byte[] bytes = OcrHttpClientUtils.httpGetResponseFileBytes("/vrsp/file/download", params);
                    // The cache file name is the image id with a png extension, for example
                    // 42.png.
                    String fullFileName = String.format("%s.%s", imageId, "png");
                    TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    String fullUrl = tempFileCache.saveAsFullUrl(fullFileName, bytes, timeout);
                    // When the returned URL does not already carry a kd_cs_ticket, the session's
                    // CSRF token is appended with '&' as an extra query parameter, for example
                    // ...&kd_cs_ticket=<token>.
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
                        String sessionId = RequestContext.get().getGlobalSessionId();
                        String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
                        StringBuilder builder = new StringBuilder(fullUrl);
                        builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
                        fullUrl = builder.toString();
                    }
                    // The URL is written onto the list entry itself, so the caller's CompareData
                    // returns it without copying.
                    file.setImagePath(fullUrl);
                } catch (Exception e) {
                    String message = ResManager.loadKDString(String.format("TDA 差异分析保存临时图片到图片服务失败，错误信息：%s", e.getMessage()), "TdaUitls_1", "ai-cvp-common");
                    LOGGER.error(message, e);
                    throw new KDBizException(message);
                }
            });
        }
        LOGGER.info(String.format("TDA 完成执行图片转存-临时，任务ID：%s , 文件业务类型：%s ,总数：%s", currenTaskId, sourceFileType, totalSize));
    }

    /**
     * @param imageId
     * @Description 将指定id图片下载并存储到文件服务器
     */
    protected static String uploadPngImageFile(Long imageId) throws Exception {
        // The storage path comes from FileNameUtils using the tenant, the account, the
        // cvp_tda_task_image entity and the file name <imageId>.png.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();

        String fullFileName = String.format("%s.%s", imageId, "png");
        String path = FileNameUtils.getBillImageFileName(tenantId, accountId, "cvp_tda_task_image", fullFileName);
        FileService imageFileService = FileServiceFactory.getImageFileService();

        List<OcrParam> params = new ArrayList<>(2);
        params.add(new OcrParam("fileId", imageId));
        // The whole image is held in memory as bytes before upload. The ByteArrayInputStream is
        // closed after the upload.
        byte[] bytes = OcrHttpClientUtils.httpGetResponseFileBytes("/vrsp/file/download", params);
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            FileItem item = new FileItem(fullFileName, path, in);
            // Returns the path chosen by the image file service. batchUpload stores it in
            // imagepath, and getAlgoComareDataImageURL and delTdaHistory read it later.
            return imageFileService.upload(item);
        }
    }
}
