/*
 * Handles toolbar clicks and operations on the OCR template list: delete, disable, enable, export
 * and import, plus opening the template form for new, modify and copy. For the delete, disable,
 * enable and export buttons, itemClick first queries the selected template rows and collects each
 * row's bindingid, so status changes and deletes act on the selected templates and their bound
 * records together. Export first checks the total size of the referenced images and shows warnings
 * about some rows before invoking the "exportlist" operation. The import form and the template
 * form are both opened with the "listoperation" close callback, so closing either one refreshes
 * the list.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Implements both listener interfaces so the same instance receives toolbar clicks and the close
 * callbacks of the forms it opens.
 */
public class OcrTemplateListPlugin extends AbstractListPlugin implements ItemClickListener, ICloseCallBack {
    private static Log log = LogFactory.getLog(OcrTemplateListPlugin.class);
    private static final String APPID = "ai-cvp-plugin";
    private static final String OCR_IMPORT_PLUGIN = "kd.ai.cvp.plugin.OcrTemplateImportHandlerPlugin";

    /**
     * Gathers the selection only for the four keys in itemKeys; for "importdata" or any other key,
     * allPks stays empty and currenObjs, currenPks and bindingPks stay null. After the chosen
     * action the list is refreshed and redrawn, and the selection is cleared unless doExport
     * reported that the export was started.
     */
    public void itemClick(ItemClickEvent evt) {
        ListView view = (ListView)this.getView();
        IDataModel model = this.getModel();
        boolean clearSelection = true;
        String itemKey = evt.getItemKey();
        Object[] allPks = new Object[0];
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
        DynamicObjectCollection currenObjs = null;
        Object[] currenPks = null;
        Object[] bindingPks = null;
        List<String> itemKeys = new ArrayList();
        itemKeys.add("tbldel");
        itemKeys.add("tbldisable");
        itemKeys.add("btnenable");
        itemKeys.add("exportdata");
        // Example: selecting templates t1 and t2 whose bindingid values are b1 and b2 gives
        // bindingPks [b1, b2] and allPks [t1, t2, b1, b2].
        if (!StringUtils.isEmpty(itemKey) && itemKeys.contains(itemKey)) {
            currenPks = view.getSelectedRows().getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", currenPks);
            QFilter[] filters = new QFilter[]{filter};
            // Status and both image paths are read here, so delete and export need no second
            // query.
            String selectFields = "id,bindingid,status,templateimg,referenceimg";
            currenObjs = QueryServiceHelper.query("cvp_template", selectFields, filters);
            bindingPks = new Object[currenObjs.size()];

            for(int i = 0; i < currenObjs.size(); ++i) {
                Object binding = currenObjs.get(i).get("bindingid");
                bindingPks[i] = binding;
            }

            allPks = ArrayUtils.addAll(currenPks, bindingPks);
        }

        log.info(String.format("%s - 列表操作数据ID: %s", itemKey, Arrays.toString(allPks)));

        try {
            switch (itemKey) {
                case "tbldel":
                    this.doDelete(view, dataEntityType, allPks, bindingPks, currenObjs);
                    break;
                case "tbldisable":
                    this.disableOrEnable(allPks, view, dataEntityType, "C");
                    break;
                case "btnenable":
                    this.disableOrEnable(allPks, view, dataEntityType, "A");
                    break;
                case "exportdata":
                    // Export needs at least one selected row; returning here also skips the
                    // refresh steps below.
                    if (this.isNotSelectRow(view, currenPks)) {
                        return;
                    }

                    clearSelection = this.doExport(currenObjs);
                    break;
                case "importdata":
                    this.openOcrImportStart(view);
            }

            view.refresh();
            if (clearSelection) {
                view.clearSelection();
            }

            view.updateView();
            model.updateCache();
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString(itemKey + " - 模板列表操作按钮区异常 ", "OcrTempPlugin_2", "ai-cvp-plugin", new Object[0]));
            log.error("模板列表 操作:" + itemKey + " - 数据ID: " + Arrays.toString(allPks) + ",操作异常:" + e.getMessage(), e);
        }

    }

    /**
     * Treats both a null and an empty key array as no selection, and shows a tip in that case.
     */
    private boolean isNotSelectRow(ListView view, Object[] currenPks) {
        if (currenPks != null && currenPks.length >= 1) {
            return false;
        } else {
            view.showTipNotification("请选择要执行的数据。");
            return true;
        }
    }

    /**
     * Inverts the export result: true from validDataAndCallExport means the export operation was
     * invoked, which makes itemClick keep the current selection, while a refused export clears it.
     */
    private boolean doExport(DynamicObjectCollection currenObjs) throws IOException {
        return !this.validDataAndCallExport(currenObjs);
    }

    private void doDelete(IListView view, MainEntityType dataEntityType, Object[] allPks, Object[] bindingPks, DynamicObjectCollection currenObjs) {
        // Does nothing when the selection is empty or the query found no rows.
        if (allPks.length >= 1 && !currenObjs.isEmpty()) {
            // Looks up records whose templatenumber is among the selected rows' binding ids; any
            // match blocks the whole delete.
            List<DynamicObject> deleteObjs = OcrControlUtils.getPlanConfigObjByTemplateKey("in", "templatenumber", bindingPks);
            if (!deleteObjs.isEmpty()) {
                StringBuilder tempalteName = new StringBuilder();
                tempalteName.append('【');
                // Names are joined as 【n1;n2;n3】: with three matches maxIndex is 2, the loop
                // appends the first two names each followed by ';', and the last name closes the
                // bracket; with one match the loop is skipped and the result is 【n1】.
                int maxIndex = deleteObjs.size() - 1;
                if (maxIndex > 0) {
                    for (int i = 0; i < maxIndex; ++i) {
                        OcrPlanTemplateField field = JSON.parseObject(deleteObjs.get(i).get("templateconfig").toString(), OcrPlanTemplateField.class);
                        tempalteName.append(field.getName()).append(';');
                    }
                }

                String config = deleteObjs.get(maxIndex).get("templateconfig").toString();
                String name = JSON.parseObject(config, OcrPlanTemplateField.class).getName();
                tempalteName.append(name).append('】');
                this.getView().showTipNotification(tempalteName + ResManager.loadKDString("模板已被方案关联使用不可以被删除,请重新选择", "OcrTemplateListPlugin_0", "ai-cvp-plugin", new Object[0]));
            } else {
                // Deletes the selected templates and their bound records in one call, before any
                // image files are removed.
                DeleteServiceHelper.delete(dataEntityType, allPks);
                FileService imageFileService = FileServiceFactory.getImageFileService();
                Iterator objIterator = currenObjs.iterator();

                while(objIterator.hasNext()) {
                    DynamicObject obj = (DynamicObject)objIterator.next();
                    String imagePath = obj.getString("templateimg");
                    String refencePath = obj.getString("referenceimg");
                    imageFileService.delete(imagePath);
                    // Template and reference image may share one path; the second delete runs only
                    // when they differ, so the same file is not deleted twice.
                    if (!imagePath.equals(refencePath)) {
                        imageFileService.delete(refencePath);
                    }
                }

                view.showSuccessNotification(ResManager.loadKDString("操作成功", "OcrTemplateListPlugin_17", "ai-cvp-plugin", new Object[0]));
            }

        }
    }

    /**
     * Opens the batch import start form modally, passing the list's entity id, caption and bill
     * type, and a "plugins" custom parameter holding one enabled, non-inherited plugin descriptor
     * for the import handler class.
     */
    private void openOcrImportStart(IListView view) {
        FormConfig config = FormMetadataCache.getFormConfig(view.getBillFormId());
        String billFormId = config.getEntityTypeId();
        String listName = config.getCaption().toString();
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> pluginsMap = new HashMap();
        HashMap pluginDetails = new HashMap();
        List<Map<String, Object>> plugins = new ArrayList();
        pluginDetails.put("ClassName", "kd.ai.cvp.plugin.OcrTemplateImportHandlerPlugin");
        pluginDetails.put("Enabled", Boolean.TRUE);
        pluginDetails.put("Inherit", Boolean.FALSE);
        plugins.add(pluginDetails);
        pluginsMap.put("plugins", plugins);
        formShowParameter.setCustomParams(pluginsMap);
        formShowParameter.setFormId("cvp_batch_bos_importstart");
        formShowParameter.setCustomParam("BillTypeId", ((ListShowParameter)view.getFormShowParameter()).getBillTypeId());
        formShowParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
        formShowParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
        formShowParameter.setCustomParam("BillFormId", billFormId);
        formShowParameter.setCustomParam("ListName", listName);
        formShowParameter.setCustomParam("RealPermissionEntityId", "cvp_template");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the import form triggers closedCallBack with "listoperation", which refreshes
        // the list.
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns false with a tip when there is nothing to export or the images are too large;
     * otherwise any warnings are shown and the export operation is invoked regardless, returning
     * true.
     */
    private boolean validDataAndCallExport(DynamicObjectCollection selectedDObj) throws IOException {
        IFormView view = this.getView();
        if (selectedDObj != null) {
            boolean bigFlag = this.isBigThanExpectSize(selectedDObj);
            if (bigFlag) {
                view.showTipNotification(String.format("引出的数据大小不能超过%dM，请重新选择需要引出的数据。", 30L));
                return false;
            } else {
                // Counts rows whose status is not "B"; they are only reported here, and the size
                // check also leaves them out.
                long notBStatus = selectedDObj.stream().filter((obj) -> {
                    return !"B".equals(obj.getString("status"));
                }).count();
                FileService imageFileService = FileServiceFactory.getImageFileService();
                // A row counts as missing pictures only when neither its reference image nor its
                // template image exists.
                long noPicCount = selectedDObj.stream().filter((obj) -> {
                    return !imageFileService.exists(obj.getString("referenceimg")) && !imageFileService.exists(obj.getString("templateimg"));
                }).count();
                StringBuilder sb = new StringBuilder();
                if (notBStatus > 0L) {
                    sb.append("需要引出的数据中包含非可用状态的模板，将不会在引出的excel中出现。");
                }

                if (noPicCount > 0L) {
                    sb.append("需要引出的数据中包含图片丢失的模板，将不会在引出的excel中出现。");
                }

                // Both warnings may be joined into one tip.
                if (!StringUtils.isEmpty(sb.toString())) {
                    view.showTipNotification(sb.toString());
                }

                view.invokeOperation("exportlist", OperateOption.create());
                return true;
            }
        } else {
            view.showTipNotification("未选中需要引出的数据，请选择后再试。");
            return false;
        }
    }

    /**
     * Sums the sizes of the distinct image files of rows with status "B", stopping as soon as the
     * total passes OcrConstant.UPLOAD_PIC_MAX_SIZE.
     */
    private boolean isBigThanExpectSize(DynamicObjectCollection selectedDObj) throws IOException {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        HashSet<String> imgSet = new HashSet();
        Set<String> templateimgSet = (Set)selectedDObj.stream().filter((obj) -> {
            return "B".equals(obj.getString("status")) && !StringUtils.isEmpty(obj.getString("templateimg"));
        }).map((obj) -> {
            return obj.getString("templateimg");
        }).collect(Collectors.toSet());
        Set<String> referenceimgSet = (Set)selectedDObj.stream().filter((obj) -> {
            return "B".equals(obj.getString("status")) && !StringUtils.isEmpty(obj.getString("referenceimg"));
        }).map((obj) -> {
            return obj.getString("referenceimg");
        }).collect(Collectors.toSet());
        // Merging into one set means a path used as both template and reference image, or shared
        // by several rows, is counted once.
        imgSet.addAll(templateimgSet);
        imgSet.addAll(referenceimgSet);
        long totalSize = 0L;
        Iterator imgIterator = imgSet.iterator();

        while(imgIterator.hasNext()) {
            String imgUrl = (String)imgIterator.next();
            // Files that do not exist are skipped and add nothing to the total.
            if (imageFileService.exists(imgUrl)) {
                InputStream inputStream = imageFileService.getInputStream(imgUrl);
                long size = StreamHandleUtils.getStreamSize(inputStream);
                // A negative size from StreamHandleUtils is treated as a read failure and aborts
                // the export with a business exception, which itemClick catches.
                if (size < 0L) {
                    throw new KDBizException("获取图片信息异常，请联系管理员处理。");
                }

                // Example: with the 30 MB limit, three 12 MB images give totals of 12 and 24, then
                // 36 passes the limit on the third file and true is returned without reading any
                // further files.
                totalSize += size;
                // 30 MB limit
                if (totalSize > OcrConstant.UPLOAD_PIC_MAX_SIZE) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Loads the full records for allPks, so bound records change status together with the selected
     * templates, and saves them in one update; tbldisable passes "C" and btnenable passes "A". The
     * success tip appears only when records were loaded.
     */
    private void disableOrEnable(Object[] allPks, IListView view, MainEntityType dataEntityType, String status) {
        DynamicObject[] templates = BusinessDataServiceHelper.load(allPks, dataEntityType);
        if (templates != null && templates.length > 0) {
            for(int index = 0; index < templates.length; ++index) {
                DynamicObject obj = templates[index];
                obj.set("status", status);
            }

            SaveServiceHelper.update(templates);
            view.showSuccessNotification(ResManager.loadKDString("操作成功", "OcrTemplateListPlugin_17", "ai-cvp-plugin", new Object[0]));
        }

    }

    /**
     * Opens the template form in the "tabap" target for the new, modify and copy operations; other
     * operations only log.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            String operateKey = args.getOperateKey();
            if ("new".equals(operateKey) || "modify".equals(operateKey) || "copy".equals(operateKey)) {
                FormShowParameter showParameter = new FormShowParameter();
                // Only copy reads the list selection here; modify takes the focused row later
                // through getPkValue.
                Object pkValue = "copy".equals(operateKey) ? this.getSelectedPkValue() : null;
                log.info("OcrListPlugin operation: " + operateKey + " - start pkId: " + pkValue);
                showParameter.setFormId("cvp_template");
                showParameter.getOpenStyle().setTargetKey("tabap");
                if ("new".equals(operateKey)) {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                } else if ("copy".equals(operateKey)) {
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("iscopy", Boolean.TRUE);
                    // getSelectedPkValue has already shown the reason in a tip, so the form is not
                    // opened; this return also skips the end log.
                    if (pkValue == null) {
                        return;
                    }

                    showParameter.setCustomParam("billId", pkValue);
                } else if ("modify".equals(operateKey)) {
                    // Modify also opens in ADDNEW status, passing ismodify and the focused row's
                    // key as billId in the custom params.
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.setCustomParam("ismodify", Boolean.TRUE);
                    pkValue = this.getPkValue(args);
                    if (pkValue == null) {
                        return;
                    }

                    showParameter.setCustomParam("billId", pkValue);
                } else {
                    showParameter.setStatus(OperationStatus.VIEW);
                }

                // Uses the same "listoperation" action id as the import form, so closing the
                // template form also refreshes the list.
                CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }

            log.info("OcrTemplateListPlugin operation end");
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("单据列表操作异常", "OcrTemplateListPlugin_16", "ai-cvp-plugin", new Object[0]));
            log.error("OcrTemplateListPlugin operation Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Returns the primary key of the list's focused row when the operation came from a
     * FormOperate, otherwise null.
     */
    private Object getPkValue(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate)source;
            ListSelectedRow row = formOperate.getListFocusRow();
            if (row != null) {
                return row.getPrimaryKeyValue();
            }
        }

        return null;
    }

    /**
     * Refreshes only for the "listoperation" action id; other callbacks are ignored.
     */
    public void closedCallBack(ClosedCallBackEvent closedcallbackevent) {
        if (closedcallbackevent.getActionId().equals("listoperation")) {
            ((IListView)this.getView()).refresh();
        }

    }

    /**
     * Returns a key only when exactly one row is selected in the billlistap list and that row
     * still exists in cvp_template; each failing case shows its own tip and returns null.
     */
    private Object getSelectedPkValue() {
        BillList list = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！", "OcrTemplateListPlugin_8", "ai-cvp-plugin", new Object[0]));
            return null;
        } else {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (pks.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据！", "OcrTemplateListPlugin_8", "ai-cvp-plugin", new Object[0]));
                return null;
            } else if (pks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "OcrTemplateListPlugin_9", "ai-cvp-plugin", new Object[0]));
                return null;
            } else if (!QueryServiceHelper.exists("cvp_template", pks[0])) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已经不存在，可能被其他人删除了", "OcrTemplateListPlugin_10", "ai-cvp-plugin", new Object[0]));
                return null;
            } else {
                return pks[0];
            }
        }
    }
}
