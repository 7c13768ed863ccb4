/*
 * Lets a user pick one of several document-recognition microservice methods on a form, call it
 * with values taken from the form, and see the JSON result in a result field. registerListener
 * binds the upload listener and the btnok click, and afterCreateNewData sets the first field
 * layout. propertyChanged then shows or hides input fields to match the chosen interface and the
 * preset checkbox. A btnok click runs callCVPmservice, which splits the chosen "Interface#method"
 * value and either calls the service directly or hands off to getTempFileAndReqMservice. That
 * method makes one call per attachment listed in the page cache, and OCR-image calls send the file
 * as a base64 data URL built by getBase64StrByUrl.
 */
package kd.ai.cvp.msdemo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Files;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.pdfbox.io.IOUtils;

/**
 * 单据智能识别微服务测试插件。
 */
public class CvpMserviceTestPlugin extends AbstractFormPlugin implements UploadListener{

    private static final Log logger = LogFactory.getLog(CvpMserviceTestPlugin.class);
    /**
     * The KEY_* constants and ATTACHMENT, BUSINESSOBJECT, CLOUDID and APPID are field keys of the
     * form model, while the VALUE_* constants are values compared against those fields.
     */
    private static final String KEY_INTERFACE = "interface_service";
    private static final String ATTACHMENT = "attachmentfield";
    private static final String BUSINESSOBJECT = "businessobject";
    private static final String CLOUDID = "cloudid";
    private static final String APPID = "appid";
    private static final String classify = "classify";
    private static final String KEY_CLASSIFY = "classify";
    private static final String KEY_TEMPLATENUMBER = "templatenumber";
    private static final String KEY_ATTACHMENTFIELD = "attachmentfield";
    private static final String KEY_GENERALTABLEPRESET = "generaltablepreset";
    private static final String KEY_RESULTAP = "resultap";
    /**
     * Interface values have the form "Interface#method"; callCVPmservice splits them at '#' into
     * the interface name and the method name passed to invokeBizService.
     */
    private static final String VALUE_CLASSIFY = "OcrClassifierService#singleClassify";
    private static final String VALUE_OCRIMAGE = "OcrService#distinguishOcrImage";
    /**
     * This is a field key, not an interface value: the checkbox that switches OCR-image calls from
     * a chosen template to the general table preset.
     */
    private static final String VALUE_CHECKBOX = "checkboxfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //绑定后端方法需要的附件上传空间。
        AttachmentPanel attachmentEdit = (AttachmentPanel)this.getView().getControl(ATTACHMENT);
        // The upload listener is only registered when the form actually has the attachment panel.
        if(attachmentEdit != null)
            attachmentEdit.addUploadListener(this);
        //调用微服务按钮注册监听事件。
        Button btnok = (Button) this.getView().getControl("btnok");
        // Clicks on btnok arrive in click(), where they are dispatched by control key.
        btnok.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IFormView view = this.getView();
        if("btnok".equals(key)) {
            //单据智能识别微服务点击逻辑。
            this.callCVPmservice(view);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // The starting layout shows only the template number, as the template field lookup
        // interface does, and keeps the preset field hidden.
        view.setVisible(Boolean.TRUE, new String[] {KEY_TEMPLATENUMBER});
        view.setVisible(Boolean.FALSE, new String[] {KEY_CLASSIFY, KEY_ATTACHMENTFIELD, KEY_GENERALTABLEPRESET});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData;

        try {
            // Each changed row is handled on its own, but the visibility result depends only on
            // the field key and the new value.
            for (int i = 0; i < changeSet.length; i++) {
                changeData = changeSet[i];
                Object newValue = changeData.getNewValue();
                // A null new value becomes "" so the switch below lands in default and leaves
                // visibility as it is, instead of throwing on a null switch string.
                String newValueStr = "";
                if (newValue != null) {
                    newValueStr = newValue.toString();
                }
                //接口变更监听逻辑。
                Object value = model.getValue(KEY_INTERFACE);
                if (KEY_INTERFACE.equals(key)) {
                    // The old result is cleared so the output of the previous interface is not
                    // left beside the new inputs.
                    model.setValue(KEY_RESULTAP, "");
                    // Classification needs a classification and files, the template field lookup
                    // needs only a template number, and OCR image needs a template number plus
                    // files.
                    switch (newValueStr) {
                        case VALUE_CLASSIFY:
                            view.setVisible(Boolean.TRUE, new String[] {KEY_CLASSIFY, KEY_ATTACHMENTFIELD});
                            view.setVisible(Boolean.FALSE, new String[] {KEY_TEMPLATENUMBER});
                            break;
                        case "OcrTemplateFiledsService#getFiledInfoByNumber":
                            view.setVisible(Boolean.TRUE, new String[] {KEY_TEMPLATENUMBER});
                            view.setVisible(Boolean.FALSE, new String[] {KEY_CLASSIFY, KEY_ATTACHMENTFIELD});
                            break;
                        case VALUE_OCRIMAGE:
                            view.setVisible(Boolean.TRUE, new String[] {KEY_TEMPLATENUMBER, KEY_ATTACHMENTFIELD});
                            view.setVisible(Boolean.FALSE, new String[] {KEY_CLASSIFY});
                            break;
                        default:
                            break;
                    }
                }else if(VALUE_CHECKBOX.equals(key)){
                    //新建复选框的监听变更逻辑。
                    if(value.toString().equals(VALUE_OCRIMAGE)){
                        // When checked, the preset replaces the template number and the attachment
                        // field is shown; when unchecked, the template number comes back and the
                        // preset is hidden, while the attachment field stays as it was.
                        if(newValue.equals(Boolean.TRUE)){
                            view.setVisible(Boolean.TRUE, new String[] {KEY_ATTACHMENTFIELD, KEY_GENERALTABLEPRESET});
                            view.setVisible(Boolean.FALSE, new String[] {KEY_TEMPLATENUMBER});
                        }else{
                            view.setVisible(Boolean.TRUE, new String[] {KEY_TEMPLATENUMBER});
                            view.setVisible(Boolean.FALSE, new String[] {KEY_GENERALTABLEPRESET});
                        }
                    }else{
                        view.showTipNotification("仅支持注册服务为：“自定义模板+预置模板微服务测试”时使用。");
                        // The checkbox is reset because it only applies to the OCR-image
                        // interface.
                        model.setValue(VALUE_CHECKBOX, Boolean.FALSE);
                        // The model is marked unchanged so that this reset does not count as an
                        // edit by the user.
                        model.setDataChanged(false);
                    }
                }

            }
        } catch (KDBizException kde) {
            logger.error("业务异常，微服务测试异常。", kde);
            // A business exception shows its own message when it has one; otherwise, as for any
            // other exception, a generic tip is shown.
            this.getView().showTipNotification(!StringUtils.isEmpty(kde.getMessage()) ? kde.getMessage() : "微服务测试异常，请联系管理员处理。");
        } catch (Exception ex) {
            logger.error("系统异常。", ex);
            this.getView().showTipNotification("微服务测试异常，请联系系统管理员处理。" );
        }
    }


