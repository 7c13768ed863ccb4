/*
 * Form plugin for the difference-analysis execution page, which uses the same "customtda" control
 * as extraction. On new data it checks license and dosage and sends an "init" payload unless the
 * page shows a history task. It then refreshes task results through TdaFlushDataExcutors. Any
 * exception in that chain stops the remaining steps and is shown as an error notification. Custom
 * events go to TdaUtils.tdaCustomOpreat. On close it removes the parent page's "contractAtt" big
 * object and asynchronously clears the base and compare temp files.
 */
package kd.ai.cvp.plugin.tda;

import java.util.EventObject;

import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * @ClassName：TdaInfoPlugin
 * @Description：差异分析执行插件
 */
public class TdaInfoPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    private static Log LOGGER = LogFactory.getLog(TdaInfoPlugin.class);

    private static final String PAGE_ID = "pageId";

    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView view = this.getView();
        TdaUtils.tdaCustomOpreat(view, e.getEventName(), e.getEventArgs());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 清理大字段数据
        String bigObjKey = "contractAtt";
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The big object belongs to the parent page named by the custom parameter "pageId"; if
        // that parameter is missing or no view is found, this cleanup is skipped.
        Object parentPageId = formShowParameter.getCustomParam(TdaInfoPlugin.PAGE_ID);
        IFormView parentView = null;
        if (parentPageId != null) {
            parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        }
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            String contractAttStr = pageCache.getBigObject(bigObjKey);
            if (!StringUtils.isEmpty(contractAttStr)) {
                LOGGER.info("清理bigObj...");
                pageCache.removeBigObject(bigObjKey);
            }
        }

        // 清理临时文件
        this.clearTempFile(view);

    }

    /**
     * The two file ids are checked separately, so an empty base id does not stop the compare file
     * from being cleared.
     */
    private void clearTempFile(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String tempFileId_base = pageCache.get("tempFileId_base");
        String tempFileId_compare = pageCache.get("tempFileId_compare");

        if(!StringUtils.isEmpty(tempFileId_base)) {
            CommonUtil.asyncClearTempFile(tempFileId_base);
        }
        if(!StringUtils.isEmpty(tempFileId_compare)) {
            CommonUtil.asyncClearTempFile(tempFileId_compare);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        try {
            LicenseUtils.checkLicenseAndDosage(view);
            this.initCustomData(view);

            // 执行任务结果刷新
            TdaFlushDataExcutors.excuteTask(RequestContext.get());
        } catch (KDBizException ex) {
            LOGGER.error("请求检查许可失败", ex);
            view.showErrorNotification(String.format("请求失败，%s", ex.getMessage()));
        } catch (Exception e1) {
            LOGGER.error("许可检查失败", e1);
            view.showErrorNotification(String.format("请求失败，%s", e1.getMessage()));
        }
    }

    /**
     * Sends nothing when tda_operate_type is absent or equals "tda_show_task", so history views
     * get no init payload.
     */
    private void initCustomData(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object billid = formShowParameter.getCustomParam("billid");
        Object tda_operate_type = formShowParameter.getCustomParam("tda_operate_type");
        // 不是查看历史任务时，初始化自定义控件参数
        if(tda_operate_type!= null && !tda_operate_type.toString().equals("tda_show_task")) {
            // 获取域名上下文路径
            String domainContextUrl = UrlService.getDomainContextUrl();
            // 拼接附件上传地址
            String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
            // The upload address is the context URL plus "/attachment/upload.do", for example X
            // gives "X/attachment/upload.do"; a missing billid becomes the text "null" through
            // String.valueOf.
            InitCustomVO initCustomVO = new InitCustomVO(String.valueOf(tda_operate_type), attUrl, String.valueOf(billid));
            // 赋值自定义控件 - init初始化动作
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "init", initCustomVO);
        }
    }
}
