/*
 * Runs an OCR recognition dialog: the user picks a template, uploads an image or PDF, and starts
 * recognition. When new data is created, the business object key comes from the show parameters
 * and is used to find the plan. The plan's JSON template config fills the template combo, and then
 * the license and quota are checked. An upload validates the file, warns that only page one of a
 * multi-page PDF is read, and stores the URL in imagepath. The confirm button checks the license,
 * runs preset or self-designed recognition, returns the serialized result to the parent, records
 * usage and saves an API call log. The uploaded file is deleted after a successful recognition and
 * again when the dialog closes.
 */
package kd.ai.cvp.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * OCR识别
 *
 */
public class OcrUploadPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {
    private static Log logger = LogFactory.getLog(OcrUploadPlugin.class);
    private static final String CVP_DISTINGUISH = "cvp_distinguish";
    /**
     * 业务对象，页面业务对象
     */
    private static final String PLAN_BUSINESS_OBJECT = "businessobject";

    /**
     * 中控方案模版配置
     */
    private static final String PLAN_CONFIG = "templateconfig";
    /**
     * 模版选择控件
     */
    private static final String OCR_DISTINGUISH_TEMPLATE = "ocrtemplate";
    /***
     * 上传控件
     */
    private static final String IMAGE_DISTINGUISH = "imageapdistinguish";
    /***
     * 上传控件返回的图片地址
     */
    private static final String IMAGE_PATH = "imagepath";

    /**
     * Key of the button that starts recognition; click ignores every other control key.
     */
    private static final String BTN_DISTINGUISH = "btnok";

    /**
     * 初始化
     * 添加按钮及上传控件监听
     */
    @Override
    public void initialize() {
        super.initialize();
        // Clicks on btncancel and on the image also reach click, which returns at once for any key
        // other than btnok.
        this.addClickListeners("btncancel", BTN_DISTINGUISH);
        // The image control feeds both upload and click; the cast assumes the control under this
        // key is an Image.
        Image image = (Image) this.getView().getControl(IMAGE_DISTINGUISH);
        image.addUploadListener(this);
        image.addClickListener(this);

    }

