/*
 * Runs a test page for one preset OCR template. A user uploads an image or PDF, the page shows a
 * compressed preview, and the file is then sent to a recognition endpoint chosen by the template's
 * number. upload validates the file, turns a PDF into a first-page image, compresses it and puts
 * its Base64 text in the page cache under "base64Str". It also caches the uploaded file's URL
 * under "testImagePath". afterUpload then runs recognition and deletes the uploaded file, and
 * beforeClosed deletes it again on close. Loading state, initial data and error text all reach the
 * "customtexttable" custom control as keyed values.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.CODEnum;
import kd.ai.cvp.common.Enum.perset.COREnum;
import kd.ai.cvp.common.Enum.perset.DLFEnum;
import kd.ai.cvp.common.Enum.perset.DiplomaEnum;
import kd.ai.cvp.common.Enum.perset.GSEnum;
import kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.InvoiceFivEnum;
import kd.ai.cvp.common.Enum.perset.PassportEnum;
import kd.ai.cvp.common.Enum.perset.PaymentRecordEnum;
import kd.ai.cvp.entity.UploadImageapInfoVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Listens to the test image control and the "test again" button, and each of them can both be
 * clicked and receive uploads.
 */
public class OcrPersetTemplateTestPlugin extends AbstractFormPlugin implements ClickListener, UploadListener{

    private static final Log log = LogFactory.getLog(OcrPersetTemplateTestPlugin.class);
    private static final String IMAGEAP = "testimageap";//测试上传组件
    private static final String BTN_IMAGE_AGAIN = "btnimagetestagain";//测试再次上传组件
    /**
     * Map key sent to the custom control with "100" when an upload starts.
     */
    private static final String KEY_LOADING = "loading";
    /**
     * Map key sent with "0" to end loading when the web side reports an upload error.
     */
    private static final String KEY_STOPLOADING="stopLoading";
    /**
     * App id passed to ResManager for localized message lookups.
     */
    private static final String APPID_NAME = "ai-cvp-plugin";



