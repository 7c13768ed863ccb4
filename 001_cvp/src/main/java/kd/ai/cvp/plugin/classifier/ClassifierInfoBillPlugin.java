/*
 * Form plugin for editing a combined recognizer record. Field changes are passed to ClsUtils:
 * included_template changes go to includedOp, and keyoword changes to checkKeywords, whose failure
 * sets a flag that cancels later save and complete toolbar clicks before they run. A click that is
 * allowed first goes through ClsUtils.beforSaveOp. itemClick then either saves the data entity and
 * shows the complete button, or publishes through ClsUtils.complete and reports a failure.
 */
package kd.ai.cvp.plugin.classifier;

import java.util.EventObject;

import kd.ai.cvp.utils.ClsUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组合识别器
 *
 */
public class ClassifierInfoBillPlugin extends AbstractFormPlugin implements ItemClickListener{

    private final static String toolbar = "tbmain";
    private final static String bar_save = "bar_save";
    private final static String bar_complete = "bar_complete";

    /**
     * True while the most recent keyword check failed; only a later keyoword change that passes
     * clears it, so a bad keyword blocks saving until it is edited.
     */
    private volatile boolean save_no_op = false;


    @Override
    public void registerListener(EventObject e) {

        Toolbar tbmain = this.getView().getControl(toolbar);
        tbmain.addItemClickListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        ClsUtils.initDescData(getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        IFormView view = this.getView();
        for (ChangeData change : changeDatas) {
            // For keyoword, each change entry overwrites the flag, so with several entries the
            // last one decides.
            switch (key) {
                // included refer
                case "included_template" :
                    ClsUtils.includedOp(change,view);
                    break;
                case "keyoword" :
                    save_no_op = !ClsUtils.checkKeywords(change,view);
                    break;
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        switch (evt.getItemKey()) {
            case bar_save :
            case bar_complete :
                // Both save and complete are cancelled outright while the keyword check is
                // failing; otherwise beforSaveOp receives the event and may still cancel it.
                if (save_no_op) {
                    evt.setCancel(true);
                } else {
                    ClsUtils.beforSaveOp(getView(), evt);
                }
                break;
            default:
                break;

        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {

        DynamicObject entity  = this.getView().getModel().getDataEntity(true);
        switch (evt.getItemKey()) {
            case ClassifierInfoBillPlugin.bar_save :
                SaveServiceHelper.save(new DynamicObject[]{entity});
                getView().showSuccessNotification("保存成功。");
                // The complete button is shown only after a successful save click in this view.
                this.getView().setVisible(Boolean.TRUE, "bar_complete");
                break;
            case ClassifierInfoBillPlugin.bar_complete :
                if (!ClsUtils.complete(entity)) {
                    getView().showTipNotification("分类识别器发布异常，请重新发布。");
                    // A failed publish returns before the cache update and view refresh below.
                    return;
                }
                break;
            default:
                break;
        }
        // Runs after save, after a successful complete and after any other toolbar item.
        getModel().updateCache();
        getView().updateView();
    }
}