    /**
     * 通过页面获取业务对象，然后通过业务对象找到配置的方案。然后找到方案下面的模板。
     * 展示到模版的ComboEdit
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller must put the business object key into the custom params, because the plan
        // lookup and the API log both depend on it.
        String businessObject = (String) customParams.get(PLAN_BUSINESS_OBJECT);
        DynamicObject plan = OcrControlUtils.getObjByPlanBusinessObject(businessObject);
        //如果没有配置方案，则提醒方案未配置
        if (plan == null) {
            view.showTipNotification(ResManager.loadKDString("该业务对象,未配置方案,请先配置",
                    "OcrUploadPlugin_0", "ai-cvp-plugin"));
            return;
        }
        //获取模版配置
        this.setComboEdit(view, plan);
        try {
            LicenseUtils.checkLicenseAndDosage(view);
        } catch(KDBizException ex) {
            logger.error("请求检查许可失败", ex);
            view.showErrorNotification(String.format("请求失败，%s", ex.getMessage()));
            return;
        }
    }

    /**
     * 上传之后校验文件，并记录图片地址
     */
    @Override
    public void upload(UploadEvent evt) {
        IDataModel model = this.getModel();
        Object[] urls = evt.getUrls();
        // Only the first URL is used; an empty array leaves imagepath unchanged.
        if (urls.length > 0) {
            InputStream originInputStream = null;
            PdfReader pdfReader = null;
            InputStream inputStream = null;
            try {
                inputStream =
                        FileServiceFactory.getAttachmentFileService().getInputStream(urls[0].toString());
                String tempUrl = urls[0].toString();
                // 文件后缀
                String suffixStr = tempUrl.substring(tempUrl.lastIndexOf('.') + 1);
                String fileName = tempUrl.substring(tempUrl.lastIndexOf('/') + 1);
                // A non-empty result is a rejection message; an empty one means the file type is
                // accepted.
                String result = StreamHandleUtils.validFileType(inputStream, suffixStr);
                // The validation stream is closed here, so the PDF page count must open a second
                // stream from the same URL.
                StreamHandleUtils.closeResource(inputStream);
                if (!StringUtils.isEmpty(result)) {
                    // Cancelling keeps the rejected file's URL out of imagepath.
                    evt.setCancel(true);
                    this.getView().showTipNotification(result);
                    return;
                }
                // The suffix is compared without regard to case, so "pdf" and "PDF" both take this
                // branch.
                if (suffixStr.equalsIgnoreCase(DistingushFileTypeEnum.PDF.getVlaue())) {
                    // 多页pdf只识别首页，给出提示
                    originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(urls[0].toString());
                    pdfReader = new PdfReader(originInputStream);
                    int numberOfPages = pdfReader.getNumberOfPages();
                    // Resources are released as soon as the page count is known; the finally block
                    // closes them again in case an exception skips these lines.
                    StreamHandleUtils.closeResource(originInputStream);
                    pdfReader.close();
                    // A multi-page PDF is only warned about; the upload still goes through.
                    if (numberOfPages > 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString(
                                        String.format("文件“%s”上传成功，多页pdf仅支持识别首页内容。", fileName),
                                        "OcrPersetTemplateTestPlugin_1", "ai-cvp-plugin"));
                    }
                }
            } catch(Exception e) {
                logger.error("上传异常", e);
                this.getView().showErrorNotification("上传文件异常，请联系管理员处理。");
                // Any failure while reading the file cancels the upload, so imagepath is not set.
                evt.setCancel(true);
                return;
            } finally {
                StreamHandleUtils.closeResource(originInputStream);
                StreamHandleUtils.closeResource(inputStream);
                if (pdfReader != null) {
                    pdfReader.close();
                }
            }
            logger.info(String.format("附件服务器上传。。。url:%s", urls[0]));
            // imagepath is set only after the checks pass; click and beforeClosed both read it
            // back.
            model.setValue(IMAGE_PATH, urls[0]);

        }
    }

    /**
     * 开始识别之前判断模版是否选择，如果选择，然后读取图片，调用识别接口
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The path is read before the key check so that the finally block can use it.
        String imagePath = (String) model.getValue(IMAGE_PATH);
        //判断并清理图片路径
        boolean clearFlag = false;
        try {
            if (!BTN_DISTINGUISH.equals(key)) {
                return;
            }
            //获取OCR模板id
            String templateId = (String) model.getValue(OCR_DISTINGUISH_TEMPLATE);
            //选择OCR模版开始识别
            if (!StringUtils.isEmpty(templateId)) {
                if (!StringUtils.isEmpty(imagePath)) {
                    clearFlag = ocrDistinguish(imagePath, view, templateId);
                } else {
                    view.showTipNotification(ResManager.loadKDString("未上传识别图片,请先上传图片。",
                            "OcrUploadPlugin_1", "ai-cvp-plugin"));
                }
            } else {
                view.showTipNotification(ResManager.loadKDString("未选择识别模板,请先选择。",
                        "OcrUploadPlugin_2", "ai-cvp-plugin"));
            }
        } catch(Exception e) {
            view.showTipNotification("OCR Exception ");
            logger.error("OCR,智能识别异常,操作异常: " + e.getMessage(), e);
        } finally {
            // 识别成功后删除上传文件
            if (clearFlag) {
                CommonUtil.clearUploadFile(imagePath, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Deletes a file that was uploaded but never recognized when the dialog closes.
        String imagePath = (String) this.getModel().getValue("imagepath");
        if (!StringUtils.isEmpty(imagePath)) {
            CommonUtil.clearUploadFile(imagePath, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
        }
    }

    /**
     * 调用OCR识别，成功后将结果返回父页面并关闭，同时记录API调用日志
     */
    public boolean ocrDistinguish(String imagePath, IFormView view, String templateId) throws Exception {

        logger.info("OCR识别 - start； 入口：操作类型，弹框上传");
        boolean distinguishStatus = false;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String businessobject = (String) customParams.get(PLAN_BUSINESS_OBJECT);
        // The combo value is the plan config key for the template; Long.valueOf throws on a
        // non-numeric key.
        Long templateID = Long.valueOf(templateId);
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateID,
                "cvp_template");
        String templateNumber = template.getString("number");

        // A template number with an API value is routed to preset recognition with its enum-mapped
        // class; otherwise the self-designed path is used.
        String api = AlgoApiEnum.getValue(templateNumber);
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.PRESETTEMPLATE;
        // The same random key goes to checkLicense and to ensureCallNumToAlgo, so both calls refer
        // to one request.
        String countKey = UUID.randomUUID().toString();
        Boolean licenseCheckFlag = pluginChcekLicense(countKey, view);
        // When the license check fails, no recognition runs and no API log is written.
        if(!licenseCheckFlag) return false;

        // Only the recognition call is timed, e.g. start 1000 and end 1850 give a calltime of 850
        // ms.
        long start = System.currentTimeMillis();
        AlgoResultDataVO info;
        if (StringUtils.isNotEmpty(api)) {
            Class<? extends PersetEnum> clazz = AlgoMapClassEnum.getValue(templateNumber);
            info = OcrDistinguisUtils.distinguishPersetImage(businessobject, templateNumber, imagePath,
                    api, clazz);
        } else {
            sourceTypeEnum = SourceTypeEnum.SELFDESIGNTEMPLATE;
            info = OcrDistinguisUtils.distinguishOcrImage(businessobject, templateNumber, imagePath);
        }
        long end = System.currentTimeMillis();

        boolean ensureSuc = false;
        // A repCode of 0 means success, but the result reaches the parent only if recording the
        // call also succeeds; otherwise a retry tip is shown and false keeps the file.
        if (0 == info.getRepCode()) {
            ensureSuc = LicenseUtils.ensureCallNumToAlgo(true, countKey, sourceTypeEnum);
            if (ensureSuc) {
                view.returnDataToParent(SerializationUtils.toJsonString(info));
                view.close();
                distinguishStatus = true;
            } else {
                view.showTipNotification(
                        ResManager.loadKDString("请求失败，请稍后重试，若连续多次出现本提示，请联系管理员处理",
                                "OcrUploadPlugin_09", "ai-cvp-plugin"));
            }
        } else {
            // A failed recognition is reported with false, so the call is recorded as
            // unsuccessful, and the algorithm's message is shown.
            LicenseUtils.ensureCallNumToAlgo(false, countKey, sourceTypeEnum);
            view.showTipNotification(info.getRepMessage());
        }
        // 调用实际后保存API调用日志记录
        setApiInfo(view, info, templateID, template.getString("name"), (end - start));
        logger.info(String.format("OCR识别 - end； 入口：操作类型，弹框上传； traceId:%s, errorCode:%s, message:%s,",
                RequestContext.get().getTraceId(), info.getRepCode(), info.getRepMessage()));
        return distinguishStatus;
    }

    /**
     * Asks for one unit of "ocr" under countKey. A business exception shows its own message as a
     * tip, any other exception shows a generic error, and both return FALSE.
     */
    private Boolean pluginChcekLicense(String countKey, IFormView view) {
        Boolean licenseCheckFlag = Boolean.FALSE;
        try {
            licenseCheckFlag = LicenseUtils.checkLicense(1, "ocr", countKey);
        } catch(KDBizException be) {
            logger.error("许可校验失败，业务异常", be);
            view.showTipNotification(be.getMessage());
        } catch(Exception e) {
            logger.error("许可检查失败，请查看此处日志。", e);
            view.showErrorNotification(
                    ResManager.loadKDString("许可校验失败，请稍后重试，若依旧出现本提示，则联系管理员处理。",
                            "OcrUploadPlugin_10", "ai-cvp-Plugin"));
        }
        return licenseCheckFlag;
    }

    private void setApiInfo(IFormView view, AlgoResultDataVO info, long templateID, String templateName,
                            long callTime) {
        RequestContext rc = RequestContext.get();
        // Builds one cvp_api_invoke_info record per call and saves it at once.
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String businessObject = (String) customParams.get(PLAN_BUSINESS_OBJECT);
        // The display name is looked up from the business object key in the entity metadata, in
        // the current locale.
        String businessName = MetadataServiceHelper.getDataEntityType(businessObject)
                .getDisplayName().getLocaleValue();
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", info.getRepCode());
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", templateID);
        apiInfo.set("templatename", templateName);
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        // The user id is stored as a string.
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }


    /**
     * 获取中控方案模版配置，构造ComboEdit
     */
    private void setComboEdit(IFormView view, DynamicObject plan) {
        // templateconfig is a JSON object whose keys are template ids and whose values are
        // OcrPlanTemplateField JSON.
        String configStr = (String) plan.get(PLAN_CONFIG);
        JSONObject config = JSON.parseObject(configStr);
        List<ComboItem> comboItem = createComboItem(config);
        ComboEdit ocrtemplate = (ComboEdit) view.getControl(OCR_DISTINGUISH_TEMPLATE);
        // When the config is missing, null goes to setComboItems and no default is chosen.
        ocrtemplate.setComboItems(comboItem);
        //设置下拉默认值为第一条
        if (comboItem != null && comboItem.size() > 0) {
            ComboItem c = comboItem.get(0);
            this.getModel().setValue(OCR_DISTINGUISH_TEMPLATE, c.getValue());
        }
    }

    private List<ComboItem> createComboItem(JSONObject config) {
        if (config == null) {
            return null;
        }
        // Each entry becomes one item; e.g. {"123":{"name":"Invoice"}} gives caption "Invoice" and
        // value "123", which ocrDistinguish later parses to 123L.
        List<ComboItem> list = new ArrayList<>(config.size());
        Set<Map.Entry<String, Object>> entries = config.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            ComboItem comboItem = new ComboItem();
            OcrPlanTemplateField planTemplateField =
                    JSON.parseObject(entry.getValue().toString(), OcrPlanTemplateField.class);
            comboItem.setCaption(new LocaleString(planTemplateField.getName()));
            comboItem.setValue(entry.getKey());
            list.add(comboItem);
        }
        return list;
    }
}
