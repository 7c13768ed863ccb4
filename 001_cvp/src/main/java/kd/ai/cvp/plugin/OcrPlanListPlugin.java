/*
 * Reacts to list operations on OCR plans after they have run. For new, modify and copy it builds a
 * show parameter for the cvp_plan form that targets tabap and carries a close callback; that
 * callback refreshes the list. For delete it removes the business configs tied to the selected
 * plans, the DTS sync entries for entity numbers no other plan uses, and the plan configs. Any
 * exception is logged and shown as an error message rather than propagated.
 */
package kd.ai.cvp.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 列表操作
 */
public class OcrPlanListPlugin extends AbstractListPlugin {

    private static Log log = LogFactory.getLog(OcrPlanListPlugin.class);

    private static final String ALGO_KEY = "ai_cvp_algo";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            log.info("OcrPlanListPlugin operation start");
            String operateKey = args.getOperateKey();
            // Operate keys other than these four pass through with only the start and end log
            // lines.
            if ("new".equals(operateKey) || "modify".equals(operateKey) || "copy".equals(operateKey)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cvp_plan");
                showParameter.getOpenStyle().setTargetKey("tabap");
                if ("new".equals(operateKey)) {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                } else if ("modify".equals(operateKey)) {
                    // 修改需要带上单据主键
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("ismodify", Boolean.TRUE);
                    Object pkValue = getPkValue(args);
                    // With no focused row the method returns before the close callback is set and
                    // before the end log line.
                    if (pkValue == null) {
                        return;
                    }
                    showParameter.setCustomParam("billId", pkValue);
                } else {
                    // 复制
                    showParameter.setStatus(OperationStatus.VIEW);
                }
                // The callback name listoperation routes back to closedCallBack, which refreshes
                // this list.
                CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
                showParameter.setCloseCallBack(closeCallBack);
            } else if ("delete".equals(operateKey)) {
                // 前端先用getSelectedRows获取选中单据
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // Primary keys of all selected rows; they are matched against plannumber in the
                // lookup and in both deletes below.
                Object[] pks = selectedRows.getPrimaryKeyValues();
                log.info(String.format("关联方案删除 - 选中的数据：%s", Arrays.toString(pks)));

                // 查出方案关联的业务配置entitynumber集合
                QFilter planConfigfilter = new QFilter("plannumber", "in", pks);
                QFilter[] planConfigfilters = {planConfigfilter};
                DynamicObjectCollection businessConfigs = QueryServiceHelper.query("cvp_plan_syn_business",
                    "entitynumber", planConfigfilters);
                List<String> entityNumbers = new ArrayList<>(businessConfigs.size());
                // Duplicates are kept because the number of times each entity number appears for
                // the selected plans is compared with its total below.
                businessConfigs.stream().forEach(o -> entityNumbers.add(o.getString("entitynumber")));
                QFilter businessConfigfilter = new QFilter("entitynumber", "in", entityNumbers);
                // 查DTS同步表 看关联业务配置有几条
                DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "cvp_plan_syn_business", "entitynumber",
                    new QFilter[] {businessConfigfilter}, "entitynumber").groupBy(new String[] {"entitynumber"}).count()
                    .finish();

                List<String> delDtsEntityNumbers = new ArrayList<>(10);
                for (Row data : dataSet) {
                    int count = (Integer)data.get("count");

                    // 同步表记录数相同的 就要删除（表明这条业务配置只因为本次删除的方案关联）
                    if (count <= Collections.frequency(entityNumbers, data.getString("entitynumber"))) {
                        delDtsEntityNumbers.add(data.getString("entitynumber"));
                    }
                }
                dataSet.close();

                // This step and the counting must run before the business config rows are deleted,
                // since those rows are the only source of the counts.
                if (delDtsEntityNumbers.size() > 0) {
                    // 删除Dts同步数据区
                    log.info(String.format("关联方案删除 - 删除 DTS 同步数据：%s", Arrays.toString(delDtsEntityNumbers.toArray())));
                    // Only full-text sync entries with cvpsearch as both region and business type
                    // are deleted.
                    QFilter delFilter =
                        new QFilter("destinationtype", "=", "fulltext").and("region", "=", "cvpsearch").and("businesstype", "=", "cvpsearch")
                            .and("entitynumber", "in", delDtsEntityNumbers);
                    DeleteServiceHelper.delete("data_sync_config", new QFilter[] {delFilter});
                }
                //删除业务配置对应数据
                DeleteServiceHelper.delete("cvp_plan_syn_business", planConfigfilters);
                //删除方案配置对应数据
                DeleteServiceHelper.delete("cvp_plan_config", planConfigfilters);
            }
            log.info("OcrPlanListPlugin operation end");
        } catch (Exception e) {
            // The exception message goes to the user, while the full stack trace goes to the log.
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("单据列表操作异常", "OcrPlanListPlugin_16", "ai-cvp-plugin"));
            log.error("OcrPlanListPlugin operation Exception:" + e.getMessage(), e);
        }
    }

    /**
     * 取列表焦点行的主键，没有则返回 null
     */
    private Object getPkValue(AfterDoOperationEventArgs args) {
        // Only a FormOperate source carries a focused row; any other source, or no focused row,
        // gives null.
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = ((FormOperate)source);
            ListSelectedRow row = formOperate.getListFocusRow();
            if (row != null) {
                return row.getPrimaryKeyValue();
            }
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedcallbackevent) {
        ((IListView)this.getView()).refresh();
    }

}
