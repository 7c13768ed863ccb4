/*
 * Form plugin for the information-extraction execution page, which talks to a custom control named
 * "customtda". Custom events go straight to IeUtils.customOperate. On new data the plugin checks
 * license and dosage and then pulls task results synchronously. The F7 callback "showF7ActionId"
 * reads two cached values whose keys are prefixed with the page id. It fills the cached
 * TieShowF7ResultVO with the picked record's name and sends it back to the control as "showF7". On
 * close it drops the parent page's "contractAtt" big object and clears this page's temp file.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.ai.cvp.entity.TieShowF7ResultVO;
import kd.ai.cvp.task.TiePullResultService;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class InfoExtractPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    private static Log logger = LogFactory.getLog(InfoExtractPlugin.class);

    private static final String PAGE_ID = "pageId";
    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView view = this.getView();
        IeUtils.customOperate(view, e.getEventName(), e.getEventArgs());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        try {
            LicenseUtils.checkLicenseAndDosage(view);

            // 同步拉取任务结果
            TiePullResultService.syncPullTieResult(RequestContext.get());
        } catch (KDBizException be) {
            logger.error("许可检查失败", be);
            view.showErrorNotification(String.format("请求失败，%s", be.getMessage()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IFormView view = this.getView();
        String callBackId = closedCallBackEvent.getActionId();
        // 币种等基础资料F7选择回调
        if (callBackId.equals("showF7ActionId")) {
            if (closedCallBackEvent.getReturnData() != null) {
                Object returnData = closedCallBackEvent.getReturnData();

                Object primaryKeyValue = null;
                if (returnData instanceof ListSelectedRowCollection) {
                    // Only the first selected row is used; any other return data type leaves the
                    // key null and falls through to the empty reply below.
                    primaryKeyValue = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                    logger.info("返回的币种选中项主键为：{}", primaryKeyValue);
                }

                if(null != primaryKeyValue) {
                    // 获取需要展示的基础资料标识
                    String billFormId = view.getPageCache().get(view.getPageId().concat("_").concat("billFormId"));
                    logger.info("需要展示的基础资料标记：{}", billFormId);
                    try {
                        // 通过返回值的主键值，获取详细对象信息
                        DynamicObject baseObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, billFormId, "id,number,name");
                        if(baseObj != null){
                            // The key pageId + "_returnEntity" holds the JSON of the VO; only its
                            // value is replaced with the record's name, and the other fields are
                            // sent back as parsed.
                            String showF7Result = view.getPageCache().get(view.getPageId().concat("_").concat("returnEntity"));
                            if(!StringUtils.isEmpty(showF7Result)) {
                                TieShowF7ResultVO tieShowF7ResultVO = JSON.parseObject(showF7Result, TieShowF7ResultVO.class);
                                tieShowF7ResultVO.setValue(baseObj.getString("name"));

                                // 自定义控件赋值
                                OcrControlUtils.setCustomcontrolData(view, "customtda", "showF7", JSON.toJSONString(tieShowF7ResultVO));
                                // Returning here skips the empty reply that every other path
                                // sends.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Load or parse failures are only logged and then fall through to the
                        // empty reply.
                        logger.error("未获取到币种值。。。基础资料异常", e);
                    }
                }
            }
            logger.info("未获取到币种值。。。");
            // The control always gets an answer, an empty string when no record name could be
            // filled in.
            OcrControlUtils.setCustomcontrolData(view, "customtda", "showF7", "");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 清理大字段数据
        String bigObjKey = "contractAtt";
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The big object lives in the parent page's cache, whose id was passed in as the custom
        // parameter "pageId".
        Object parentPageId = formShowParameter.getCustomParam(InfoExtractPlugin.PAGE_ID);
        IFormView parentView = null;
        if (parentPageId != null) {
            // If the parameter is missing or no view is found, the big-object cleanup is skipped,
            // but the temp file is still cleared.
            parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        }
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            String contractAttStr = pageCache.getBigObject(bigObjKey);
            if (!StringUtils.isEmpty(contractAttStr)) {
                logger.info("清理bigObj...");
                pageCache.removeBigObject(bigObjKey);
            }
        }

        // 清理临时文件
        this.clearTempFile(view);
    }

    /**
     * The temp file id is stored under "tempFileId_extract"; when it is empty nothing is cleared,
     * otherwise deletion runs asynchronously.
     */
    private void clearTempFile(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String tempFileId = pageCache.get("tempFileId_extract");
        if(!StringUtils.isEmpty(tempFileId)) {
            CommonUtil.asyncClearTempFile(tempFileId);
        }
    }
}
