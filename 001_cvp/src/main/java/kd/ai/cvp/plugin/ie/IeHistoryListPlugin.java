/*
 * Handles list operations of type Donothing on the information-extraction task history list. It
 * reads the focused row's primary key and confirms the record still exists in cvp_ie_history. For
 * the "getdetail" key it then opens the form that IeUtils.getHistoryShowParameter builds. Any
 * other key shows a tip, a missing record is only logged, and any exception is logged and shown as
 * a tip.
 */
package kd.ai.cvp.plugin.ie;

import kd.ai.cvp.utils.IeUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description: 信息提取，任务历史记录列表插件
 */
public class IeHistoryListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(IeHistoryListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        try {
            if (!(source instanceof Donothing)) return;
            Donothing donothing = (Donothing) source;
            ListSelectedRow listFocusRow = donothing.getListFocusRow();
            // A null key or a key that is not a Long throws here, and the catch below handles it.
            long primaryKeyValue = (Long) listFocusRow.getPrimaryKeyValue();
            boolean exists = QueryServiceHelper.exists("cvp_ie_history", primaryKeyValue);
            // 判断是否存在
            if (exists) {
                String operateKey = donothing.getOperateKey();
                switch (operateKey) {
                    case "getdetail":
                        // 操作-查看结果详情
                        FormShowParameter showParameter = IeUtils.getHistoryShowParameter(primaryKeyValue);
                        this.getView().showForm(showParameter);
                        break;
                    default:
                        getView().showTipNotification("不存在该操作，请确认后重试！");
                }
            } else {
                // The user sees no message here, because a deleted record is only written to the
                // log.
                logger.error("查询不到记录，可能已经删除了数据，历史记录主键：{}", primaryKeyValue);
            }
        } catch (Exception e) {
            logger.error("信息提取历史列表功能异常", e);
            // An exception without a message, such as the NullPointerException thrown when the key
            // is null, falls back to the generic text.
            getView().showTipNotification(
                    StringUtils.isEmpty(e.getMessage()) ? "操作异常，请联系管理员处理。" : e.getMessage());
        }

    }
}
