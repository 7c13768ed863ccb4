/*
 * Serves the classifier test panel by answering events from the custom control customtda. For each
 * event it first runs a web status check. It then reads the classifier id and operate key from the
 * show parameters, loads the record, and builds a ClsCustomVO with the attachment upload URL and a
 * file limit. The init event returns that VO with status init. operate_test parses the uploaded
 * file list from JSON, runs ClassifierOperateTest, and returns the result with status non_init.
 * Any other event name raises an error, which is shown and logged.
 */
package kd.ai.cvp.plugin.classifier;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Objects;

import kd.ai.cvp.core.op.ClassifierOperateTest;
import kd.ai.cvp.entity.classifier.ClsCustomVO;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.ClsTaskDataVO;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 分类测试面板-插件
 */
public class ClassifierOperateBillPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    private static Log LOGGER = LogFactory.getLog(ClassifierOperateBillPlugin.class);

    // 初始化状态
    private static final String custom_init = "init";

    private static final String custom_init_status_y = "init";

    private static final String custom_init_status_n = "non_init";

    private static final String custom_key = "customtda";

    @Override
    public void customEvent(CustomEventArgs e) {

        List<ClsTargetFile> fileInfos = null;
        String eventName = e.getEventName(); // 事件名称
        try {

            // 资源检测代码块
            if (OcrControlUtils.checkWebStatus(getView(), eventName, e.getEventArgs())) {
                return;
            }

            // 参数区
            long classifierId = (Long) getView().getFormShowParameter().getCustomParam("bill_classifier_id");
            String operateKey = (String) getView().getFormShowParameter().getCustomParam("operate_key");

            // 加载组合识别器
            DynamicObject cInfo = BusinessDataServiceHelper.loadSingle(classifierId, "cvp_cls_info");
            if (Objects.isNull(cInfo)) {
                String message = ResManager.loadKDString("该组合识别器不存在，请确定该组合识别器是否已被清理", "TdaEntityOperate_1",
                        "ai-cvp-plugin");
                LOGGER.info(String.format("视觉识别服务-组合识别器，%s", message));
                this.getView().showTipNotification(message);
                // Besides the tip, the control is sent tdaBreakOff with TRUE, and processing
                // stops.
                OcrControlUtils.setCustomcontrolData(this.getView(), custom_key, "tdaBreakOff", Boolean.TRUE);
                return;
            }
            // Example: operate_key "OPERATE_TEST" matches ignoring case and gives 5; any other
            // key, or null, gives 50.
            int fileSizeMax = "operate_test".equalsIgnoreCase(operateKey) ? 5 : 50;

            String domainContextUrl = UrlService.getDomainContextUrl();
            // The upload address is the domain context URL followed by /attachment/upload.do.
            String attUrl = String.format("%s/attachment/upload.do", domainContextUrl); // 附件上传地址

            ClsCustomVO customVO = new  ClsCustomVO(operateKey, attUrl, classifierId, fileSizeMax);
            // 按事件名处理并回传控件参数
            switch (eventName) {
                case custom_init:
                    customVO.setStatus(custom_init_status_y); // 初始化
                    OcrControlUtils.setCustomcontrolData(getView(), custom_key, "init", customVO);
                    break;
                case "operate_test":
                    // The event args must be a JSON array whose elements map to ClsTargetFile.
                    fileInfos = JSONArray.parseArray(e.getEventArgs(), ClsTargetFile.class);

                    ClsTaskDataVO claData = ClassifierOperateTest.instance.operate(fileInfos, classifierId);
                    // non_init marks this reply as a test result rather than an initialisation.
                    customVO.setStatus(custom_init_status_n);
                    customVO.setClaData(claData);
                    OcrControlUtils.setCustomcontrolData(getView(), custom_key, "operate_test", customVO);
                    break;
                default:
                    // An unknown event name throws here and is caught below, so it is shown as an
                    // error like any other failure.
                    throw new KDBizException("组合识别-非法指令操作");
            }
        } catch (Exception ex) {
            // The event name and exception text are joined into the text given to loadKDString.
            String message = ResManager.loadKDString(eventName + " 组合识别异常:" + ex.getMessage(), "ClassifierOperatePlugin_1",
                    "ai-cvp-plugin");
            getView().showErrMessage(ex.getMessage(), message);
            LOGGER.error("组合识别-自定义控件区异常 操作:" + eventName + "操作异常 " + ex.getMessage(), ex);
        }

    }


}
