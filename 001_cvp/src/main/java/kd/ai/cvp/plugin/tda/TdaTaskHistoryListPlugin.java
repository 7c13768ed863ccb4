/*
 * On the difference-analysis task history list, the "taskhistoryview" operation opens the detail
 * form from TdaUtils.getHistoryShowParameter. It does so once the focused record is confirmed to
 * exist in cvp_tda_task_history. A missing record is only logged. A KDBizException is shown as a
 * tip, with a generic text when it has no message. Any other exception is shown as an error
 * dialog, and both kinds are logged.
 */
package kd.ai.cvp.plugin.tda;

import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @ClassName: TdaTaskHistoryListPlugin
 * @Description: 差异分析方案 - 任务历史记录列表插件
 */
public class TdaTaskHistoryListPlugin extends AbstractListPlugin implements ClickListener{

    private static Log LOGGER = LogFactory.getLog(TdaTaskHistoryListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        try {
            if (!(source instanceof Donothing)) return;
            Donothing donothing = (Donothing) source;
            ListSelectedRow listFocusRow = donothing.getListFocusRow();

            long primaryKeyValue = (Long) listFocusRow.getPrimaryKeyValue();
            // The existence check sends a deleted row to the log branch instead of opening an
            // empty detail form.
            boolean exists = QueryServiceHelper.exists("cvp_tda_task_history", primaryKeyValue);
            // 判断是否存在
            if (exists) {
                String operateKey = donothing.getOperateKey();
                // 操作-【查看详情】按钮：查询历史记录详情
                if("taskhistoryview".equals(operateKey)) {
                    // Operation keys other than "taskhistoryview" do nothing.
                    FormShowParameter showParameter = TdaUtils.getHistoryShowParameter(primaryKeyValue);
                    this.getView().showForm(showParameter);
                }
            } else {
                LOGGER.error("查询不到记录，可能已经删除了数据，历史记录主键：{}", primaryKeyValue);
            }
        } catch (KDBizException ke) {
            // The catch for KDBizException has to come before the general Exception catch, or Java
            // would reject the later, narrower catch as unreachable.
            getView().showTipNotification(StringUtils.isEmpty(ke.getMessage()) ? "查询异常，请联系管理员处理。" : ke.getMessage());
            LOGGER.error(" 差异分析方案列表弹出 - 测试功能，异常", ke);
        } catch (Exception e) {
            // 视图层打印异常信息
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("差异分析方案列表异常:", "TdaTaskHistoryListPlugin_0", "ai-cvp-plugin"));
            LOGGER.error(" 差异分析方案列表弹出 - 测试功能，异常", e);
        }
    }

}
