/*
 * List plugin for combined recognizer records. beforeDoOperation intercepts Donothing operations
 * on the focused row, loads that record, and blocks the test when it is disabled; for bar_test it
 * opens the cvp_classifier form modally and passes the record id and the operate_test key, which
 * ClassifierOperateBillPlugin reads. beforeItemClick handles the delete and complete toolbar
 * buttons over the selected rows: deleting is cancelled if any row is preset, and completing runs
 * ClsUtils.complete row by row until one fails. After a delete, afterDoOperation removes push
 * templates for each selected id that no longer exists.
 */
package kd.ai.cvp.plugin.classifier;

import kd.ai.cvp.utils.ClsUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 列表插件
 *
 */
public class ClassifierInfoListBillPlugin extends AbstractListPlugin implements ItemClickListener
{

    private static final String BILL_PLUGIN_NAME = "ai-cvp-plugin" ;

    private static final String BILL_LIST_DEL ="tbldel";

    private static final String BILL_LIST_COMPLETE ="tblcomplete";

    private static final String BILL_LIST_BILLLISTAP ="billlistap";

    // =======================================业务代码区============================================ //

    /**
     * 测试操作前校验识别器状态并打开测试面板
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // 分类识别器 动作插件控制
        Object source = args.getSource();
        IFormView view = getView();
        if (source instanceof Donothing) {

            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey(); // 动作标识
            ListSelectedRow listFocusRow = donothing.getListFocusRow(); // 列表当前行数据
            // The focused row's primary key must be a Long; it is unboxed to a long for loading
            // and for the custom parameter.
            long primaryKeyValue = (Long) listFocusRow.getPrimaryKeyValue();
            DynamicObject d = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cvp_cls_info");
            String status = d.getString("status");
            // Status "D" marks a disabled recognizer; the operation is cancelled and no form is
            // opened.
            if ("D".equals(status)) {
                view.showTipNotification("组合识别器已禁用,不能进行测试。");
                args.setCancel(true);
                return;
            }

            // Built for every Donothing operation, but only the bar_test branch below fills in the
            // form id and parameters.
            FormShowParameter showParameter = new FormShowParameter();
            StyleCss styleCss = new StyleCss();
            // The test panel opens as a 1380 by 780 modal window.
            styleCss.setWidth("1380");
            styleCss.setHeight("780");

            if ("bar_test".equals(operateKey)) {
                showParameter.setFormId("cvp_classifier");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                // ClassifierOperateBillPlugin casts bill_classifier_id to Long and, for
                // operate_test, sets its file limit to 5.
                showParameter.setCustomParam("bill_classifier_id", primaryKeyValue);
                showParameter.setCustomParam("operate_key", "operate_test");
            }
            view.showForm(showParameter);
        }

    }

    /**
     * 点击预判
     * @param evt
     */

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemOp = evt.getItemKey();
        if (StringUtils.equalsAny(itemOp, BILL_LIST_DEL, BILL_LIST_COMPLETE)) {
            BillList list = this.getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // The selection is read before the operation runs, and all selected records are loaded
            // in one call with the entity type's metadata.
            Object[] pks = selectedRows.getPrimaryKeyValues();
            final MainEntityType clsType = MetadataServiceHelper.getDataEntityType("cvp_cls_info");

            // 判断下选中行是否为预制识别器 预判断一下 如果其中一个识别器是预置的 那么就禁止删除操作
            DynamicObject[] clsList = BusinessDataServiceHelper.load(pks, clsType);
            String message ;
            if (BILL_LIST_DEL.equals(itemOp)) {
                for (DynamicObject cls : clsList) {
                    String isPerset = cls.getString("billisperset");

                    // 如果当前标志预制状态为 预置的 那么返回
                    if ("A".equals(isPerset)) {
                        message = ResManager.loadKDString("组合识别器-预置识别器不可删除，请重新选择", "ClassifierInfoBillPlugin_0", ClassifierInfoListBillPlugin.BILL_PLUGIN_NAME);
                        this.getView().showTipNotification(message);
                        evt.setCancel(true);
                        return;
                    }
                }
            } else if (BILL_LIST_COMPLETE.equals(itemOp)) {
                for (DynamicObject cls : clsList) {
                    // Rows are passed to complete in selection order; when one fails, the click is
                    // cancelled, but rows before it have already been passed to complete.
                    if (!ClsUtils.complete(cls)) {
                        getView().showTipNotification("分类识别器发布异常，请重新发布。");
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }

    }

    /**
     * 同步删除推送相应的推送报文模板
     * @param eventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {

        // Reads the list's selection again after deleting, and checks each id for existence, so
        // templates are removed only for records whose delete went through.
        if ("delete".equals(eventArgs.getOperateKey())) {
            BillList list = this.getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();

            for (Object pk : pks) {
                boolean exists = QueryServiceHelper.exists("cvp_cls_info", pk);

                // 如果识别器已被删除
                if (!exists) {
                    // Every push template whose classifyid equals the deleted record's id is
                    // removed.
                    DeleteServiceHelper.delete("cvp_cls_push_template",
                            new QFilter[]{new QFilter("classifyid", "=", pk)});
                }
            }

        }
    }

}
