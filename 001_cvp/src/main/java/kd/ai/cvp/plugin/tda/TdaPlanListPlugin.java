/*
 * On the difference-analysis plan list, the "tdatest" operation opens the execution page built by
 * TdaUtils.getTestShowParameter for the focused row. It does so only after confirming the row
 * still exists in cvp_tda_plan. Other keys and missing rows are ignored without any message or log
 * entry. Exceptions become an error dialog and a log entry.
 */
package kd.ai.cvp.plugin.tda;

import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @ClassName: TdaPlanListPlugin
 * @Description: 差异分析方案列表插件
 */
public class TdaPlanListPlugin extends AbstractListPlugin{

    private static Log LOGGER = LogFactory.getLog(TdaPlanListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        try {
            if (!(source instanceof Donothing)) return;
            Donothing donothing = (Donothing) source;
            ListSelectedRow listFocusRow = donothing.getListFocusRow();

            // A null key or a key that is not a Long throws here and is reported by the catch
            // below.
            long primaryKeyValue = (Long) listFocusRow.getPrimaryKeyValue();

            boolean exists = QueryServiceHelper.exists("cvp_tda_plan", primaryKeyValue);
            // 判断是否存在
            if (exists) {
                // When the record is absent, this branch is skipped silently; unlike the history
                // lists, nothing is logged.
                String operateKey = donothing.getOperateKey();

                // 操作-执行测试方案
                if("tdatest".equals(operateKey)) {
                    // 差异分析方案列表-【执行】动作按钮 跳转至执行页面
                    FormShowParameter showParameter = TdaUtils.getTestShowParameter(primaryKeyValue);
                    this.getView().showForm(showParameter);
                }
            }
        } catch (Exception e) {
            // 视图层打印异常信息
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("差异分析方案列表异常:", "TdaPlanListPlugin_0", "ai-cvp-plugin"));
            LOGGER.error(" 差异分析方案列表弹出 - 测试功能，异常", e);
        }
    }

}
