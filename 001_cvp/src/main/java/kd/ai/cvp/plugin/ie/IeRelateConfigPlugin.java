/*
 * Drives a form that links the extraction fields of one or more selected information-extraction
 * plans to fields of a chosen business object, with one plan shown at a time in the entry grid.
 * Every selected plan's mapping lives in the JSON text field relateconfig, keyed by plan id, each
 * value being a serialized TieRelateConfigField with the plan name, a list of single-entry maps
 * from extraction number to business field, and the plan's extraction fields. Binding, and every
 * change of the plans, the business object or the current plan, goes through updatePlanConfig,
 * which rebuilds the current-plan combo, the grid's two combos, the grid rows and the JSON from a
 * templates map queried afresh. The grid is written back into the JSON under the outgoing plan id
 * before the current plan switches and before saving, so edits reach other plans only through that
 * JSON. Saving first validates the grid and the uniqueness of the business object, then stamps the
 * plan count, modifier and modify time.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.ie.TieRelateConfigField;
import kd.ai.cvp.utils.IeUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 信息提取的动态表单插件
 */
public class IeRelateConfigPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(IeRelateConfigPlugin.class);
    /**
     * Keys of the intermediate map returned by getEntryComboBoxFields: the business field list and
     * the current plan's extraction fields.
     */
    private static String markBusinessList = "businessList";
    private static String markDistinguishFields = "distinguishFields";
    /**
     * Grid column keys. recfield holds an extraction number and businessfield a business field
     * key, and the same keys name the combo controls filled in setEntryComboBox.
     */
    private static String recfield = "recfield";
    private static String businessfield = "businessfield";
    private static String keyEntryEntity = "entryentity";

    private final static String keyTbmain = "tbmain";
    /**
     * Text field holding a JSON object whose keys are plan ids and whose values are serialized
     * TieRelateConfigField objects; createComboItems reads their name property.
     */
    private final static String keyRelateConfig = "relateconfig";
    private final static String fieldNumber = "billno";
    /**
     * Combo of the selected plans. Its value is a plan id string and decides which plan's mapping
     * the grid shows.
     */
    private final static String fieldCurrentMould = "currentmould";
    /**
     * Number of the plan preselected in afterBindData when no plan is chosen.
     */
    private final static String fnumber_ie_plan = "ie_mp_A39B74A5";
    /**
     * Compared ignoring case with the operation key in afterDoOperation.
     */
    private final static String op_save = "save";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Toolbar toolbarap = getView().getControl(keyTbmain);
        toolbarap.addItemClickListener(this);
    }


    /**
     * Reacts to three fields and repeats the action once for each entry in the change set. A new
     * plan selection rebuilds everything, including the current-plan combo, which resets the
     * current plan to its first item. A new business object wipes relateconfig first, because the
     * stored business field keys belong to the old object, so the grid falls back to the plan
     * defaults. A switch of the current plan stores the grid under the old plan id before loading
     * the new one. A KDBizException is shown as a tip, with a fallback text when its message is
     * empty.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IFormView view = this.getView();
        ChangeData[] changeSet = e.getChangeSet();
        try {
            for (ChangeData changeData : changeSet) {
                Object oldValue = changeData.getOldValue();
                switch (key) {
                    case "mulieplan":
                        this.updatePlanConfig(view, true);
                        break;
                    case "businessobj":
                        this.getModel().setValue(keyRelateConfig, "");
                        this.updatePlanConfig(view, false);
                        break;
                    case "currentmould":
                        // Without an old value there is no plan whose grid must be kept, so
                        // nothing is stored or reloaded; the equality check skips a value that did
                        // not really change.
                        if (oldValue != null && !changeData.getNewValue().equals(oldValue)) {
                            // 保存切换前的配置到模型
                            boolean saveSuc = this.saveEntryByField(oldValue);
                            if (saveSuc) {
                                // saveEntryByField reports success in every case, so the grid is
                                // always reloaded for the new plan. Passing false leaves the
                                // current-plan combo and its selection alone.
                                this.updatePlanConfig(view, false);
                            }
                        }
                        break;
                    default:
                        // 其余忽略
                }
            }
        } catch (KDBizException kde) {
            logger.error("业务异常，提取关联设置异常。", kde);
            this.getView().showTipNotification(
                    !StringUtils.isEmpty(kde.getMessage()) ? kde.getMessage() : "提取关联设置异常，请联系管理员处理。");
        }
    }


    /**
     * 保存提取关联设置到模型字段
     *
     * @param oldValue
     * @return
     */
    private boolean saveEntryByField(Object oldValue) {
        // Always returns true; a failure can surface only as a KDBizException from
        // updateModelConfigStr, which both propertyChanged and beforeDoOperation catch.
        updateModelConfigStr(oldValue);
        return true;
    }


    /**
     * 提取关联设置移到 「关联配置」字段
     *
     * @param templateId
     */
    private void updateModelConfigStr(Object templateId) {
        // A null plan id leaves no key to store the grid under, so the method aborts with a
        // business exception.
        if (templateId == null) {
            throw new KDBizException("系统异常，请联系管理员");
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // An empty grid leaves relateconfig untouched, so the plan keeps whatever mapping it
        // already had.
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // 识别字段，业务对象字段
            Map<Object, Object> relateConfigMap = buildRelateConfigMap(templateId, entryEntity);
            // 原值
            String relateConfigStr = String.valueOf(this.getModel().getValue(keyRelateConfig));
            String templateIdStr = String.valueOf(templateId);
            // With existing JSON only this plan's key is replaced and the other plans' mappings
            // stay; for example, {"A":..,"B":..} saved for A keeps B and takes the new A. Without
            // existing JSON, the one-entry map becomes the whole JSON.
            if (!StringUtils.isEmpty(relateConfigStr)) {
                JSONObject relateConfigObj = JSON.parseObject(relateConfigStr);
                if (relateConfigObj.get(templateIdStr) != null) {
                    relateConfigObj.remove(templateIdStr);
                }
                relateConfigObj.put(templateIdStr, relateConfigMap.get(templateId));
                relateConfigStr = relateConfigObj.toJSONString();
            } else {
                relateConfigStr = JSON.toJSONString(relateConfigMap);
            }
            this.getModel().setValue(keyRelateConfig, relateConfigStr);
            IeUtils.setDataChangeFalse(this.getView(), keyRelateConfig);
        }
    }

    /**
     * Turns the grid into a one-entry map from templateId to a TieRelateConfigField named after
     * the plan. templateId must be a numeric string, since it is parsed with Long.parseLong to
     * load the plan. Each row adds an extraction entry with its recfield as extractNumber and an
     * empty extractName, plus a value map holding only recfield to businessfield, with nulls
     * turned into empty strings; a row with extraction number X and no business field gives
     * {"X":""}.
     */
    private Map<Object, Object> buildRelateConfigMap(Object templateId, DynamicObjectCollection entryEntity) {

        Map<Object, Object> planConfigMap = new HashMap<>();
        TieRelateConfigField relateConfigField = new TieRelateConfigField();
        DynamicObject templateObj =
                BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(templateId)), "cvp_ie_mouldplan");
        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        relateConfigField.setName(templateName);

        List<Map<String, String>> list = new ArrayList<>(entryEntity.size());

        List<Map<String, String>> recList = new ArrayList<>();
        entryEntity.forEach(entry -> {
            Map<String, String> valueMap = new HashMap<>();
            Map<String, String> extractMap = new HashMap<>();
            Object recfiled = entry.get(recfield);
            Object businessfiled = entry.get(businessfield);
            String recfiledStr = recfiled != null ? recfiled.toString() : "";
            extractMap.put("extractName", "");
            extractMap.put("extractNumber", recfiledStr);
            recList.add(extractMap);
            valueMap.put(recfiledStr, businessfiled != null ? String.valueOf(businessfiled) : "");
            list.add(valueMap);
        });
        relateConfigField.setValue(list);
        relateConfigField.setExtractFields(recList);
        planConfigMap.put(templateId, relateConfigField);
        return planConfigMap;
    }


    /**
     * Acts only on Save. A false result from doSave cancels the save after validRelateInfo has
     * shown its tip. Any exception, including a KDBizException from updateModelConfigStr, also
     * cancels, is shown in an error dialog and is logged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        try {
            if (source instanceof Save) {
                boolean saveResult = this.doSave();
                if (!saveResult) {
                    args.setCancel(true);
                }
            }
        } catch (Exception e) {
            args.setCancel(true);
            this.getView().showErrMessage(e.getMessage(),
                    ResManager.loadKDString("提取关联设置异常", "IeRelateConfigPlugin_4", "ai-cvp-plugin"));
            logger.error("提取关联操作异常 " + e.getMessage(), e);
        }
    }


    /**
     * After a successful save the view is refreshed so the form shows the saved values.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (op_save.equalsIgnoreCase(formOperate.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            this.getView().updateView();
        }
    }


    /**
     * 保存逻辑
     *
     * @return
     */
    private boolean doSave() {
        // 业务验证
        // 验证当前页面信息是否合格
        boolean validFlag = this.validRelateInfo(getView(), getModel());
        if (!validFlag) {
            return false;
        }
        // 验证合格，保存信息移到模型字段
        Object value = this.getModel().getValue(fieldCurrentMould);
        // The grid is folded into relateconfig under the current plan before prepareToSave counts
        // the plan keys, so both the count and the saved JSON include edits made since the last
        // plan switch.
        this.saveEntryByField(value);
        // 保存追踪信息，修改人，修改时间，关联配置条数
        this.prepareToSave();
        return true;
    }


    /**
     * 保存前的准备，信息更新
     */
    private void prepareToSave() {
        // 更新配置条数
        IDataModel model = this.getModel();
        // validRelateInfo has already rejected an empty grid, so saveEntryByField has written JSON
        // into this field by now.
        String relateConfigStr = model.getValue(keyRelateConfig).toString();
        RequestContext rc = RequestContext.get();
        JSONObject configMap = JSON.parseObject(relateConfigStr);
        // relateplannum is the number of plan ids in the JSON; for example, a JSON holding two
        // plans gives 2.
        int size = configMap.size();
        // 只保存JSON配置实体条数即可
        model.setValue(keyRelateConfig, relateConfigStr);
        model.setValue("relateplannum", size);
        model.setValue("modifier", String.valueOf(rc.getCurrUserId()));
        model.setValue("modifytime", new Date());
    }


    /**
     * 校验关联设置信息
     *
     * @param view
     * @return
     */
    public boolean validRelateInfo(IFormView view, IDataModel model) {
        // Runs its checks in order and stops at the first failure with a tip and false: a current
        // plan must be chosen, the business object must not belong to another relate config
        // record, the grid must have rows, every row needs an extraction field, at least one row
        // needs a business field, and no business field may appear twice. Only the current plan's
        // grid is checked, not the other mappings in relateconfig.
        DynamicObject relateConfigObj = model.getDataEntity();
        String billno = (String) relateConfigObj.get("billno");
        Object pkValue = relateConfigObj.getPkValue();
        // 1,判断模板是否选择
        Object value = model.getValue(fieldCurrentMould);
        if (value == null) {
            view.showTipNotification(billno + ResManager.loadKDString("请先选择“当前信息提取方案名称”并添加关联配置后再保存。",
                    "IeRelateConfigPlugin_8", "ai-cvp-plugin"));
            return false;
        }
        DynamicObject busObj = (DynamicObject) model.getValue("businessobj");
        // 2，判断业务对象是否已配置
        if (busObj != null) {
            String entityNumber = (String) busObj.getPkValue();
            // 业务对象只能对应一个关联设置
            DynamicObject relateConfigBusObj = getRelateConfigByBusinessObj(entityNumber);
            // A record found for the same business object is accepted only when it is this record
            // itself, so saving an existing bill again passes.
            if (relateConfigBusObj != null && !relateConfigBusObj.getPkValue().equals(pkValue)) {
                view.showTipNotification(ResManager.loadKDString("该业务对象【" + busObj.getString("name") + "】已配置提取关联设置,请重新选择",
                        "IeRelateConfigPlugin_6", "ai-cvp-plugin"));
                return false;
            }
        }

        // 3,当前方案关联条数大于0条，且不能是空行
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(value, "cvp_ie_mouldplan");
        String planName = StringUtils.getEmpty();
        if (planObj != null) {
            planName = planObj.getString("name");
        } else {
            planName = "未知名称";
        }
        DynamicObjectCollection entryentity = model.getEntryEntity(keyEntryEntity);
        if (entryentity == null || entryentity.size() == 0) {
            view.showTipNotification("【" + planName + "】方案未配置任何关联配置，请关联配置。");
            return false;
        } else {
            // Rows with a null or blank recfield count as blank rows and block the save.
            long recFieldCount = entryentity.stream().filter(entry -> {
                return entry.get(recfield) == null || StringUtils.isEmpty(entry.get(recfield).toString());
            }).count();
            if (recFieldCount > 0) {
                view.showTipNotification("【" + planName + "】方案中存在未配置提取字段的空行，请关联配置或删除该行。");
                return false;
            }
            // Business fields may be blank on some rows, as long as at least one row has one.
            long businessfieldCount = entryentity.stream().filter(entry -> {
                return entry.get(businessfield) != null && !StringUtils.isEmpty(entry.get(businessfield).toString());
            }).count();
            if (businessfieldCount < 1) {
                view.showTipNotification("【" + planName + "】方案未配置任何业务字段，请关联配置。");
                return false;
            }
        }

        // 验证业务字段不能重复
        List<Map<String, String>> objInfoList = this.getBusinessFields(this.getModel());
        HashSet<Object> set = new HashSet<>();
        List<String> nameList = new ArrayList<>();
        boolean repeateFlag = false;
        // set.add returns false for the second and later rows with the same business field key.
        // For example, rows X to F1 and Y to F1 put F1's display name into nameList once, however
        // many repeats follow.
        for (DynamicObject obj : entryentity) {
            if (obj.get(businessfield) != null && !StringUtils.isEmpty(obj.get(businessfield).toString())) {
                boolean add = set.add(obj.get(businessfield).toString());
                if (!add) {
                    if (objInfoList != null && !objInfoList.isEmpty()) {
                        List<String> names = objInfoList.stream().filter(objInfo -> {
                            return objInfo.containsKey(obj.get(businessfield).toString());
                        }).map(objInfo -> objInfo.get(obj.get(businessfield).toString())).collect(Collectors.toList());
                        if (!nameList.contains(names.get(0))) {
                            nameList.add(names.get(0));
                        }
                    }
                    repeateFlag = true;
                }
            }
        }
        if (repeateFlag) {
            getView().showTipNotification(ResManager.loadKDString("检测到【" + planName + "】方案中存在业务字段【"
                            + (!nameList.isEmpty() ? String.join(",", nameList) : "") + "】对应多条识别字段，请进行修改后保存",
                    "IeRelateConfigPlugin_2", "ai-cvp-plugin"));
            return false;
        }
        return true;
    }


    /**
     * 根据业务对象获取关联配置单据
     *
     * @param entityNumber
     * @return
     */
    private DynamicObject getRelateConfigByBusinessObj(String entityNumber) {
        // Finds a cvp_ie_relateconfig record whose businessobj equals the entity number and loads
        // only id, billno and description, since the caller compares primary keys only.
        QFilter filter = new QFilter("businessobj", "=", entityNumber);
        QFilter[] filters = {filter};
        String selectFields = "id,billno,description";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", selectFields, filters);
    }


    /**
     * Preselects the plan numbered fnumber_ie_plan when no plan is chosen, and clears the change
     * flag so the default does not count as a user edit. A missing default plan is only logged.
     * The full rebuild then runs, including the current-plan combo.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // 未选择方案时默认选择预置的信息提取方案
        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue("mulieplan");
        if (rows == null || rows.size() == 0) {
            QFilter qFilter = new QFilter("number", "=", fnumber_ie_plan);
            DynamicObject iePlanObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id", new QFilter[]{qFilter});
            if (iePlanObj != null) {
                model.setValue("mulieplan", new String[]{iePlanObj.getPkValue().toString()});
                model.setDataChanged(false);
            } else {
                logger.info("未找到默认的信息提取方案...");
            }
        }
        this.updatePlanConfig(view, true);
    }


    /**
     * 构建关联配置 业务对象<-->识别字段
     *
     * @param view
     */
    private void updatePlanConfig(IFormView view, boolean isUpdateCurPlan) {

        // 查询
        Map<String, Object> templates = this.queryTemplateAndBusFields(view);
        // 构造基础数据，信息提取方案名称字段，业务字段下拉加载
        boolean buildFlag = this.structComboBox(view, templates, isUpdateCurPlan);
        // The templates map holds the business field list under markBusinessFields and one default
        // TieRelateConfigField per selected plan id. When no plan is selected, structComboBox
        // returns false and the grid, its combos and relateconfig stay as they were.
        if (buildFlag) {
            this.buildEntryAndEntryComboBox(view, templates);
        }

    }


    /**
     * 构造关联配置的数据与标签下拉
     *
     * @param view
     * @param templates
     */
    private void buildEntryAndEntryComboBox(IFormView view, Map<String, Object> templates) {
        Map<String, Object> entryMap = this.getEntryComboBoxFields(view, templates);
        List<Map<String, String>> distinguishFields = (List<Map<String, String>>) entryMap.get(markDistinguishFields);
        List<Map<String, Object>> businessList = (List<Map<String, Object>>) entryMap.get(markBusinessList);

        // If the current plan is unset, missing from templates or has no extraction fields,
        // nothing below runs and the grid keeps its old rows.
        if (businessList == null || distinguishFields == null || distinguishFields.isEmpty()) {
            return;
        }
        // fillValue reads relateconfig before updateModelRelateConfig rewrites it. For a plan not
        // yet in the JSON, fillValue falls back to the plan's extraction fields, which matches the
        // default that is merged in afterwards.
        this.setEntryComboBox(view, distinguishFields, businessList);
        this.fillValue(view, distinguishFields);

        // 更新关联配置字段信息，新增或 新增模板Key 在model中
        this.updateModelRelateConfig(view, templates);

    }


    /**
     * 更新关联配置字段，【新增分录】 或 【切换】时，更新模型的数据
     *
     * @param view
     * @param templates
     */
    private void updateModelRelateConfig(IFormView view, Map<String, Object> templates) {
        // Reconciles relateconfig with the selected plans. templates always holds the business
        // field key, so size() > 1 means at least one plan is selected; with none selected, a
        // filled field is blanked.
        IDataModel model = view.getModel();
        Object value = model.getValue(keyRelateConfig);
        // With empty JSON, every selected plan gets its default mapping from templates, and the
        // change flag is cleared.
        if (null == value || StringUtils.isEmpty(String.valueOf(value))) {
            // 为空，判断模板数量
            if (templates.size() > 1) {
                Map<Object, Object> tempMap = new HashMap<>(templates.size() - 1);
                templates.entrySet().stream().forEach(e -> {
                    if (!markBusinessFields.equals(e.getKey())) {
                        tempMap.put(e.getKey(), e.getValue());
                    }
                });
                model.setValue(keyRelateConfig, JSON.toJSONString(tempMap));
                model.setDataChanged(false);
            }
        } else {
            // 不空
            if (templates.size() > 1) {
                // 除去业务字段的 templates,存储在json对象中
                List<String> templateIds = templates.entrySet().stream()
                        .filter(ent -> !markBusinessFields.equals(ent.getKey())).map(ent -> String.valueOf(ent.getKey()))
                        .collect(Collectors.toList());
                // 总模板情况中
                JSONObject modelObj = JSON.parseObject(String.valueOf(value));
                // 已存在于 modelObj 中的模板id
                List<String> inIds =
                        templateIds.stream().filter(tid -> modelObj.get(tid) != null).collect(Collectors.toList());
                // templateIds的剩余不在modelObj的Keys的元素
                templateIds.removeAll(inIds);
                // With existing JSON, stored mappings of plans still selected are kept, newly
                // selected plans get their defaults, and plans no longer selected are dropped. For
                // example, selected A and B with stored {A, C} gives {A as stored, B as default}.
                List<Entry<String, Object>> inEntry = modelObj.entrySet().stream()
                        .filter(entry -> inIds.contains(String.valueOf(entry.getKey()))).collect(Collectors.toList());


                JSONObject jsonObject = new JSONObject();
                templateIds.forEach(tid -> {
                    Object template = templates.get(tid);
                    jsonObject.put(tid, template);
                });
                inEntry.forEach(entry -> jsonObject.put(entry.getKey(), entry.getValue()));
                model.setValue(keyRelateConfig, jsonObject.toJSONString());
            } else {
                // 小于等于1的情况，直接置为空白，不再考虑 templates
                model.setValue(keyRelateConfig, StringUtils.getEmpty());
            }

        }


    }


    /**
     * 填充关联设置分录 数据
     *
     * @param view
     * @param distinguishFields
     */
    private void fillValue(IFormView view, List<Map<String, String>> distinguishFields) {
        IDataModel model = view.getModel();
        // Existing rows are deleted first so that rows of the plan shown before do not linger.
        model.deleteEntryData(keyEntryEntity);

        // 读取model的 【关联配置】字段
        String relateConfigStr = String.valueOf(model.getValue(keyRelateConfig));
        // 获取当前选择的模板中的 分录字段具体信息(目的，若有，加载具体信息)
        Object currentTemplateId = model.getValue(fieldCurrentMould);
        int count = 0;
        List<Map<String, String>> value = new ArrayList<>();
        if (!StringUtils.isEmpty(relateConfigStr)) {
            JSONObject jsonObject = JSON.parseObject(relateConfigStr);
            Object templateConfigObj = jsonObject.get(currentTemplateId.toString());
            if (templateConfigObj != null) {
                TieRelateConfigField tieRelateConfigField =
                        JSON.parseObject(templateConfigObj.toString(), TieRelateConfigField.class);
                value = tieRelateConfigField.getValue();
                count = value.size();
            }
        }
        // A stored mapping decides the row count; otherwise there is one row per extraction field.
        // A stored mapping with 3 rows gives 3 rows even if the plan now defines 5 extraction
        // fields, and with no stored mapping that plan gives 5 rows with blank business fields.
        count = count == 0 ? distinguishFields.size() : count;
        model.batchCreateNewEntryRow(keyEntryEntity, count);

        for (int i = 0; i < count; i++) {
            // 若容器不空
            if (!value.isEmpty()) {
                // Each stored map normally holds one entry. Every entry writes the same row, so
                // with several entries only the last one iterated remains.
                Map<String, String> map = value.get(i);
                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry next = (Entry) iterator.next();
                    model.setValue(recfield, next.getKey(), i);
                    model.setValue(businessfield, next.getValue(), i);
                }
            } else {
                model.setValue(recfield, distinguishFields.get(i).get("extractNumber"), i);
                model.setValue(businessfield, "", i);
            }
            // 设置数据变更为false
            model.setDataChanged(false);
        }

    }


    /**
     * 设置下拉
     *
     * @param view
     * @param distinguishFields
     * @param businessList
     */
    private void setEntryComboBox(IFormView view, List<Map<String, String>> distinguishFields,
                                  List<Map<String, Object>> businessList) {
        // The recfield options come from the current plan's extraction fields, with extractName as
        // caption and extractNumber as value. Combo items set on a column control apply to every
        // row.
        ComboEdit recCombo = view.getControl(recfield);
        ComboEdit busCombo = view.getControl(businessfield);

        List<ComboItem> distList = new ArrayList<ComboItem>(distinguishFields.size());
        distinguishFields.forEach(disMap -> {
            setExtractCombo(distList, disMap);
        });
        recCombo.setComboItems(distList);


        List<ComboItem> busList = new ArrayList<ComboItem>(businessList.size());
        // Each business field map entry gives one option, with the key as value and the value as
        // caption.
        businessList.forEach(map -> {
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry next = (Entry) iterator.next();
                setCombo(busList, next.getValue().toString(), next.getKey().toString());
            }
        });
        busCombo.setComboItems(busList);

    }


    /**
     * 设置下拉框
     *
     * @param list
     * @param disMap
     */
    private void setExtractCombo(List<ComboItem> list, Map<String, String> disMap) {
        // A null extractName, as well as the empty one written by buildRelateConfigMap, gives a
        // blank caption.
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(disMap.get("extractName")));
        comboItem.setValue(disMap.get("extractNumber"));
        list.add(comboItem);
    }


    /**
     * 设置下拉框
     *
     * @param list
     */
    private void setCombo(List<ComboItem> list, String caption, String value) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(caption));
        comboItem.setValue(value);
        list.add(comboItem);
    }


    /**
     * 获取关联配置的识别字段与业务字段
     *
     * @param view
     * @param templates
     * @return
     */
    private Map<String, Object> getEntryComboBoxFields(IFormView view, Map<String, Object> templates) {

        // The result always holds the business list. The extraction fields are added only when the
        // current plan is set and is among the selected plans; otherwise
        // buildEntryAndEntryComboBox stops early.
        Map<String, Object> resultMap = new HashMap<>();
        List<Map<String, Object>> businessList = (List<Map<String, Object>>) templates.get(markBusinessFields);
        resultMap.put(markBusinessList, businessList);

        Object value = view.getModel().getValue(fieldCurrentMould);
        TieRelateConfigField tieRelateConfigField = null;
        if (value != null) {
            tieRelateConfigField = (TieRelateConfigField) templates.get(value.toString());
            if (tieRelateConfigField != null) {
                List<Map<String, String>> extractFields = tieRelateConfigField.getExtractFields();
                resultMap.put(markDistinguishFields, extractFields);
            }
        }
        return resultMap;

    }


    /**
     * 构造组合框字段
     *
     * @param view
     * @param templates
     * @param isUpdateCurPlan 是否需要重新组合当前信息提取方案名称字段
     */
    private boolean structComboBox(IFormView view, Map<String, Object> templates, boolean isUpdateCurPlan) {
        // Returns false when no plan is selected. The current-plan combo is rebuilt only when
        // isUpdateCurPlan is true.
        DynamicObjectCollection rows = (DynamicObjectCollection) view.getModel().getValue("mulieplan");
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        if (isUpdateCurPlan) {
            this.doStructComboBox(view, templates);
        }
        return true;


    }


    /**
     * Fills the current-plan combo from the plan entries of templates, skipping the business field
     * key. The map is serialized and parsed again so that each value becomes a JSONObject from
     * which createComboItems reads name. The size() > 0 check keeps the initial capacity size() -
     * 1 from going negative.
     */
    private void doStructComboBox(IFormView view, Map<String, Object> templates) {
        if (templates != null && (templates.size() > 0)) {
            Map<Object, Object> tempMap = new HashMap<>(templates.size() - 1);
            templates.entrySet().stream().forEach(e -> {
                if (!markBusinessFields.equals(e.getKey())) {
                    tempMap.put(e.getKey(), e.getValue());
                }
            });
            if (tempMap.size() > 0) {
                this.setComboEdit(view, fieldCurrentMould, JSON.parseObject(JSON.toJSONString(tempMap)));
            }
        }
    }


    /**
     * @param view              视图
     * @param currentTemplatePlan 当前信息提取切换方案字段
     * @param config            配置
     */
    private void setComboEdit(IFormView view, String currentTemplatePlan, JSONObject config) {
        // Replacing the items also selects the first item in the JSON object's iteration order, so
        // every rebuild resets the current plan. An empty list leaves the value as it is.
        List<ComboItem> comboList = createComboItems(config);
        ComboEdit comboEdit = view.getControl(currentTemplatePlan);
        comboEdit.setComboItems(comboList);
        if (comboList != null && !comboList.isEmpty()) {
            ComboItem c = comboList.get(0);
            view.getModel().setValue(currentTemplatePlan, c.getValue());
            IeUtils.setDataChangeFalse(view, currentTemplatePlan);
        }
    }


    /**
     * 构建下拉框数据
     *
     * @param config
     * @return
     */
    private List<ComboItem> createComboItems(JSONObject config) {
        // A null config gives an empty list, and setComboEdit then changes no value.
        if (config == null) {
            return Collections.emptyList();
        } else {
            Set<Entry<String, Object>> entries = config.entrySet();
            List<ComboItem> list = new ArrayList(config.size());
            entries.forEach(entry -> {
                String key = entry.getKey();
                Object value = entry.getValue();
                ComboItem comboItem = new ComboItem();
                // Each value is turned back into text and parsed again to read its name. The
                // caption is the plan name and the value is the plan id key.
                JSONObject jsonObject = JSON.parseObject(String.valueOf(value));
                String name = jsonObject.getString("name");
                comboItem.setCaption(new LocaleString(name));
                comboItem.setValue(key);
                list.add(comboItem);
            });
            return list;
        }
    }


    // 业务字段标识
    private static final String markBusinessFields = "businessFields";


    /**
     * 查询并获取业务字段，识别字段
     *
     * @param view
     * @return
     */
    private Map<String, Object> queryTemplateAndBusFields(IFormView view) {
        // The business fields are added first and the selected plans after them. No business
        // object gives an empty list, and no plans give no plan entries.
        IDataModel model = view.getModel();
        // 构建templates容器
        Map<String, Object> templates = new HashMap<>(16);
        // 将业务字段抽取到templates的特定Key容器中
        this.setBusinessFields(model, templates);
        // 抽取识别字段加在到templates中
        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue("mulieplan");
        this.setTemplateFields(templates, rows);
        return templates;
    }


    /**
     * Adds one default entry per selected plan row; an empty or null selection adds nothing.
     */
    private void setTemplateFields(Map<String, Object> templates, DynamicObjectCollection rows) {
        if (rows != null && !rows.isEmpty()) {
            rows.forEach(row -> {
                this.setOneTemplateFields(templates, row);
            });
        }
    }


    /**
     * Loads the plan referenced by the row's fbasedataid and stores its default config under its
     * primary key as a string, the same kind of key used in relateconfig and as currentmould
     * values.
     */
    private void setOneTemplateFields(Map<String, Object> templates, DynamicObject base) {
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(
                base.getDynamicObject("fbasedataid").getPkValue(), "cvp_ie_mouldplan");
        TieRelateConfigField tieRelateConfigField = this.getRelateConfigByOneTemplate(templateObj);
        Object pkValue = templateObj.getPkValue();
        templates.put(String.valueOf(pkValue), tieRelateConfigField);
    }


    /**
     * 通过方案单据获取识别字段
     *
     * @param templateObj
     * @return
     */
    private TieRelateConfigField getRelateConfigByOneTemplate(DynamicObject templateObj) {

        // Builds a plan's default config: its localized name, plus one extraction field and one
        // unmapped value map for each plan entry. A plan with no entries gets empty lists, so no
        // grid is built for it.
        TieRelateConfigField tieRelateConfigField = new TieRelateConfigField();

        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        tieRelateConfigField.setName(templateName);
        List<Map<String, String>> relateList = new ArrayList<>();
        List<Map<String, String>> extractFields = new ArrayList<>();

        DynamicObjectCollection entryentity = templateObj.getDynamicObjectCollection("entryentity");
        if (entryentity != null && !entryentity.isEmpty()) {
            entryentity.forEach(entity -> {
                this.doBuildRelateConfig(entity, relateList, extractFields);
            });
        }

        tieRelateConfigField.setValue(relateList);
        tieRelateConfigField.setExtractFields(extractFields);
        return tieRelateConfigField;
    }


    /**
     * Turns one plan entry into an extraction field map with extractfield as name and extractnum
     * as number, and a value map with no business field yet; an entry numbered N1 gives {"N1":""}.
     */
    private void doBuildRelateConfig(DynamicObject entity, List<Map<String, String>> relateList,
                                     List<Map<String, String>> extractFields) {
        String extractfield = entity.getString("extractfield");
        entity.getDynamicObject("fieldtype");
        String extractnum = entity.getString("extractnum");
        Map<String, String> extractMap = new HashMap<>();
        extractMap.put("extractName", extractfield);
        extractMap.put("extractNumber", extractnum);
        extractFields.add(extractMap);

        Map<String, String> map = new HashMap<>();
        map.put(extractnum, "");
        relateList.add(map);
    }


    /**
     * 获取请求的业务字段
     *
     * @param model
     * @param templates
     */
    private void setBusinessFields(IDataModel model, Map<String, Object> templates) {
        List<Map<String, String>> businessFields = this.getBusinessFields(model);
        templates.put(markBusinessFields, businessFields);
    }


    /**
     * 获取请求的业务字段
     *
     * @param model
     */
    private List<Map<String, String>> getBusinessFields(IDataModel model) {
        // Returns an empty list when no business object is chosen, so callers never receive null
        // from here.
        MainEntityType busEntityType = this.getBusinessEntityType(model);
        List<Map<String, String>> businessFields = new ArrayList<>();
        if (busEntityType != null) {
            businessFields = IeUtils.getBusinessFieldsList(busEntityType, "cvp_ie_relateconfig");
        }
        return businessFields;

    }


    /**
     * 获取业务对象的实体类型
     *
     * @param model
     * @return
     */
    private MainEntityType getBusinessEntityType(IDataModel model) {
        // The business object's primary key is its entity number and is used to look up the entity
        // metadata; no business object gives null.
        DynamicObject target = (DynamicObject) model.getValue("businessobj");
        if (target == null)
            return null;
        String entityNumber = (String) target.getPkValue();
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }


}
