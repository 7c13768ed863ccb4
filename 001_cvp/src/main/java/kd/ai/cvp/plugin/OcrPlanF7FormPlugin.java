/*
 * Drives a picker-style list that switches between preset and custom templates through a two-item
 * listbox. After new data is created, the listbox gets its two entries and the mode key
 * ocrOperatef7 starts as preset. Each click rewrites that key in both the show parameter and the
 * page cache, adjusts the left tree split and rebinds the bill list. OcrTemplateBaseList.setFilter
 * reads this same key to narrow the rows, so the key has to be written before bindData is called.
 */
package kd.ai.cvp.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

/**
 * 视觉识别 - 方案引用
 */
public class OcrPlanF7FormPlugin extends AbstractFormPlugin implements ListboxClickListener {

    private static final String PERSET_BTN = "preset_btn";
    private static final String CUSTOM_BTN = "custom_btn";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for listbox clicks; without it listboxClick never fires.
        final Listbox listbox = this.getControl("listboxap");
        listbox.addListboxClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();

        Listbox listbox = this.getControl("listboxap");
        // Marks the preset entry active, matching the preset mode set at the end of this method.
        listbox.activeItem(PERSET_BTN);
        List<ListboxItem> listboxItems = new ArrayList<>();

        ListboxItem node = new ListboxItem();
        node.setId(PERSET_BTN);
        node.setContent(ResManager.loadKDString("预置模板", "OcrPlanF7FormPlugin_0", "ai-cvp-plugin"));
        listboxItems.add(node);
        node = new ListboxItem();
        node.setId(CUSTOM_BTN);
        node.setContent(ResManager.loadKDString("自定义模板", "OcrPlanF7FormPlugin_1", "ai-cvp-plugin"));
        listboxItems.add(node);
        listbox.addItems(listboxItems);

        // 用参数来标记 查预置还是自定义
        FormShowParameter showParameter = view.getFormShowParameter();
        // Only the show parameter is set here, not the page cache, so the first filter pass sees
        // preset from the show parameter.
        showParameter.setCustomParam("ocrOperatef7", "preset");
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        // Item ids other than the two entries fall through and change nothing.
        switch (event.getItemId()) {
            case PERSET_BTN:
                // 预置
                showParameter.setCustomParam("ocrOperatef7", "preset");
                // The page cache copy is the fallback the filter reads when the show parameter
                // value is empty.
                view.getPageCache().put("ocrOperatef7", "preset");
                loadAllDatas();
                break;
            case CUSTOM_BTN:
                // 自定义
                showParameter.setCustomParam("ocrOperatef7", "custom");
                view.getPageCache().put("ocrOperatef7", "custom");
                loadUserFavoriteDatas();
                break;
        }
    }

    /**
     * 加载全部数据
     */
    private void loadAllDatas() {
        hideOrShow(1);
        BillList billList = this.getControl(BILLLISTAP);
        // Rebinding the list reloads it under the mode just stored.
        billList.bindData(null);
    }

    /**
     * 加载用户收藏数据
     */
    private void loadUserFavoriteDatas() {
        hideOrShow(2);
        BillList billList = this.getControl(BILLLISTAP);
        billList.bindData(null);
    }

    /**
     * 按标记调整左树分栏位置：1 显示左树，2 收起左树
     */
    private void hideOrShow(int flag) {
        // Acts only when the view has a tree list: flag 1 sets the split to 200, flag 2 sets it to
        // 0%, which collapses the tree, and any other flag does nothing.
        if (flag == 1) {
            ListView listView = (ListView) this.getView();
            if (listView.getTreeListView() != null) {
                Map<String, Object> splitProps = new HashMap<>(1);
                splitProps.put("splitPosition", "200");
                this.getView().updateControlMetadata("splitcontainerap", splitProps);
            }
        } else if (flag == 2) {
            ListView listView = (ListView) this.getView();
            if (listView.getTreeListView() != null) {
                Map<String, Object> splitProps = new HashMap<>(1);
                splitProps.put("splitPosition", "0%");
                this.getView().updateControlMetadata("splitcontainerap", splitProps);
            }
        }
    }

}