    @SuppressWarnings("unchecked")
    @Override
    public void customEvent(CustomEventArgs e){
        IFormView view = this.getView();
        String eventName = e.getEventName();
        String key = e.getKey();
        String args = e.getEventArgs();

        // When checkWebStatus returns true the event counts as handled and nothing below runs.
        if (OcrControlUtils.checkWebStatus(view, eventName, args)) return;
        if ("imageap".equals(key) || "testimageap".equals(key)) {
            // The event arguments are JSON for UploadImageapInfoVO. Only an "error" status ends
            // the loading state that beforeUpload started.
            UploadImageapInfoVO imageapInfoVO = JSON.parseObject(args,UploadImageapInfoVO.class);
            if ("error".equals(imageapInfoVO.getStatus())){
                HashMap<String, Object> toWeb = new HashMap<>(3);
                //停止加载
                toWeb.put(KEY_STOPLOADING, "0");
                OcrControlUtils.setCustomcontrolData(view, "customtexttable","modelTest", toWeb);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Both controls get upload listeners, so either one can start a test; afterUpload tells
        // them apart by control key.
        Image image = this.getView().getControl(IMAGEAP);
        Button btnImageTestAgain = this.getView().getControl(BTN_IMAGE_AGAIN);
        image.addClickListener(this);
        image.addUploadListener(this);
        btnImageTestAgain.addClickListener(this);
        btnImageTestAgain.addUploadListener(this);
    }


    /**
     * 关闭当前页签时，清理页面上传附件的缓存文件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The cached path exists only after upload has run. Delete failures are logged and not
        // rethrown, so the page still closes.
        super.beforeClosed(e);
        try {
            String path = this.getView().getPageCache().get("testImagePath");
            if (!StringUtils.isEmpty(path)) {
                //删除附件
                CommonUtil.clearUploadFile(path, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
            }
        } catch (Exception ex) {
            log.error("文件删除异常，请查看日志", ex);
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        IFormView view = this.getView();
        // Runs before every upload and switches the custom control into its loading state.
        HashMap<String, Object> toWeb = new HashMap<>(3);
        //开始加载文件
        toWeb.put(KEY_LOADING, "100");
        OcrControlUtils.setCustomcontrolData(view, "customtexttable","modelTest", toWeb);
    }

    @Override
    public void upload(UploadEvent evt) {


        IFormView view = this.getView();
        Object[] urls = evt.getUrls();
        // Only the first URL is used; an empty upload does nothing.
        if (urls.length <= 0) {
            return;
        }
        PdfReader pdfReader = null;
        InputStream originInputStream = null, pdfFirstInputStream = null, imageInputStream = null, zipImageInputStream = null, inputStream = null;
        try {

            log.info(String.format("附件服务器上传。。url:%s", urls[0]));
            // The path is cached before validation, so beforeClosed can delete a file even when it
            // is rejected below.
            view.getPageCache().put("testImagePath", String.valueOf(urls[0]));
            String tempUrl = urls[0].toString();
            //文件后缀
            String suffixStr = tempUrl.substring(tempUrl.lastIndexOf('.') + 1);
            //文件名称
            String fileName = tempUrl.substring(tempUrl.lastIndexOf('/') + 1);
            //返回内容
            String url = "";


            // validFileType consumes this stream, so a fresh stream is opened below for
            // conversion.
            inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(urls[0].toString());
            String result = StreamHandleUtils.validFileType(inputStream, suffixStr);
            StreamHandleUtils.closeResource(inputStream);

            // A non-empty result is the error message; the upload is cancelled and the message is
            // shown.
            if (!StringUtils.isEmpty(result)) {
                log.error("result:{}", result);
                evt.setCancel(true);
                OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", result);
                return;
            }

            originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(urls[0].toString());

            //判断文件类型
            if (suffixStr.equalsIgnoreCase(DistingushFileTypeEnum.PDF.getVlaue())) {

                //如果是pdf文件 获取文件页数
                inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(urls[0].toString());
                // PdfReader is used only to count pages; a multi-page PDF gets a tip because only
                // its first page is converted.
                pdfReader = new PdfReader(inputStream);
                int numberOfPages = pdfReader.getNumberOfPages();
                pdfReader.close();
                if (numberOfPages > 1) {
                    view.showTipNotification(ResManager.loadKDString(String.format("文件“%s”上传成功，多页pdf仅支持识别首页内容。",fileName),"OcrPersetTemplateTestPlugin_1", APPID_NAME, new Object[0]));
                }

                //文件后缀.pdf 截取pdf首页转换为base64
                pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                // Each stage of the chain (first page, image, compressed image, Base64) closes its
                // input once the next stream exists. The finally block also closes them if a stage
                // throws midway.
                StreamHandleUtils.closeResource(originInputStream);
                //pdf调用图片识别，转换成图片
                imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);
                StreamHandleUtils.closeResource(pdfFirstInputStream);
                //压缩图片
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream, false);
                StreamHandleUtils.closeResource(imageInputStream);
                //压缩后的文件编码
                String base64Str = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
                StreamHandleUtils.closeResource(zipImageInputStream);
                //存入页面缓存base64Str
                view.getPageCache().put("base64Str", base64Str);
                //组装url供图片显示
                url = "data:image/jpeg;base64,".concat(base64Str);

            } else if (Arrays.asList(DistingushFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {

                //获取压缩图片
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream, true);
                StreamHandleUtils.closeResource(originInputStream);
                //获取压缩后文件编码
                String imageBase64ByIO = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
                StreamHandleUtils.closeResource(zipImageInputStream);
                view.getPageCache().put("base64Str", imageBase64ByIO);
                // Only jpg, jpeg and png get a data URL. Any other listed image extension leaves
                // url empty, but "base64Str" is still cached.
                if (suffixStr.equalsIgnoreCase("jpg") || suffixStr.equalsIgnoreCase("jpeg")) {
                    url = "data:image/jpeg;base64,".concat(imageBase64ByIO);
                } else if (suffixStr.equalsIgnoreCase("png")) {
                    url = "data:image/png;base64,".concat(imageBase64ByIO);
                }
            }

            // Swaps the placeholder label for the preview image and shows the "test again" button.
            Image testimageap = this.getControl("testimageap");
            testimageap.setUrl(url);
            view.setVisible(Boolean.TRUE, new String[]{"testimageap"});
            view.setVisible(Boolean.FALSE, new String[]{"testlabelap"});
            view.setVisible(Boolean.TRUE, new String[]{"btnimagetestagain"});

        } catch (IOException e) {
            // I/O failures and any other failure are handled the same way: the user sees a retry
            // message and the upload is cancelled.
            log.error("io exception ", e);
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", "上传测试文件失败，请稍后重试。");
            evt.setCancel(true);
        } catch (Exception ex) {
            log.error("未知的异常", ex);
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", "上传测试文件失败，请稍后重试。");
            evt.setCancel(true);
        } finally {
            // All streams are closed here, whichever branch ran or failed.
            StreamHandleUtils.closeResource(originInputStream);
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
            StreamHandleUtils.closeResource(zipImageInputStream);
            StreamHandleUtils.closeResource(inputStream);
            if (pdfReader != null) {
                pdfReader.close();
            }
        }

    }

    /**
     * 图片上传完成监听
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        String btnKey = "";
        // The source's control key picks the action. Sources other than Image or Button leave
        // btnKey empty, so nothing runs.
        Object source = evt.getSource();
        IFormView view = this.getView();
        if (source instanceof Image) {
            btnKey = ((Image) source).getKey();
        } else if (source instanceof Button) {
            btnKey = ((Button) source).getKey();
        }

        String path = StringUtils.getEmpty();
        try {
            if (IMAGEAP.equals(btnKey) || BTN_IMAGE_AGAIN.equals(btnKey)) {
                ocrPersetTemplateTest(view);
                //图片操作完成，清理上传文件
                path = getView().getPageCache().get("testImagePath");
                // The uploaded file is deleted once recognition finishes; the cached "base64Str"
                // and "testImagePath" entries stay.
                CommonUtil.clearUploadFile(path, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
            }
        } catch (Exception e) {
            // Any failure during recognition, including a missing template, becomes a localized
            // message in the custom control.
            String message =  ResManager.loadKDString("预置模版测试异常,请联系管理员", "OcrPersetTemplateTestPlugin_0",APPID_NAME, new Object[0]);
            CommonUtil.clearUploadFile(path, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", message);
            log.error("OCR 预置模版测试功能：【" + btnKey + "】操作异常：" + e.getMessage(), e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取当前页面
        IFormView view = this.getView();
        try {
            // "pkId" must be a custom parameter holding a long. A missing or wrongly typed value
            // throws and is handled in the catch below.
            long pkId = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
            DynamicObject currenTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);
            if (null == currenTemplate) {
                this.getView().showTipNotification("预置模版不存在，请检查该预置模版是否正常");
                return;
            }
            String name = currenTemplate.getString("name");
            LocaleString templateName = new LocaleString();
            // The stored name goes through LocaleString before it is shown in the "templatename"
            // label, if that label exists.
            templateName.setLocaleValue(name);
            // 表单字段设置值
            Label templatenameLabel = this.getControl("templatename");
            if (templatenameLabel != null) {
                templatenameLabel.setText(templateName.getLocaleValue());
            }

            //初始化调用示例
            initCallExampleTab();

        } catch (Exception ex) {
            log.error("测试页面初始化失败",ex);
            // This page failed to initialize, so the notice is shown on the parent view and
            // sendFormAction pushes it to that view.
            IFormView parentView = this.getView().getParentView();
            view.getViewNoPlugin(parentView.getPageId())
                    .showTipNotification("预置模板测试页面异常，请联系管理员处理。");
            view.sendFormAction(parentView);
        }
    }

    /**
     * 初始化调用示例
     */
    private void initCallExampleTab() {

        IFormView view = this.getView();
        // Reloads the template by the same "pkId"; afterCreateNewData has already returned early
        // if it does not exist.
        long pkId = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
        log.info(String.format("OCR 初始化调用示例,模版pkId:%s",pkId));
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObject currenTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);

        HashMap<String, Object> toWeb = new HashMap<>(3);
        // The template number is sent as "markdownName" under the "initData" key, so the custom
        // control can show the call example for that template.
        toWeb.put("markdownName", currenTemplate.getString("number"));

        OcrControlUtils.setCustomcontrolData(view, "customtexttable","initData", toWeb);

    }

    /**
     * 界面刷新之后，如果测试文件路径为空，则不显示“再次识别”的按钮
     */
    @Override
    public void afterBindData(EventObject e) {
        // After a refresh the "test again" button stays hidden until an uploaded file path is
        // cached.
        String testImagePath = this.getView().getPageCache().get("testImagePath");
        if (StringUtils.isEmpty(testImagePath)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnimagetestagain"});
        }
    }

    /**
     * Picks the recognition endpoint and result enum class from the template number, and passes
     * them to PresetTemplateUtils with the view. A missing template throws KDBizException, which
     * afterUpload turns into an error message.
     */
    private void ocrPersetTemplateTest(IFormView view) throws Exception {

        long pkId = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
        log.info(String.format("OCR 预置模版服务 开始 ，traceId:%s ,模版pkId:%s", RequestContext.get().getTraceId(), pkId));

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObject currenTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);
        if (null == currenTemplate) {
            throw new KDBizException("预置模版不存在，请检查该预置模版是否正常");
        }

        String path = view.getPageCache().get("testImagePath");
        //文件后缀
        String suffixStr = path.substring(path.lastIndexOf('.') + 1);
        boolean isPdf = false;
        if (suffixStr.equalsIgnoreCase(DistingushFileTypeEnum.PDF.getVlaue())) {
            log.info("上传了pdf文件的预置模板测试。。。");
            isPdf = true;
        }

        String number = currenTemplate.getString("number");

        //通过模版number,调用不同的接口
        switch (number) {


            //离职证明
            case "OPM-CertificateOfResignation":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/demission/recognize", COREnum.class);
                break;

            //学位证
            case "OPM-CertificateOfDegree":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/education/recognize", CODEnum.class);
                break;

            // 毕业证
            case "OPM-Diploma":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/diploma/recognize", DiplomaEnum.class);
                break;

            // 发票
            case "OPM-Invoice":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/vatinvoice/recognition/five", InvoiceFivEnum.class);
                break;

            //银行回执
            case "OPM-BankReceipt":
                //pdf文件直接使用原文件的base64编码识别
                if (isPdf) {
                    // For a bank receipt PDF, the cached first-page image Base64 is replaced by
                    // the Base64 of the whole original file before recognition.
                    view.getPageCache().put("base64Str", OcrControlUtils.getFileBase64ByIO(FileServiceFactory.getAttachmentFileService().getInputStream(path)));
                }
                PresetTemplateUtils.persetDistinguishTest(view, number, "/template/bankTicket", BRNlpEnum.class);
                break;

            // 银行卡
            case "OPM-BankCard":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/presetocr/bankcard/recognize", BankCardEnum.class);
                break;
            //身份证正面
            case "OPM-IDCardFront":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/presetocr/idcard/recognize", IDCFEnum.class);
                break;

            //身份证反面
            case "OPM-IdCardBack":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/presetocr/idcard/recognize", IDCBEnum.class);
                break;

            //驾照正面
            case "OPM-DrivingLicenseFront":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/presetocr/drivingLicense/recognize/front", DLFEnum.class);
                break;

            // 护照
            case "OPM-Passport":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/presetocr/passport/recognize", PassportEnum.class);
                break;


            // 通用印刷体识别
            case "OPM-GeneralSpotting":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/presetocr/general/spotting", GSEnum.class);
                break;

            //通用表格文字识别
            case "OPM-GeneralTablePreset":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/table/generalTableRec/rec", GeneralTablePresetEnum.class);
                break;

            //支付记录
            case "OPM-PaymentRecord":
                PresetTemplateUtils.persetDistinguishTest(view, number, "/nlpservice/paymentExtract", PaymentRecordEnum.class);
                break;

            // An unknown template number is shown as an error rather than thrown, so afterUpload
            // still deletes the uploaded file.
            default:
                String message = ResManager.loadKDString(String.format("该预置模版【%s】不存在，请检查该预置模版是否正常",number),"OcrPersetTemplateTestPlugin_2", APPID_NAME, new Object[0]);
                log.error(String.format("OCR 预置模版测试异常 traceId:%s , 异常信息：%s", RequestContext.get().getTraceId(), message));
                OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", message);
                break;

        }
    }



}
