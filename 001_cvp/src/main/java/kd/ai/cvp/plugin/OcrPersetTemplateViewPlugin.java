/*
 * Shows a sample image for one preset OCR template. The template is loaded from "cvp_template" by
 * the "pkId" custom parameter, and its number names a PNG classpath resource. That resource's
 * Base64 form is set as the URL of the "imageapview" image control.
 */
package kd.ai.cvp.plugin;

import java.io.InputStream;
import java.util.EventObject;

import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 预置模版样例查看界面的插件
 */
public class OcrPersetTemplateViewPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    private final Log log = LogFactory.getLog(OcrPersetTemplateViewPlugin.class);

    private static final String IMAGEAP = "imageapview";

    /**
     * The prefix and extension around the template number form the resource path.
     */
    private static final String PERSET_IMAGE_PATH = "/persetImage/";

    private static final String PERSET_IMAGE_END = ".png";

    @Override
    public void registerListener(EventObject e) {
        Image image = this.getView().getControl(IMAGEAP);
        image.addClickListener(this);
        image.addUploadListener(this);
    }


    /**
     * 展示图片
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void createNewData(BizDataEventArgs e) {

        //获取模版ID
         long pkId = (long) this.getView().getFormShowParameter().getCustomParam("pkId");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObject currenTemplate = BusinessDataServiceHelper.loadSingle(pkId, dataEntityType);

        //获取展示样例的控件
        Image imageap = this.getControl("imageapview");

        String number = currenTemplate.getString("number");
        // For example, number "OPM-Passport" gives "/persetImage/OPM-Passport.png".
        String fileNamePath = PERSET_IMAGE_PATH + number + PERSET_IMAGE_END;

        // If reading or encoding the resource fails, the error is logged and the image keeps no
        // URL.
        try (InputStream in = this.getClass().getResourceAsStream(fileNamePath)) {

            String s = OcrControlUtils.imageIoToBase64(in);
            imageap.setUrl(s);

        } catch (Exception ex) {
            log.error("样图操作异常: " + ex.getMessage(), ex);
        }
    }


}
