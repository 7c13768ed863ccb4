/*
 * Runs a wizard form that builds a custom OCR template in steps: basic info with a template image,
 * reference (anchor) fields, annotated recognition fields, a test run and a final publish to a
 * remote algorithm service. Platform events (uploads, clicks, tab selection, property changes,
 * confirm dialogs) arrive here, and custom web controls report back through customEvent with an
 * event name and JSON args; replies go out through OcrControlUtils.setCustomcontrolData.
 * Comparisons use the persisted cvp_template row reloaded through OcrControlUtils, while edits
 * live in the form model. Every saved template is cross-linked by bindingid to a second
 * cvp_template row that mirrors its fields and status. The test step needs upload to have cached
 * the processed image under the page-cache key OcrTemplateCache before afterUpload starts the
 * test.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.code.AlgoInfoConvertCompleteEnum;
import kd.ai.cvp.common.Enum.code.AlgoInfoConvertTestEnum;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.CvpResultData;
import kd.ai.cvp.entity.ReferenceAutoDataVO;
import kd.ai.cvp.entity.UploadImageapInfoVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.renfence.RenfenceInfoVO;
import kd.ai.cvp.entity.template.TemplateDistInfoVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * @描述: 模板操作类
 *
 */
public class OcrTemplatePlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, UploadListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(OcrTemplatePlugin.class);
    //模版拷贝对应的字典值
    private final String[] OCR_TEMP_MATES = {"templateimg", "referenceimg", "name", "description","temptageinfo","temprenfenceinfo","templatemap"};
    /**
     * Fields copied from the stored record into the model when an existing template is opened for
     * editing. Unlike the copy list above, it includes id, status, number, bindingid and algoid,
     * so the model keeps the stored identity and save() takes its update path.
     */
    private final String[] OCR_TEMP_MATES_MODI = {"number", "creatorid", "name", "templateimg", "description","temptageinfo","temprenfenceinfo","templatemap","referenceimg","id","status","isvalid","bindingid","algoid","testimgpath","temptablehead","createdate"};
    /**
     * Fields mirrored from a template onto its paired binding row, in addTemplateData when the
     * pair is created and in updateBindingData after completion. id and bindingid are not in the
     * list because each row gets its own id and points at the other one separately.
     */
    private final String[] OCR_TEMP_MATES_BIDING = {"number", "name", "modifierid","modifydate","isvalid", "status", "creatorid", "createdate", "templateimg", "description","temptageinfo","temprenfenceinfo","templatemap","referenceimg","algoid"};

    private final String KEY_DISTINGUISH = "dispatcher";
    private final String KEY_RENFENCE = "renfence";
    /**
     * Event name on the customtexttable control that carries the loading flag, the stop-loading
     * flag and the final test results.
     */
    private final String KEY_MODELTEST = "modelTest";
    //向导指示
    private final String KEY_GUIDE = "wizardap";
    //向导内容
    private final String KEY_GUIDECONTENT = "guidecontent";
    //测试结果的loading
    private final String KEY_LOADING = "loading";
    /**
     * Key sent with value "0" to the test table when an image control reports an upload error, so
     * the loading state started in beforeUpload is ended.
     */
    private static final String KEY_STOPLOADING = "stopLoading";
    /**
     * Key of the test image control; it is also one of the three source keys that make afterUpload
     * start a template test.
     */
    private static final String KEY_TESTIMAGAP = "testimageap";
    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * plugin.
     */
    private static final String BILL_PLUGIN_NAME = "ai-cvp-plugin";


    /**
     * 监听的控件
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers click handling for buttons and step keys; click() acts on btnsave, btncancel,
        // btncomplete and testimage, and any other key that reaches it gets the "operation does
        // not exist" tip.
        addClickListeners("btnsave","btncancel", "templateimg", "testimage","btncomplete","templateinfo","renfencefiled","distinguishfiled","templatetest","templatecomplete","btnimagetestagain");
        Image image = (Image) getView().getControl("imageap");
        Button btnImageAgain = (Button) getView().getControl("btnimageagain");
        Button btnImageTestAgain = (Button) getView().getControl("btnimagetestagain");
        Image testimageap = (Image) getView().getControl("testimageap");
        Wizard wizard = (Wizard) getView().getControl(KEY_GUIDE);
        Tab guide = (Tab) getView().getControl(KEY_GUIDECONTENT);
        // Each image and retry button gets both click and upload listeners, so beforeUpload,
        // upload and afterUpload fire for files dropped on any of them.
        image.addClickListener(this);
        image.addUploadListener(this);

        testimageap.addClickListener(this);
        testimageap.addUploadListener(this);

        btnImageAgain.addClickListener(this);
        btnImageAgain.addUploadListener(this);

        btnImageTestAgain.addClickListener(this);
        btnImageTestAgain.addUploadListener(this);

        // The wizard indicator and the step tab both feed item clicks here, and tab selection
        // drives tabSelected, which sets which buttons each step shows.
        wizard.addClickListener(this);

        guide.addItemClickListener(this);
        wizard.addItemClickListener(this);
        guide.addTabSelectListener(this);
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        IFormView view = this.getView();
        String guideCurrenName = OcrControlUtils.getGuideCurrenName(view);
        if ("templatetest".equals(guideCurrenName)) {
            Map<String, Object> toWeb = new HashMap<>(3);
            toWeb.put(KEY_LOADING, "100");
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", KEY_MODELTEST, toWeb);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Processes only the first uploaded URL and branches on the current wizard step: in
        // templateinfo the file comes from the image file service, is type-checked and becomes
        // templateimg; in templatetest it comes from the attachment service, is type-checked,
        // converted to a compressed base64 image and cached for the test. Uploads in any other
        // step are left untouched.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            // All streams and the PDF reader are declared outside the try so the finally block can
            // close whatever is still open if an exception interrupts the sequence; each is also
            // closed right after use.
            InputStream originInputStream = null;
            InputStream pdfFirstInputStream = null;
            InputStream imageInputStream = null;
            InputStream zipImageInputStream = null;
            InputStream pageStream = null;
            PdfReader pdfReader = null;
            InputStream inputStream = null;
            try {
                //图片路径
                String tempUrl = urls[0].toString();
                // Suffix is the text after the last dot and fileName the text after the last
                // slash, e.g. "files/a/scan.PDF" gives "PDF" and "scan.PDF"; with no dot,
                // lastIndexOf gives -1 and the whole URL becomes the suffix.
                String suffixStr = tempUrl.substring(tempUrl.lastIndexOf('.') + 1);
                String fileName = tempUrl.substring(tempUrl.lastIndexOf('/') + 1);
                //模型修改地方
                String guideCurrenName = OcrControlUtils.getGuideCurrenName(view);
                if ("templateinfo".equals(guideCurrenName)) {
                    log.info("文件服务器获取图片路径。");
                    //模版信息图片上传处理
                    String imageFullUrl = UrlService.getImageFullUrl(urls[0].toString());
                    DynamicObject template = model.getDataEntity();
                    // The record is looked up in the database because a new, unsaved template
                    // already has a primary key in the model but no row yet.
                    long pkValue =  (long) template.getPkValue();
                    String imagePath = (String) model.getValue("templateimg");
                    boolean exists = QueryServiceHelper.exists("cvp_template", pkValue);
                    // For an unsaved template, a previously uploaded image is referenced by
                    // nothing stored, so it is deleted before being replaced; for a saved template
                    // the old file stays until confirmCallBack decides.
                    if(!exists && StringUtils.isNotEmpty(imagePath) ){
                        FileService imageFileService = FileServiceFactory.getImageFileService();
                        imageFileService.delete(imagePath);
                    }
                    // This stream is read only for type validation and closed immediately;
                    // validFileType returns an error message, or an empty string when the file is
                    // acceptable.
                    inputStream = FileServiceFactory.getImageFileService().getInputStream(urls[0].toString());
                    String result = StreamHandleUtils.validFileType(inputStream, suffixStr);
                    StreamHandleUtils.closeResource(inputStream);
                    // 如果校验不通过
                    if (!StringUtils.isEmpty(result)) {
                        evt.setCancel(true);
                        view.showTipNotification(result);
                        return;
                    }
                    // The preview gets the full URL while the model keeps the relative path;
                    // setting templateimg fires propertyChanged, which may ask for confirmation on
                    // a saved template.
                    Image imageap = (Image) this.getControl("imageap");
                    imageap.setUrl(imageFullUrl);
                    model.setValue("templateimg", urls[0]);
                }else if ("templatetest".equals(guideCurrenName)) {
                    log.info("附件服务器获取图片路径。");
                    //模型图片测试图片上传处理
                    inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(urls[0].toString());
                    String result = StreamHandleUtils.validFileType(inputStream,suffixStr);
                    StreamHandleUtils.closeResource(inputStream);
                    if(StringUtils.isEmpty(result)){
                        //没有错误信息
                        Image testimageap = (Image)this.getControl(KEY_TESTIMAGAP);
                        // The path is kept both in the model and in the page cache: afterUpload
                        // clears the model value after the test, while tabSelected still reads the
                        // cached copy to decide whether to show the retry button.
                        model.setValue("testimgpath", urls[0]);
                        view.getPageCache().put("testimgpath", String.valueOf(urls[0]));
                        String url = null;
                        // A fresh stream is opened because the validation stream has already been
                        // read and closed.
                        originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(urls[0].toString());
                        // 1.pdf相关处理
                        if (suffixStr.equalsIgnoreCase(DistingushFileTypeEnum.PDF.getVlaue())) {
                            pageStream = FileServiceFactory.getAttachmentFileService().getInputStream(urls[0].toString());
                            pdfReader = new PdfReader(pageStream);
                            StreamHandleUtils.closeResource(pageStream);
                            // The reader is closed as soon as the page count is known; the finally
                            // block closes it again only through the null check.
                            int numberOfPages = pdfReader.getNumberOfPages();
                            pdfReader.close();
                            // Multi-page files are still accepted, but the user is told that only
                            // the first page is recognized.
                            if (numberOfPages > 1) {
                                // 多页pdf上传成功
                                view.showTipNotification(ResManager.loadKDString(String.format("文件“%s”上传成功，多页pdf仅支持识别首页内容。", fileName), "OcrPersetTemplateTestPlugin_1", BILL_PLUGIN_NAME, new Object[] {}));
                            }
                            pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                            StreamHandleUtils.closeResource(originInputStream);

                            imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);
                            StreamHandleUtils.closeResource(pdfFirstInputStream);
                            zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream,Boolean.FALSE);
                            StreamHandleUtils.closeResource(imageInputStream);
                            String zipBase64Str = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
                            StreamHandleUtils.closeResource(zipImageInputStream);

                            // handleOcrData reads this cache entry as rImageBase64, the image sent
                            // to the test endpoint.
                            view.getPageCache().put("OcrTemplateCache", zipBase64Str);
                            // The rendered PDF page is always shown as a JPEG data URI, whatever
                            // the upload's original format.
                            url = "data:image/jpeg;base64,".concat(zipBase64Str);
                            testimageap.setUrl(url);
                            return;
                        }

                        // 2.图片
                        if (Arrays.asList(DistingushFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
                            zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream,Boolean.TRUE);
                            StreamHandleUtils.closeResource(originInputStream);
                            String imageBase64ByIO = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
                            StreamHandleUtils.closeResource(zipImageInputStream);

                            view.getPageCache().put("OcrTemplateCache", imageBase64ByIO);
                            // The data-URI media type follows the suffix: jpg or jpeg gives
                            // image/jpeg and png gives image/png; any other listed image suffix
                            // leaves url null when it reaches setUrl.
                            if (suffixStr.equalsIgnoreCase("jpg") || suffixStr.equalsIgnoreCase("jpeg")) {
                                url = "data:image/jpeg;base64,".concat(imageBase64ByIO);
                            } else if (suffixStr.equalsIgnoreCase("png")) {
                                url = "data:image/png;base64,".concat(imageBase64ByIO);
                            }
                            testimageap.setUrl(url);
                        }
                        // Reached for every file that passed validation, whichever branch handled
                        // it.
                        return;
                    }
                    // Failed validation in the test step cancels the upload and sends the message
                    // to the test table rather than to a tip notification.
                    evt.setCancel(true);
                    OcrControlUtils.setCustomcontrolData(view,"customtexttable","errorMessage",result);
                }
            } catch (IOException e) {
                log.error("io exception", e);
                view.showErrorNotification("上传图片失败，请稍后重试。");
                evt.setCancel(true);
            } finally {
                StreamHandleUtils.closeResource(originInputStream);
                StreamHandleUtils.closeResource(pdfFirstInputStream);
                StreamHandleUtils.closeResource(imageInputStream);
                StreamHandleUtils.closeResource(zipImageInputStream);
                StreamHandleUtils.closeResource(pageStream);
                StreamHandleUtils.closeResource(inputStream);
                if (pdfReader != null) {
                    pdfReader.close();
                }
            }
        }
    }
    @Override
    public void afterUpload(UploadEvent evt) {
        String btnKey = StringUtils.getEmpty();
        Object source = evt.getSource();
        IFormView view = this.getView();
        if (source instanceof Image) {
            btnKey = ((Image) source).getKey();
        } else if (source instanceof Button) {
            btnKey = ((Button) source).getKey();
        }
        // Declared outside the try so the catch block can still delete the uploaded file; it stays
        // empty if the failure happens before the path is read.
        String testImagePath = StringUtils.getEmpty();
        //模版测试上传处理
        try {
            if (KEY_TESTIMAGAP.equals(btnKey) || "testimage".equals(btnKey) || "btnimagetestagain".equals(btnKey)) {
                IDataModel model = this.getModel();
                testImagePath = (String) model.getValue("testimgpath");
                //调起模版测试
                ocrTemplateTest(view, model);
                // Clearing the model value after each test means the next test needs a new upload;
                // the page-cache copy from upload remains.
                model.setValue("testimgpath","");
                view.setVisible(Boolean.TRUE,"btnimagetestagain");
                view.setVisible(Boolean.FALSE,"testlabelap");
                CommonUtil.clearUploadFile(testImagePath, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
            }
        } catch (Exception e) {
            String errorMessage = ResManager.loadKDString("图片上传异常,请重试", "OcrTempPlugin_20", BILL_PLUGIN_NAME, new Object[] {});
            CommonUtil.clearUploadFile(testImagePath,FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", errorMessage);
            log.error("图片上传异常" +btnKey+"操作异常 "+ e.getMessage(), e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Prefills the new form from an existing record when it was opened with a billId, as a
        // copy or as an edit.
        this.initCopyOrModify();
    }

    @Override
    public void beforeBindData(EventObject e) {
        //完成按钮默认不显示
        this.getView().setVisible(Boolean.FALSE, "btncomplete");
    }

    @Override
    public void afterBindData(EventObject e) {
        //图片信息加载
        IDataModel model = this.getModel();
        // Rebuilds the preview from the stored relative path, which the image control cannot show
        // without the full URL.
        String url = (String) model.getValue("templateimg");
        if(StringUtils.isNotEmpty(url)){
            Image imageap = (Image) this.getControl("imageap");
            String imageFullUrl = UrlService.getImageFullUrl(url);
            imageap.setUrl(imageFullUrl);
        }
        // The retry-test button starts hidden and is shown by tabSelected or after a test run.
        this.getView().setVisible(Boolean.FALSE, "btnimagetestagain");
    }

    /**
     * 自定义操作的处理
     * 自定义控件： customrenfence、customdistinguish、
     *
     * @param e CustomEventArgs
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Dispatches messages from the custom web controls by control key and event name. The
        // order matters: init hides the previous button, an image upload error stops the loading
        // state, checkWebStatus may consume the event, then customrenfence and customdistinguish
        // events are handled, and the model cache is refreshed. Any exception is shown in an error
        // dialog titled as a recognition error and logged with the raw args.
        String key = e.getKey();
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        try {
            log.info(model.getValue("number")+" - 控件返回参数: args:" +args);
            //1.初始化,设置步骤条上一步的显示状态
            if("init".equals(eventName)){
                // On the init event the previous-step button is hidden because the wizard opens on
                // its first step.
                this.getView().setVisible(Boolean.FALSE,"btnprev");
            }
            if ("imageap".equals(key)||KEY_TESTIMAGAP.equals(key)) {
                // Image controls report their upload state as JSON; an "error" status sends
                // stopLoading "0" to the test table and ends handling here.
                UploadImageapInfoVO imageapInfoVO = JSON.parseObject(args,UploadImageapInfoVO.class);
                if("error".equals(imageapInfoVO.getStatus())){
                    Map<String, Object> toWeb = new HashMap<>(3);
                    toWeb.put(KEY_STOPLOADING, "0");
                    OcrControlUtils.setCustomcontrolData(view, "customtexttable", KEY_MODELTEST, toWeb);
                    return;
                }
            }

            //判断web端给定的状态信息
            if(OcrControlUtils.checkWebStatus(view, eventName, args)) {
                return;
            }

            if ("customrenfence".equals(key)) {
                //1、图片的旋转
                if ("rotate".equals(eventName)) {
                    //旋转处理之后保存之后，显示参考字段的状态
                    saveRotate(view, model, args);
                    // The model is marked unchanged after operations that persist directly, so the
                    // form does not treat them as pending edits.
                    model.setDataChanged(Boolean.FALSE);
                } else if ("updateFieldByBase64".equals(eventName)) {
                    //2、参考字段的自动定位
                    renfenceTemplate(args, view);
                    model.setDataChanged(Boolean.FALSE);
                } else if ("saveReferenceData".equals(eventName)) {
                    //3、参考字段保存
                    this.saveRenfence(args,model);
                    model.setDataChanged(Boolean.FALSE);
                    view.showSuccessNotification(ResManager.loadKDString("保存成功", "OcrTempPlugin_12", BILL_PLUGIN_NAME, new Object[] {}));
                } else if ("saveStep2HelperStatus".equals(eventName)) {
                    //用户提示助手：参考字段保存助手状态
                    this.updateHelperStatus("saveStep2HelperStatus",args);
                    model.setDataChanged(Boolean.FALSE);
                } else if ("closeReferenceData".equals(eventName)) {
                    //参考字段返回按钮
                    DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplate(model);
                    String oldRenfenceInfoStr = oldObj.getString("temprenfenceinfo");
                    RenfenceInfoVO oldRenfenceInfo = JSON.parseObject(oldRenfenceInfoStr,RenfenceInfoVO.class);
                    RenfenceInfoVO renfenceInfoVO = JSON.parseObject(args,RenfenceInfoVO.class);

                    if ((StringUtils.isEmpty(args) && StringUtils.isEmpty(oldRenfenceInfoStr)) ||
                            (StringUtils.isNotEmpty(args) && StringUtils.isNotEmpty(oldRenfenceInfoStr) && renfenceInfoVO.getAnchor().equals(oldRenfenceInfo.getAnchor()))) {
                        model.setDataChanged(Boolean.FALSE);
                    } else {
                        model.setValue("temprenfenceinfo", args);
                        MainEntityType dataEntityType = model.getDataEntityType();
                        DataEntityState dataEntityState = model.getDataEntity().getDataEntityState();
                        // Property ordinals index the entity's change state; number is flagged as
                        // not changed and temprenfenceinfo as changed, so only the reference info
                        // counts as a business change.
                        int numberOrdinal = dataEntityType.getProperty("number").getOrdinal();
                        int ocrRenfenceInfoOrdinal = dataEntityType.getProperty("temprenfenceinfo").getOrdinal();
                        dataEntityState.setBizChanged(numberOrdinal, Boolean.FALSE);
                        dataEntityState.setBizChanged(ocrRenfenceInfoOrdinal, Boolean.TRUE);
                    }
                    //关闭自定义模版字段页面
                    view.close();
                }
            } else if ("customdistinguish".equals(key)) {
                //1、标注信息保存   controlEventName：saveDistinguishData
                if ("saveDistinguishData".equals(eventName)) {
                    // Persists the annotations only when they differ from the stored ones (see
                    // saveDistinguishInfo).
                    this.saveDistinguishInfo(args,model);
                    view.showSuccessNotification(ResManager.loadKDString("保存成功", "OcrTempPlugin_12", BILL_PLUGIN_NAME, new Object[] {}));
                } else if ("saveStep3HelperStatus".equals(eventName)) {
                    //提示信息:标注信息保存助手
                    this.updateHelperStatus("saveStep3HelperStatus",args);
                } else if ("closeDistinguishData".equals(eventName)) {
                    //标注信息返回不保存
                    TemplateDistInfoVO newDistInfo = JSON.parseObject(args,TemplateDistInfoVO.class);
                    DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplate(model);
                    String oldDistInfoStr = oldObj.getString("temptageinfo");
                    TemplateDistInfoVO oldDistInfo = JSON.parseObject(oldDistInfoStr, TemplateDistInfoVO.class);

                    if ((StringUtils.isEmpty(args) && StringUtils.isEmpty(oldDistInfoStr))
                            ||(StringUtils.isNotEmpty(args) && StringUtils.isNotEmpty(oldDistInfoStr) && newDistInfo.getDistinguishPos().equals(oldDistInfo.getDistinguishPos()))) {
                        model.setDataChanged(Boolean.FALSE);
                    } else {
                        model.setDataChanged(true);
                        model.setValue("temptageinfo", args);
                    }
                    view.close();
                } else if ("algoOperateType".equals(eventName)) {
                    // Fetches the list of correction types from the algorithm service with no
                    // parameters; on the OK code the data is forwarded to the annotation control,
                    // otherwise the service description is shown.
                    String resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/template/postCorrectType", null);
                    log.info(model.getValue("number") +" - algo API:" + "/template/postCorrectType" + " - 返回结果:" + resultQuery);
                    AlgoResultData algoResult = JSON.parseObject(resultQuery, AlgoResultData.class);
                    if (OcrConstant.OCR_ALGO_OK == algoResult.getErrorCode()) {
                        OcrControlUtils.setCustomcontrolData(view, "customdistinguish", "algoOperateType", algoResult.getData());
                    } else {
                        view.showTipNotification(algoResult.getDescription());
                    }
                }
            }
            // Reached only for events not consumed earlier, so the model cache holds whatever the
            // handlers set.
            model.updateCache();
        } catch (Exception e1) {
            view.showErrMessage(e1.getMessage(), ResManager.loadKDString("识别异常:", "OcrTempPlugin_11", BILL_PLUGIN_NAME, new Object[] {}));
            log.error(model.getValue("number") +" - 控件: " + key +"操作码: " +eventName+ "识别异常: " + e1.getMessage() + "agrs参数: " + args, e1);
        }
    }

    /**
     * 修改助手状态
     * @param key
     * @param status
     */
    private  void updateHelperStatus(String key,String status){
        // Helper display flags are stored per user in cvp_template_config. If the user has no row
        // yet, one is created with the saved step set to the given status and the other step set
        // to HELPER_DISPLAY; an existing row only gets the matching step field and a new modify
        // date.
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        DynamicObject config = OcrControlUtils.getStatusByTemplateConfig(userId);
        if(config == null){
            MainEntityType templateConfig = MetadataServiceHelper.getDataEntityType("cvp_template_config");
            config = new DynamicObject(templateConfig);
            if("saveStep2HelperStatus".equals(key) ){
                config.set("userid",userId);
                config.set("step2HelperStatus",status);
                config.set("step3HelperStatus",OcrConstant.HELPER_DISPLAY);
                config.set("modifydate",new Date());
            }else if("saveStep3HelperStatus".equals(key)){
                config.set("userid",userId);
                config.set("step2HelperStatus",OcrConstant.HELPER_DISPLAY);
                config.set("step3HelperStatus",status);
                config.set("modifydate",new Date());
            }
            SaveServiceHelper.save(new DynamicObject[]{config});
        }else{
            if("saveStep2HelperStatus".equals(key) ){
                config.set("step2HelperStatus",status);
            }else if("saveStep3HelperStatus".equals(key)){
                config.set("step3HelperStatus",status);
            }
            config.set("modifydate",new Date());
            SaveServiceHelper.update(config);
        }
    }

    /**
     * 参考字段信息保存
     *
     * @param renfenceInfo renfenceInfo
     * @throws Exception e
     */
    public void saveRenfence(String renfenceInfo,IDataModel model) throws Exception {
        //模版信息页面返回信息，和数据库对比
        DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplate(model);
        // Both sides are parsed from JSON; fastjson gives null for null or empty text, which the
        // condition below treats as a change.
        RenfenceInfoVO renfenceInfoVO = JSON.parseObject(renfenceInfo, RenfenceInfoVO.class);
        RenfenceInfoVO oldRenfenceInfo = JSON.parseObject(oldObj.getString("temprenfenceinfo"), RenfenceInfoVO.class);

        // 状态如果是禁用，禁止用户编辑；
        String status = (String) model.getValue("status");
        // Status "C" blocks saving, so nothing is written for such templates.
        if (!"C".equals(status)) {

            //为空或参考字段发生变更时保存
            if (oldRenfenceInfo == null || renfenceInfoVO == null ||
                    (oldRenfenceInfo != null && renfenceInfoVO != null && !renfenceInfoVO.getAnchor().equals(oldRenfenceInfo.getAnchor()))) {
                String imgeReferenceUrl = (String) model.getValue("referenceimg");
                // A missing reference image falls back to the template image, e.g. empty
                // referenceimg with templateimg "img/a.png" stores "img/a.png" as referenceimg.
                if (StringUtils.isEmpty(imgeReferenceUrl)) {
                    imgeReferenceUrl = (String) model.getValue("templateimg");
                }
                model.setValue("referenceimg", imgeReferenceUrl);
                model.setValue("temprenfenceinfo", renfenceInfo);
                this.updateTemplate(model);
            }
        }
    }

    /**
     * 标注信息保存
     *
     * @param distinguishInfo distinguishInfo
     */
    public void saveDistinguishInfo(String distinguishInfo,IDataModel model) {
        // Works like saveRenfence but compares distinguishPos of the annotation info and skips the
        // reference-image fallback.
        DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplate(model);
        //将模板信息转换便于取值
        TemplateDistInfoVO newDistInfo = JSON.parseObject(distinguishInfo, TemplateDistInfoVO.class);

        //判断原来的标注标注信息
        TemplateDistInfoVO oldDistInfo = JSON.parseObject(oldObj.getString("temptageinfo"), TemplateDistInfoVO.class);
        String status = (String) model.getValue("status");
        if (!"C".equals(status)) {
            if (oldDistInfo == null || newDistInfo == null || (oldDistInfo != null && newDistInfo != null && !newDistInfo.getDistinguishPos().equals(oldDistInfo.getDistinguishPos()))) {
                model.setValue("temptageinfo", distinguishInfo);
                this.updateTemplate(model);
                model.setDataChanged(false);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs for every property change but acts only when templateimg changed on a template that
        // is already stored and already has reference info; then it asks before replacing the
        // image, since the annotations depend on it.
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IDataModel model = this.getModel();
        long pkValue =(long) model.getDataEntity().getPkValue();
        log.info(model.getValue("number") +" 模板信息发生变更 主键PKID : " +pkValue);
        String renfence = (String) model.getValue("temprenfenceinfo");
            //1、模版信息图片发生变动
        boolean exists = QueryServiceHelper.exists("cvp_template", pkValue);
        if(exists&& StringUtils.isNotEmpty(renfence) && "templateimg".equals(key))  {
            this.isOkUpdateImage(this.getView(),model);
        }
    }

    /**
     * 按钮控件监听事件
     *
     * @param evt EventObject
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        try {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            String guideKey = OcrControlUtils.getGuideCurrenName(view);
            // status "C" disables the basic-info save; the field steps do not check it here, and
            // saveRenfence and saveDistinguishInfo check it themselves.
            String status = (String) model.getValue("status");
            switch (key) {
                case "btnsave":
                    //模版信息保存
                    if ("templateinfo".equals(guideKey) && !"C".equals(status)) {
                        CvpResultData cvpResultData = save(view, model);
                        String code = cvpResultData.getCode();
                        String message = cvpResultData.getMessage();
                        // OK shows the result message as success, ERROR as a tip; any other code
                        // shows nothing.
                        if(OcrConstant.OCR_RESULT_OK.equals(code)){
                            view.showSuccessNotification(cvpResultData.getMessage());
                        }else if(OcrConstant.OCR_RESULT_ERROR.equals(code)){
                            view.showTipNotification(message);
                        }
                    //2、参考字段保存
                    }else if("renfencefiled".equals(guideKey)){
                        OcrControlUtils.setCustomcontrolData(view,"customrenfence","saveReferenceData","");
                    }else if("distinguishfiled".equals(guideKey)){
                        OcrControlUtils.setCustomcontrolData(view,"customdistinguish","saveDistinguishData","");
                    }
                    break;
                case "btncancel":
                    //2、返回不保存
                    if("renfencefiled".equals(guideKey)){
                        OcrControlUtils.setCustomcontrolData(view,"customrenfence","closeReferenceData","");
                    }else if("distinguishfiled".equals(guideKey)){
                        OcrControlUtils.setCustomcontrolData(view,"customdistinguish","closeDistinguishData","");
                    }else {
                        //1、直接返回
                        view.close();
                    }
                   break;
                case "btncomplete":
                    //完成
                    ocrTempLateComplete(view,model);
                    break;
                case "testimage":
                    //模版测试
                    ocrTemplateTest(view,model);
                    break;
                default:
                    view.showTipNotification(ResManager.loadKDString("操作不存在", "OcrTempPlugin_17", BILL_PLUGIN_NAME, new Object[] {}));
                    break;
            }
        } catch (Exception e) {
            // The key of the failing control is put into the error dialog title.
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString(key + " - 模板操作按钮区异常 ", "OcrTempPlugin_2", BILL_PLUGIN_NAME, new Object[] {}));
            log.error(this.getModel().getValue("number") + " - 模板" + key + "操作异常 " + e.getMessage(), e);
        }
    }

    /**
     * 参考字段自动定位
     * @param args
     * @param view
     * @throws Exception
     */
    private void renfenceTemplate(String args, IFormView view) throws Exception {
        //自动定位
        ReferenceAutoDataVO referenceDataVO = JSONObject.parseObject(args, ReferenceAutoDataVO.class);
        String requestData = referenceDataVO.getRequestData().replaceAll("data:image/png;base64,", "");
        // http调用请求
        if (StringUtils.isNotEmpty(requestData)) {
            List<NameValuePair> list = new ArrayList<>(4);
            list.add(new BasicNameValuePair("imageBase64", requestData));
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/textRecognize", httpEntity);
            IDataModel model = view.getModel();
            log.info(model.getValue("number") +" 模板 - 接口:"+"/template/textRecognize" + " - traceId: " + RequestContext.get().getTraceId());
            Map resultMap = JSON.parseObject(resultStr);
            // The error code is read by casting the parsed value, so the response must hold an
            // integer errorCode.
            int errorCode = (int) resultMap.get("errorCode");
            if (OcrConstant.OCR_ALGO_OK == errorCode) {
                String data = resultMap.get("data").toString();
                //参考字段的名字，参考字段的类型
                ReferenceAutoDataVO demoData = new ReferenceAutoDataVO(referenceDataVO.getNetWorkCount(), referenceDataVO.getID(), ResManager.loadKDString("参考字段", "OcrTempPlugin_24", BILL_PLUGIN_NAME, new Object[] {}),data);
                OcrControlUtils.setCustomcontrolData(view, "customrenfence", "updateFieldByBase64", demoData);
            } else {
                String description = (String) resultMap.get("description");
                view.showTipNotification(description);
            }
        }
    }

    /**
     * 保存的图片旋转处理
     *
     * @param view
     * @param model
     * @param args
     * @throws IOException
     */
    private void saveRotate(IFormView view, IDataModel model, String args) throws IOException {
        // Stores the rotated image sent from the control and returns its path. The persisted
        // template is then updated directly: a published ("B") template becomes "D" together with
        // its binding row, and annotation and reference info, which were positioned on the
        // previous image, are cleared. The same values are mirrored into the model so the form
        // matches the stored row.
        String imagePath = OcrControlUtils.base64ToImage(view, args);
        DynamicObject template = OcrControlUtils.getCurrenObjTemplate(model);
        String status = template.getString("status");
        if("B".equals(status) ){
            template.set("status","D");
            //绑定数据更新
            this.setBingdinDataStatus(template.get("bindingid"),"D");
        }
        template.set("temptageinfo", null);
        template.set("temprenfenceinfo", null);
        template.set("referenceimg", imagePath);
        template.set("modifierid", String.valueOf(RequestContext.get().getCurrUserId()));
        template.set("modifydate", new Date());

        model.setValue("temptageinfo", null);
        model.setValue("temprenfenceinfo", null);
        model.setValue("referenceimg", imagePath);
        model.setValue("modifierid", String.valueOf(RequestContext.get().getCurrUserId()));
        // The model receives the same Date object set on the template, so both carry an identical
        // modify time.
        model.setValue("modifydate",template.get("modifydate"));

        SaveServiceHelper.update(new DynamicObject[]{template});
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "OcrTempPlugin_12", BILL_PLUGIN_NAME, new Object[] {}));
    }

    /**
     * Shared save path for reference and annotation changes: stamps modifier and time, moves a
     * published ("B") template and its binding row to "D", writes the model's entity and clears
     * the dirty flag.
     */
    public void updateTemplate(IDataModel model){
        model.setValue("modifydate",new Date());
        model.setValue("modifierid",String.valueOf(RequestContext.get().getCurrUserId()));
        DynamicObject template = model.getDataEntity();
        String status = template.getString("status");
        if("B".equals(status) ){
            template.set("status","D");
            //绑定数据更新
            this.setBingdinDataStatus(template.get("bindingid"),"D");
        }
        SaveServiceHelper.update(new DynamicObject[]{template});

        model.setDataChanged(false);
        model.updateCache();
    }
    /**
     * 初始化拷贝或修改的数据
     */
    private void initCopyOrModify() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Without a billId the form stays a blank new template.
        Long billId = (Long) view.getFormShowParameter().getCustomParam("billId");

        if (billId != null) {
            FormShowParameter parameter = view.getFormShowParameter();
            Boolean isCopy = (Boolean) parameter.getCustomParam("iscopy");
            // A missing iscopy parameter means edit mode.
            if (isCopy == null) {
                isCopy = Boolean.FALSE;
            }
            // 获取数据
            String entyName = model.getDataEntityType().getName();
            DynamicObject ocrSchema = BusinessDataServiceHelper.loadSingleFromCache(billId, entyName);
            if (ocrSchema != null) {
                // 判断是否是拷贝
                if (isCopy) {
                    // The copy suffix is appended to the zh_TW and zh_CN values of the name only,
                    // and a new number with the prefix OCRTEMPLATE- is generated.
                    String copyStr = ResManager.loadKDString("(副本)", "OcrTempPlugin_0", BILL_PLUGIN_NAME, new Object[] {});
                    ILocaleString name = (ILocaleString) ocrSchema.get("name");
                    name.setLocaleValue_zh_TW(name.getLocaleValue_zh_TW() + copyStr);
                    name.setLocaleValue_zh_CN(name.getLocaleValue_zh_CN() + copyStr);

                    model.setValue("name", name);
                    model.setValue("number", OcrControlUtils.geNumberCode("OCRTEMPLATE-"));
                    Image imageap = (Image) this.getControl("imageap");
                    String url = String.valueOf(ocrSchema.get("templateimg"));
                    String imageFullUrl = UrlService.getImageFullUrl(url);

                    imageap.setUrl(imageFullUrl);
                    // The copy list leaves out id, status and bindingid, so save() later finds no
                    // stored row, takes the add path and, because iscopy is set, duplicates the
                    // image files.
                    for (String prop : OCR_TEMP_MATES) {
                        model.setValue(prop,ocrSchema.get(prop));
                    }
                }  else {
                    //非拷贝，基础信息编辑界面
                    Image imageap = (Image) this.getControl("imageap");
                    String url = String.valueOf(ocrSchema.get("templateimg"));
                    String imageFullUrl = UrlService.getImageFullUrl(url);
                    imageap.setUrl(imageFullUrl);
                    // Copying id into the model makes the form edit the stored record in place.
                    for (String prop : OCR_TEMP_MATES_MODI) {
                        model.setValue(prop,ocrSchema.get(prop));
                    }
                }
            }
        }
    }

    /**
     * 模版完成操作
     *
     * @param view
     * @param model
     */
    private void ocrTempLateComplete(IFormView view, IDataModel model) throws Exception {
        // Publishes the template. If it already has an algoid, /template/query reports whether the
        // service holds it (data.result); a response without those fields shows the description
        // and stops. With no algoid the code stays OK and result false, so the template is
        // created. On the OK code the reference image and annotation data are posted to
        // synchronize or create, then the binding row is refreshed from temp, which by then
        // carries the status and algoid set by those calls; another code goes to sendAlgoMessage.
        DynamicObject temp = OcrControlUtils.getCurrenObjTemplate(model);
        String fid = temp.getPkValue().toString();
        int code = OcrConstant.OCR_ALGO_OK;
        boolean status = false;
        Map<String, Object> query = new HashMap<>();
        String algoId = (String) temp.get("algoid");
        if(StringUtils.isNotEmpty(algoId)){
            List<OcrParam> params = new ArrayList<>(2);
            params.add(new OcrParam("ocrId", algoId));
            String resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/template/query", params);
            log.info(temp.get("number")+" - algo API:" + "/template/query" + " - 参数:  ocrId=" + algoId);
            query = JSON.parseObject(resultQuery);
            try {
                code = (int) query.get("errorCode");
                Map<String, Object> data = (Map<String, Object>) query.get("data");
                status = (boolean) data.get("result");
            } catch (Exception e) {
                String description = (String) query.get("description");
                view.showTipNotification(description);
                log.error(temp.get("number") +" - algo API:" + "/template/query" + " - 参数: templateId:" + fid + "返回结果:" + resultQuery);
                return;
            }
        }
        if (OcrConstant.OCR_ALGO_OK == code) {
            //转化参考图片base64
            String tempPath = (String) temp.get("referenceimg");
            // Only the raw base64 is sent, so the PNG data-URI prefix from imageToBase64 is
            // removed.
            String tImageBase64 = OcrControlUtils.imageToBase64(tempPath).replaceAll("data:image/png;base64,", "");
            // Annotation data comes from the model values, while the reference image path comes
            // from the stored row.
            String templateData = getTageString(model);
            List<NameValuePair> list = new ArrayList<>(4);
            list.add(new BasicNameValuePair("imageBase64", tImageBase64));
            list.add(new BasicNameValuePair("templateData",templateData));
            //模版创建
            if (status) {
                //同步
                this.synchronizeTemplateByAlgo(view,temp,algoId,list);
            }else{
                //创建
                this.creatTemplateByAlgo(view,temp,fid,list);
            }
            //更新绑定模版数据
            updateBindingData(temp);
            model.setDataChanged(false);
            model.updateCache();
        } else {
            sendAlgoMessage(view, query,algoId);
        }
    }

    /**
     * 更新绑定表的数据
     * @param template
     */
    private void updateBindingData(DynamicObject template){
        //更新绑定数据
        Object pkId = template.get("bindingid");
        //获取基础的信息
        DynamicObject bindingTemplate = BusinessDataServiceHelper.loadSingle(pkId,"cvp_template");
        if(bindingTemplate != null){
            //拷贝信息绑定的信息
            for (String key : OCR_TEMP_MATES_BIDING) {
                Object  value = template.get(key);
                bindingTemplate.set(key,value);
            }
            bindingTemplate.set("bindingdata",OcrConstant.OCR_BINDINGDATA_Y);
            SaveServiceHelper.save(new DynamicObject[]{bindingTemplate});
        }
    }

    /**
     * 设置绑定数据的状态
     * @param pkId
     * @param status
     */
    private void setBingdinDataStatus(Object pkId,String status){
        // Sets only the status on the partner row and writes it with update.
        DynamicObject bindingData = BusinessDataServiceHelper.loadSingle(pkId,"cvp_template");
        bindingData.set("status",status);
        SaveServiceHelper.update(bindingData);
    }

    /**
     * 创建模版
     *
     * @param view
     * @param temp
     * @param fid
     * @param list
     * @throws Exception
     */
    private void creatTemplateByAlgo(IFormView view, DynamicObject temp, String fid, List<NameValuePair> list) throws Exception {

        //  创建接口
        if (StringUtils.isNotEmpty(fid)){
            list.add(new BasicNameValuePair("templateId", fid));
            list.add(new BasicNameValuePair("sourceId", "cvp-ocr"));
        }
        HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);

        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/create", httpEntity);
        Map resultMap = JSON.parseObject(resultStr);
        int errorCode = (int) resultMap.get("errorCode");
        // 请求成功,则弹出成功提示
        if (OcrConstant.OCR_ALGO_OK == errorCode) {
            Map data = (Map) resultMap.get("data");
            //更新状态至发布状态
            this.getModel().setValue("status", "B");
            temp.set("status", "B");
            temp.set("bindingdata",OcrConstant.OCR_BINDINGDATA_N);
            //更新已经存在的temp
            temp.set("algoid", data.get("ocrId"));
            SaveServiceHelper.update(temp);
            view.showSuccessNotification(ResManager.loadKDString("模板，发布成功", "OcrTempPlugin_13",BILL_PLUGIN_NAME , new Object[] {}));
        } else {
            sendAlgoMessage(view,resultMap,list);
        }
    }

    /**
     * 同步请求
     * */
    private void synchronizeTemplateByAlgo(IFormView view, DynamicObject temp, String algoId, List<NameValuePair> list) throws Exception {
        list.add(new BasicNameValuePair("ocrId", algoId));
        HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);

        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/synchronize", httpEntity);
        Map resultMap = JSON.parseObject(resultStr);
        int errorCode = (int) resultMap.get("errorCode");
        // 请求成功,则弹出成功提示
        if (OcrConstant.OCR_ALGO_OK == errorCode) {
            //更新状态至发布状态
            this.getModel().setValue("status", "B");
            temp.set("status", "B");
            SaveServiceHelper.update(new DynamicObject[]{temp});
            view.showSuccessNotification(ResManager.loadKDString("模板，发布成功", "OcrTempPlugin_13", BILL_PLUGIN_NAME, new Object[] {}));
        } else {
            sendAlgoMessage(view, resultMap,list);
        }
    }

    /**
     * 显示 algo 返回的错误信息
     * 根据错误码返回自定义message，如果为空则返回algo错误信息
     * @param view
     * @param resultMap
     * @param params
     */
    public void sendAlgoMessage(IFormView view, Map resultMap, Object params) {
        // A non-empty message mapped from the error code by AlgoInfoConvertCompleteEnum replaces
        // the service description; otherwise the service description is shown as is.
        String description = (String) resultMap.get("description");
        int code = (int) resultMap.get("errorCode");
        String message = AlgoInfoConvertCompleteEnum.getMessage(code);
        if(StringUtils.isNotEmpty(message)){
            description = message;
        }
        view.showTipNotification(description);
    }

    /**
     * 使用请求参数测试
     *
     * @param view
     * @param model
     * @throws Exception exception
     */
    private void ocrTemplateTest(IFormView view, IDataModel model) throws Exception {
        // Uses the test path from the model and the stored template, so the test runs against the
        // saved annotation and reference data, not unsaved edits.
        String testPath = (String) model.getValue("testimgpath");
        DynamicObject currenObjTemp = OcrControlUtils.getCurrenObjTemplate(model);
        handleOcrData(view, currenObjTemp, testPath);
    }

    /**
     * 处理模版测试信息
     *
     * @param view
     * @param template
     */
    public void handleOcrData(IFormView view, DynamicObject template, String testPath) throws Exception {
        // Sends a test request. The suffix of the test path must be non-empty and a supported
        // type, otherwise a KDBizException is thrown; e.g. an empty path yields an empty suffix
        // and the general failure exception. The cached upload image, the reference image and the
        // annotation positions with the anchor are posted to /template/test. On success empty
        // table rows are removed and the results sent to the test table; on failure the mapped or
        // service message goes there.
        String rFileBase64 = StringUtils.getEmpty();
        String suffixStr = testPath.substring(testPath.lastIndexOf('.') + 1);
        if (!StringUtils.isEmpty(suffixStr)) {
            //判断文件类型是否合法
            if (!DistingushFileTypeEnum.existValue(suffixStr)) {
                throw new KDBizException("不支持的文件类型，请确认后重试。");
            }
            // This is the base64 image cached by upload; the three form fields are added only when
            // it is non-empty.
            rFileBase64 = view.getPageCache().get("OcrTemplateCache");
            String tempPath = template.getString("referenceimg");
            String tImageBase64 = OcrControlUtils.imageToBase64(tempPath).replaceAll("data:image/png;base64,", "");
            String disStr = template.getString("temptageinfo");
            Map<String, Object> templateData = new HashMap<>(4);
            if (StringUtils.isNotEmpty(disStr)) {
                Map disMap = JSON.parseObject(disStr);
                disMap.remove("distinguishData");
                // The template data sent is the distinguishPos object of the annotation info, with
                // the reference anchor added under the key "anchor".
                templateData = (Map<String, Object>) disMap.get("distinguishPos");
            }
            //获取参考字段数据
            String tempRenfenceInfo = (String) template.get("temprenfenceinfo");
            if (StringUtils.isNotEmpty(tempRenfenceInfo)) {
                JSONObject jsonObject = JSON.parseObject(tempRenfenceInfo);
                Object anchor = jsonObject.get("anchor");
                templateData.put("anchor", anchor);
            }
            String templateDataStr = JSONObject.toJSON(templateData).toString();

            // http调用请求
            List<NameValuePair> list = new ArrayList<>(4);
            if (StringUtils.isNotEmpty(rFileBase64)) {
                list.add(new BasicNameValuePair("templateData", templateDataStr));
                list.add(new BasicNameValuePair("rImageBase64", rFileBase64));
                list.add(new BasicNameValuePair("tImageBase64", tImageBase64));
            }
            RequestContext rc = RequestContext.get();
            log.info(template.get("number") + " - traceId: " + rc.getTraceId() + " - 测试请求数据 - templateData :"  + templateDataStr);
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/test", httpEntity);
            log.info(template.get("number") +" 模板 - 接口:"+"/template/test" + " - traceId: " + RequestContext.get().getTraceId());
            OcrAlgoDistingshInfo info = JSON.parseObject(resultStr, OcrAlgoDistingshInfo.class);
            int errorCode = info.getErrorCode();
            if (OcrConstant.OCR_ALGO_OK == errorCode) {
                //判断获取所有的table字段及其识别信息
                String tageInfoStr = template.getString("temptageinfo");
                Map tageInfo = JSON.parseObject(tageInfoStr);
                // The "table" entry of the stored positions is sent along so the test table knows
                // which annotated fields are tables.
                Map distinguishPos = (Map)tageInfo.get("distinguishPos");
                Object tableField = distinguishPos.get("table");
                AlgoData data = info.getData();
                //去除识别后的算法空行数据
                Map<String, List<List<Object>>> tables = data.getOcrResult().getTable();
                if(tables != null){
                    for (List<List<Object>> table : tables.values()) {
                        int nullCount = 0;
                        ListIterator<List<Object>> rowsIt = table.listIterator();
                        while (rowsIt.hasNext()) {//行的处理循环
                            List<Object> row = rowsIt.next();
                            for (Object cell : row) {//单元格的处理循环
                                if (kd.bos.dataentity.utils.StringUtils.isBlank(cell)) {
                                    nullCount++;
                                }
                            }
                            if (nullCount == row.size()) {
                                rowsIt.remove();
                            }
                            nullCount = 0;
                        }
                    }
                }
                Map<String, Object> toWeb = new HashMap<>(3);
                toWeb.put("tableField", tableField);
                // ocrData and jsonData both reference the same filtered result, so both carry the
                // tables without blank rows.
                toWeb.put("ocrData", data);
                toWeb.put("jsonData", data.getOcrResult());
                OcrControlUtils.setCustomcontrolData(view, "customtexttable", KEY_MODELTEST, toWeb);
            } else {
                // 返回"测试失败"信息
                String description = info.getDescription();
                // A non-empty message mapped from the code by AlgoInfoConvertTestEnum replaces the
                // service description.
                String message = AlgoInfoConvertTestEnum.getMessage(errorCode);
                if(StringUtils.isNotEmpty(message)){
                    description = message;
                }
                OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", description);
            }
        } else {
            throw new KDBizException("测试自定义模板失败，系统异常。");
        }
    }

    private String getTageString(IDataModel model){
        //转化模版标注信息
        String disStr = (String) model.getValue("temptageinfo");
        Map<String, Object>  templateData = new HashMap<>(4);
        if (StringUtils.isNotEmpty(disStr)) {
            Map disMap = JSON.parseObject(disStr);
            templateData = (Map<String, Object>) disMap.get("distinguishPos");
        }
        //获取参考字段数据
        String tempRenfenceInfo = (String) model.getValue("temprenfenceinfo");
        if (StringUtils.isNotEmpty(tempRenfenceInfo)) {
            JSONObject jsonObject = JSON.parseObject(tempRenfenceInfo);
            Object anchor =  jsonObject.get("anchor");
            templateData.put("anchor",anchor);
        }
        return JSONObject.toJSON(templateData).toString();
    }

    /**
     * 表单保存的时候判断当前模版信息是否合法
     *
     * @param model IDataModel
     * @return modelObject
     */
    CvpResultData volidTemplateInfo(IDataModel model) {
        // Checks the basic info in order and returns the first failure: number non-empty, number
        // not used by another record, localized name non-empty, template image present. E.g.
        // number "T1" already stored under pk 5 while the form has pk 7 gives "T1" followed by the
        // already-exists message; the same pk passes.
        String number = (String) model.getValue("number");
        if (StringUtils.isEmpty(number)) {
          return   CvpResultData.resultError(ResManager.loadKDString("模板编码不能为空,请先填写模板编码",
                  "OcrTempPlugin_19", BILL_PLUGIN_NAME, new Object[]{}));
        }

        // 验证编码的唯一性
        DynamicObject sameNumberTemplate = OcrControlUtils.getObjByTempalteNumber(number);
        Long pkValue = (Long) model.getDataEntity().getPkValue();
        if (sameNumberTemplate != null && pkValue.compareTo((Long) sameNumberTemplate.getPkValue()) != 0) {
            String message = ResManager.loadKDString("编码已经存在,请重新输入",
                    "OcrTempPlugin_18", BILL_PLUGIN_NAME, new Object[]{});
            return   CvpResultData.resultError(number + message);
        }

        //模版名称验证
        OrmLocaleValue localeValue = (OrmLocaleValue) model.getValue("name");
        String ftempname = localeValue.getLocaleValue();
        if (StringUtils.isEmpty(ftempname)) {
          return   CvpResultData.resultError(ResManager.loadKDString("模板名称不能为空,请先填写模板名称",
                    "OcrTempPlugin_3", BILL_PLUGIN_NAME, new Object[]{}));
        }

        // 验证是否上传了图片
        String url = (String) model.getValue("templateimg");
        if (StringUtils.isEmpty(url)) {
           return   CvpResultData.resultError(ResManager.loadKDString("模板图片不能为空,请先上传模板图片",
                    "OcrTempPlugin_4", BILL_PLUGIN_NAME, new Object[]{}));
        }
        return   CvpResultData.resultOk();
    }

    /**
     * 更新模板图片
     * @param view
     * @param model
     * @return
     */
    private boolean isOkUpdateImage(IFormView view,IDataModel model){
        // 开启确认更新文件回调
        DynamicObject currenObjTemplate = OcrControlUtils.getCurrenObjTemplate(model);
        if (currenObjTemplate != null) {
            String newPath = (String) model.getValue("templateimg");
            String oldPath = currenObjTemplate.getString("templateimg");
            if(!newPath.equals(oldPath) ){
                view.showConfirm(ResManager.loadKDString("已标注的信息将会被清除,是否修改模板图片?",
                        "OcrTempPlugin_21", BILL_PLUGIN_NAME, new Object[]{}),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("updateImageCallBack"));
                return true;
            }
        }
        return false;
    }

    /**
     * 是否修改模版图片回调.
     *
     * @param e MessageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        String callBackId = e.getCallBackId();

        // 判断是否是确认更新文件的回调
        if ("updateImageCallBack".equals(callBackId)) {
            IDataModel model = this.getModel();
            // 恢复未修改模版图片的路径
            DynamicObject old = OcrControlUtils.getCurrenObjTemplate(model);
            String oldTemplatePath = old.getString("templateimg");

            // 点击是则清除图片后保存,否则恢复
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                //待删除的图片路径
                FileService imageFileService = FileServiceFactory.getImageFileService();
                imageFileService.delete(oldTemplatePath);
                model.setValue("referenceimg",null);
                model.setValue("temprenfenceinfo", null);
                model.setValue("temptageinfo", null);

                //保存数据
                DynamicObject template = model.getDataEntity();
                SaveServiceHelper.save(new DynamicObject[]{template});
            } else {
                Image imageap = (Image) this.getControl("imageap");
                String imageFullUrl = UrlService.getImageFullUrl(oldTemplatePath);
                imageap.setUrl(imageFullUrl);
                model.setValue("templateimg",oldTemplatePath);
            }
            model.setDataChanged(false);
            model.updateCache();
        }
    }

    /**
     * 模板信息保存
     *
     * @param view
     * @param model
     * @return
     */
    CvpResultData save(IFormView view, IDataModel model) {

        String status = (String) model.getValue("status");
        CvpResultData cvpResultData = CvpResultData.resultOk();
        // 终止状态禁止编辑
        if (!"C".equals(status)) {
            cvpResultData = this.volidTemplateInfo(model);
            // 如果校验不通过并提示用户
            if (OcrConstant.OCR_RESULT_ERROR.equals(cvpResultData.getCode())) {
                return cvpResultData;
            }
            //直接保存更新数据
            DynamicObject tempEntity = model.getDataEntity();
            long pkValue = (long) tempEntity.getPkValue();
            boolean exists = QueryServiceHelper.exists("cvp_template", pkValue);
            if(exists){
                boolean infoChanged = this.volidTemplateInfoChange(model);
                // 模板基础信息是否变动
                if (infoChanged) {
                    cvpResultData = updateTemplateData(tempEntity);
                } else {
                    //未修改直接返回保存成功
                    cvpResultData = CvpResultData.resultOk(ResManager.loadKDString("模板基础信息，保存成功",
                            "OcrTempPlugin_7", BILL_PLUGIN_NAME, new Object[]{}));
                }
            }else {
                //拷贝时需要新创建图片地址
                FormShowParameter parameter = view.getFormShowParameter();
                Boolean isCopy = (Boolean) parameter.getCustomParam("iscopy");
                if (isCopy == null) {
                    isCopy = Boolean.FALSE;
                }
                // A copy still points at the source record's image files, so both images are
                // re-uploaded under new paths and the copy owns separate files.
                if(isCopy){
                    String primaryPath = tempEntity.getString("templateimg");
                    String refencePath = tempEntity.getString("referenceimg");
                    FileService imageFileService = FileServiceFactory.getImageFileService();
                    InputStream primaryIn = imageFileService.getInputStream(primaryPath);
                    InputStream refenceIn = imageFileService.getInputStream(refencePath);
                    //生产新的文件地址
                    String newPrimaryPath = OcrControlUtils.setUploadFile(view.getEntityId(),primaryIn);
                    String newRefencePath = OcrControlUtils.setUploadFile(view.getEntityId(),refenceIn);
                    //重新设置新图片地址
                    tempEntity.set("templateimg",newPrimaryPath);
                    tempEntity.set("referenceimg",newRefencePath);
                }
                //新增模板及其绑定数据
                cvpResultData  = addTemplateData(tempEntity);
            }
            model.updateCache();
            model.setDataChanged(false);
        }
        return cvpResultData;
    }

    /**
     * 模板基础信息发生变动，更新模版数据
     * @param tempEntity
     * @return
     */
    private CvpResultData updateTemplateData(DynamicObject tempEntity){
        // Stamps modifier and time, refuses status "C", moves a published ("B") template and its
        // binding row to "D", then saves.
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        tempEntity.set("modifierid", userId);
        tempEntity.set("modifydate", new Date());

        String status = tempEntity.getString("status");
        if ("C".equals(status)) {
            return CvpResultData.resultError(ResManager.loadKDString("保存失败,已存在该编码模板且该模板为禁用状态",
                    "OcrTempPlugin_5", BILL_PLUGIN_NAME, new Object[]{}));
        }
        // 如果是已发布状态则保存成已修改待发布状态
        if ("B".equals(status)) {
            tempEntity.set("status", "D");
            //绑定数据更新
            this.setBingdinDataStatus(tempEntity.get("bindingid"),"D");
        }
        SaveServiceHelper.save(new DynamicObject[]{tempEntity});
        return CvpResultData.resultOk(ResManager.loadKDString("模板基础信息，修改成功！",
                "OcrTempPlugin_6", BILL_PLUGIN_NAME, new Object[]{}));
    }

    /**
     * 添加模板数据处理
     */
    private CvpResultData addTemplateData(DynamicObject tempEntity){
        // Both ids come from one call: the first becomes the template id and the second the
        // binding row id, and each row's bindingid points at the other, e.g. ids [101, 102] give
        // template 101 with bindingid 102 and binding row 102 with bindingid 101.
        long[] pkIds = DB.genLongIds("cvp_template", 2);
        long pkId = pkIds[0];
        long bindingPkId = pkIds[1];
        tempEntity.set("id", pkId);
        tempEntity.set("modifydate",new Date());
        tempEntity.set("bindingid",bindingPkId);
        SaveServiceHelper.save(new DynamicObject[]{tempEntity});

        //创建对应的绑定数据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObject dataEntity = new DynamicObject(dataEntityType);
        dataEntity.set("id",bindingPkId);
        dataEntity.set("bindingid",pkId);
        for (String key :OCR_TEMP_MATES_BIDING){
            dataEntity.set(key,tempEntity.get(key));
        }
        // Marks the new partner row as binding data, as updateBindingData does.
        dataEntity.set("bindingdata",OcrConstant.OCR_BINDINGDATA_Y);
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        return CvpResultData.resultOk(ResManager.loadKDString("模板基础信息，保存成功",
                "OcrTempPlugin_7", BILL_PLUGIN_NAME, new Object[]{}));
    }

    /**
     * 第一步信息有没有发生变更
     * @return
     */
    private boolean volidTemplateInfoChange(IDataModel model){
        // Compares name, number, description, template image and reference image with the stored
        // record and returns true at the first difference. The reference image uses Objects.equals
        // so a null value on either side is compared without calling equals on it.
        DynamicObject oldObj = OcrControlUtils.getCurrenObjTemplateByKey(model);
        //名称是否发生变更
        Object templateName = model.getValue("name");
        String localeValue = ((OrmLocaleValue) templateName).getLocaleValue();
        String oldName = oldObj.getString("name");
        if(!localeValue.equals(oldName)){
            return true;
        }
        //模板编码是否发生变更
        Object templateNumber = model.getValue("number");
        if(!templateNumber.equals(oldObj.getString("number"))){
            return true;
        }
        //模板描述发生变更
        Object desc = model.getValue("description");
        if(!desc.equals(oldObj.getString("description"))){
            return true;
        }
        //模板图片发生变更
        Object templatePath = model.getValue("templateimg");
        if(!templatePath.equals(oldObj.getString("templateimg"))){
            return true;
        }
        //参考字段图片发生变更
        Object referencePath = model.getValue("referenceimg");
        if(!Objects.equals(referencePath, oldObj.getString("referenceimg"))){
            return true;
        }

        return false;
    }

    /**
     * 初始化tab的相关操作
     * @param event TabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        // Every step first shows save and next and hides complete, then each case adjusts. The
        // field steps load their control data, the test step shows the call example and picks
        // retry button or hint label depending on whether a test image path is cached, and the
        // complete step shows complete and hides next and save. Unknown keys keep the defaults.
        String key = event.getTabKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        try {
            //程序默认显示保存、下一步按钮
            view.setVisible(true, "btnsave");
            view.setVisible(true, "btnnext");
            //程序默认不显示完成按钮
            view.setVisible(false, "btncomplete");
            switch (key) {
                //基础信息
                case "templateinfo": {
                    //隐藏“上一步”按钮
                    view.setVisible(false, "btnprev");
                    break;
                }
                //参考字段
                case "renfencefiled": {
                    //显示“上一步”按钮
                    view.setVisible(true, "btnprev");
                    //初始化参考字段的数据
                    OcrControlUtils.setCustRenfData(view,model);
                    break;
                }
                //标注字段
                case "distinguishfiled": {
                    view.setVisible(true, "btnprev");
                    //初始化标注字段的数据
                    OcrControlUtils.setCustDistData(view,model);
                    break;
                }
                //模型测试
                case "templatetest": {
                    //调用示例
                    showCallExample();
                    //显示“上一步”按钮
                    view.setVisible(true, "btnprev");
                    //获取测试图url
                    String testUrl = view.getPageCache().get("testimgpath");
                    //都用显示图片控件Img
                    view.setVisible(true, KEY_TESTIMAGAP);
                    //判断测试图存在，显示重试按钮
                    if(!ObjectUtils.isEmpty(testUrl)){
                        //显示“重试按钮”按钮
                        view.setVisible(true,"btnimagetestagain");
                        view.setVisible(false,"testlabelap");
                    }else{
                        //隐藏“重试按钮”按钮
                        view.setVisible(false,"btnimagetestagain");
                        view.setVisible(true,"testlabelap");
                    }
                    //隐藏“保存”按钮
                    view.setVisible(false, "btnsave");
                    break;
                }
                case "templatecomplete": {
                    //显示“上一步”按钮
                    view.setVisible(true, "btnprev");
                    //显示完成
                    view.setVisible(true, "btncomplete");
                    //隐藏“下一步”按钮
                    view.setVisible(false, "btnnext");
                    //隐藏“保存”按钮
                    view.setVisible(false, "btnsave");
                    //设置完成显示的基础信息参考字段和标注字段
                    OcrControlUtils.setRenfDistData(view,model);
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString(key + "模板操作自定义控件区异常", "OcrTempPlugin_23", BILL_PLUGIN_NAME, new Object[] {}));
            log.error("模板操作自定义控件区异常 操作:" + key  + "操作异常 "+e.getMessage(), e);
        }
    }

    /**
     * 初始化调用示例
     */
    private void showCallExample() {
        // Tells the test table to load the call-example document named "customTemplate".
        Map<String, Object> toWeb = new HashMap<>(3);
        toWeb.put("markdownName","customTemplate");
        OcrControlUtils.setCustomcontrolData(this.getView(), "customtexttable", "initData", toWeb);
    }

}
