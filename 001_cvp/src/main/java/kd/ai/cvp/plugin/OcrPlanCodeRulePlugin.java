/*
 * Gives a new OCR plan record its code on creation: "number" is set to "OCRPLAN-" followed by the
 * current time in milliseconds.
 */
package kd.ai.cvp.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OcrPlanCodeRulePlugin extends AbstractBasePlugIn {

    private static Log log = LogFactory.getLog(OcrPlanCodeRulePlugin.class);

    /**
     * 方案单据按当前时间戳生成编码
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        try {
            log.info("OcrPlanCodeRulePlugin operation start");
            // A time of 1234567890123 ms gives the code "OCRPLAN-1234567890123".
            long number = new Date().getTime();
            this.getModel().setValue("number", "OCRPLAN-" + number);
            log.info("OcrPlanCodeRulePlugin operation start");
        } catch (Exception exception) {
            // A failure shows an error dialog with a localized title and is also logged.
            this.getView().showErrMessage(exception.getMessage(), ResManager.loadKDString("方案单据获取编码异常", "OcrCodeRulePlugin_0", "ai-cvp-plugin", new Object[0]));
            log.error("OcrPlanCodeRulePlugin operation Exception:" + exception.getMessage(), exception);
        }
    }





}