    private void callCVPmservice(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject entity = model.getDataEntity();
        String businessobject = entity.getString(BUSINESSOBJECT);
        String cloudid = entity.getString(CLOUDID);
        String appid = entity.getString(APPID);
        String interfaceMethod = entity.getString(KEY_INTERFACE);
        // For example, "OcrService#distinguishOcrImage" gives interface "OcrService" and method
        // "distinguishOcrImage"; a value without '#' gives an empty method name.
        String[] parts = interfaceMethod.split("#");
        String interfaceName = parts[0];
        String methodName = parts.length > 1 ? parts[1] : "";
        //调用接口时需要附加参数。
        try {
            // The map carries the call parameters to getTempFileAndReqMservice, so its keys must
            // match the ones that method reads back.
            Map<String, Object> map = new HashMap<>();
            map.put(CLOUDID, cloudid);
            map.put(APPID, appid);
            map.put("interfaceName", interfaceName);
            map.put("methodName", methodName);
            map.put("businessobject", businessobject);
            Object resultObj = null;
            List<Object> resultList = new ArrayList<>();
            String templatenumber = "";
            switch(interfaceMethod){
                case VALUE_CLASSIFY:
                    // If no classification is selected, getDynamicObject yields null and the
                    // resulting exception ends in the catch below as a request failure.
                    map.put("classifyId",entity.getDynamicObject(KEY_CLASSIFY).getPkValue());
                    this.getTempFileAndReqMservice(this.getView(), map, resultList, interfaceMethod);
                    break;
                case "OcrTemplateFiledsService#getFiledInfoByNumber":
                    templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString("number");
                    // The template field lookup sends no files and is called once, directly, with
                    // the business object and the template number.
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[] {businessobject, templatenumber});
                    resultList.add(resultObj);
                    break;
                case VALUE_OCRIMAGE:
                    //业务参数中增加预置模板字段对业务对象、预置模板做逻辑判断。
                    Object value = model.getValue(VALUE_CHECKBOX);
                    // If the checkbox is checked, the preset field value is turned into text and
                    // used as the template number; otherwise the number of the selected template
                    // is used.
                    if(value.equals(Boolean.TRUE)){
                        templatenumber = String.valueOf(model.getValue(KEY_GENERALTABLEPRESET));
                    }else{
                        templatenumber = entity.getDynamicObject(KEY_TEMPLATENUMBER).getString("number");
                    }
                    // The key "templatenumber" equals KEY_TEMPLATENUMBER, which
                    // getTempFileAndReqMservice reads back.
                    map.put("templatenumber", templatenumber);
                    this.getTempFileAndReqMservice(this.getView(), map, resultList, interfaceMethod);
                    break;
                default:
                    view.showTipNotification("未知处理，请联系管理员处理。");
                    // Returning here skips writing to the result field, so an unknown interface
                    // leaves the cleared result empty.
                    return;
            }
            // The whole list is serialized at once: one element for the template lookup, or one
            // per cached attachment for the file-based interfaces.
            model.setValue(KEY_RESULTAP, SerializationUtils.toJsonString(resultList));

        } catch (Exception e) {
            // This catches every failure from the branches above, including missing selections and
            // the business exceptions thrown while encoding files.
            logger.error("调用mservice失败...", e);
            view.showTipNotification("请求失败，系统异常，请查看日志。");
        }
    }

    /**
     * 获取表单缓存中的附件文件信息并调用微服务。
     * @param view
     * @param map   服务参数集合。
     * @param resultList 结果集合。
     * @param interfaceMethod   微服务接口类型。
     * @throws IOException
     */
    private void getTempFileAndReqMservice(IFormView view, Map<String, Object> map, List<Object> resultList, String interfaceMethod) throws IOException {
        if(map.isEmpty()){
            logger.error("必要入参为空，结束。。。");
        }
        // Missing entries fall back to "" or 0; classifyId is parsed from text, so a primary key
        // of 123 becomes 123L and non-numeric text throws NumberFormatException.
        Object cloudidObj = map.get(CLOUDID);
        Object appidObj = map.get(APPID);
        Object interfaceNameObj = map.get("interfaceName");
        Object methodNameObj = map.get("methodName");
        Object businessobjectObj = map.get(BUSINESSOBJECT);
        Object classifyIdObj = map.get("classifyId");
        Object templatenumberObj = map.get(KEY_TEMPLATENUMBER);

        String cloudid = "";
        String appid = "";
        String interfaceName = "";
        String methodName = "";
        String businessobject = "";
        long classifyId = 0;
        String templatenumber = "";
        if(cloudidObj != null)
            cloudid = cloudidObj.toString();
        if(appidObj != null)
            appid = appidObj.toString();
        if(interfaceNameObj != null)
            interfaceName = interfaceNameObj.toString();
        if(methodNameObj != null)
            methodName = methodNameObj.toString();
        if(businessobjectObj != null)
            businessobject = businessobjectObj.toString();
        if(classifyIdObj != null)
            classifyId = Long.parseLong(classifyIdObj.toString());
        if(templatenumberObj != null)
            templatenumber = templatenumberObj.toString();

        // The storage type stays "tmp" unless the classification branch changes it to "att",
        // because that branch passes a copy kept in attachment storage.
        String storageType = "tmp";
        IPageCache cache = view.getService(IPageCache.class);
        // The attachment list is read as JSON from the page cache under a key made from the
        // current page id; parse or cast failures reach the caller's catch.
        String tmpAttInfo = cache.get("TampAttCache" + this.getView().getPageId());
        JSONObject attMap = (JSONObject) JSON.parse(tmpAttInfo);

        // Each element is a JSON object with url, name and size, and each one produces one service
        // call.
        JSONArray atts = (JSONArray) attMap.get(KEY_ATTACHMENTFIELD);
        for (Object att : atts) {
            //获取附件信息，调用识别接口。
            String filePath = String.valueOf(((JSONObject) att).get("url"));
            String fileName = String.valueOf(((JSONObject) att).get("name"));
            // Guava returns the text after the last dot, so "a.PDF" gives "PDF" and a name with no
            // dot gives "".
            String fileType = Files.getFileExtension(fileName);
            long fileSize = Long.parseLong(String.valueOf(((JSONObject) att).get("size")));
            Object resultObj = null;
            switch(interfaceMethod){
                case VALUE_CLASSIFY:
                    StorageTypeEnum storageTypeEnum = StorageTypeEnum.TMP;
                    storageType = "att";
                    // The file is read from temporary storage into memory, its stream is closed,
                    // and the bytes are saved to attachment storage under the fixed name
                    // "ces1.jpg" whatever the real file type is.
                    InputStream in = CvpFileServiceUtils.getFileIn(storageTypeEnum, filePath);
                    byte[] fileData = IOUtils.toByteArray(in);
                    StreamHandleUtils.closeResource(in);
                    String file = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, "ces1.jpg", fileData);
                    try {
                        resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[] {businessobject, classifyId, fileName, fileType, fileSize, file, storageType});
                        resultList.add(resultObj);
                    } finally {
                        // The saved copy is deleted in finally, even when the call throws, so it
                        // exists only for the length of the call.
                        FileServiceFactory.getAttachmentFileService().delete(file);
                    }
                    break;
                case VALUE_OCRIMAGE:
                    // Every attachment is sent with the same template number, as a base64 data
                    // URL.
                    resultObj = DispatchServiceHelper.invokeBizService(cloudid, appid, interfaceName, methodName, new Object[] {businessobject, templatenumber, getBase64StrByUrl(filePath, fileName)});
                    resultList.add(resultObj);
                    break;
                default:
                    // callCVPmservice only calls this method for classification or OCR image, so
                    // this tip would appear once per attachment for any other value.
                    view.showTipNotification("未知错误，请联系管理员处理。");
                    break;
            }

        }
    }


    /**
     * 获取文件流的base64编码。
     */
    private String getBase64StrByUrl(String tempUrl, String fileName){
        // The suffix is the text after the last dot, so "scan.v2.PNG" gives "PNG"; a missing or
        // blank suffix throws before the cache is touched.
        String suffixStr = null;
        if(fileName != null && fileName.contains(".")){
            suffixStr = fileName.substring(fileName.lastIndexOf('.')+1);
        }else{
            suffixStr = "";
        }
        if(StringUtils.isEmpty(suffixStr) || StringUtils.isEmpty(suffixStr.trim())){
            throw new KDBizException("文件格式识别失败，请稍后再试。");
        }
        // Unlike the classification branch, which uses CvpFileServiceUtils, this reads the file
        // straight from the common temp file cache by its URL.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try(InputStream inputStream = tempFileCache.getInputStream(tempUrl)) {
            String fileBase64Str = OcrControlUtils.getFileBase64ByIO(inputStream);
            //根据文件后缀名增加不同的前缀。
            switch (suffixStr.toLowerCase(Locale.ENGLISH)) {
                case "pdf":
                    fileBase64Str = "data:application/pdf;base64,".concat(fileBase64Str);
                    break;
                case "jpg":
                case "jpeg":
                    fileBase64Str = "data:image/jpeg;base64,".concat(fileBase64Str);
                    break;
                case "png":
                    fileBase64Str = "data:image/png;base64,".concat(fileBase64Str);
                    break;
                default:
                    throw new KDBizException("未知文件格式，请稍后再试。");
            }
            return fileBase64Str;

        }
        catch (Exception e) {
            logger.error("上传过程处理失败", e);
            // This catch also catches the "unknown format" exception thrown inside the try, so the
            // user sees this generic upload message instead of the format message.
            throw new KDBizException("上传处理失败，请联系管理员处理。");
        }
    }



}
