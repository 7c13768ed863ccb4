/*
 * Drives the OCR plan form, where a user maps the fields that OCR templates recognize onto fields
 * of a chosen business object. The templates come either from the multi-select
 * "choosetemplatebase" field or from a classifier's templates, depending on "useclassifier". Each
 * template becomes an OcrPlanTemplateField holding a name, a list of one-entry maps (recognized
 * field to business field key) and the list of recognized fields. These are kept as JSON keyed by
 * template id, both in the model field "templateconfig" and in the page cache under "planConfig".
 * The entry grid shows one template at a time; switching templates validates the grid and folds it
 * back into the JSON. Saving validates every template, writes the plan and one cvp_plan_config row
 * per template, then syncs DTS settings on a worker thread.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.entity.template.DistinguishPos;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.entity.template.Text;
import kd.ai.cvp.utils.DtsManage;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * ocr方案单plugin
 */
public class OcrPlanPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static Log log = LogFactory.getLog(OcrPlanPlugin.class);
    /**
     * Entry grid that holds one row per recognized field of the template currently selected in
     * "currenttemplatenum".
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Grid column holding the business field key; its combo options come from
     * createBusinessFields, and an empty string means no mapping yet.
     */
    private static final String KEY_BUSINESSFILED = "businessfiled";
    /**
     * Grid column holding the recognized field name, either a text area name or "table.column" as
     * built by getPlanConfig.
     */
    private static final String KEY_RECFILED = "recfiled";
    /**
     * Key in the map from genEntry for the business field list; it may map to null when no
     * business object is chosen.
     */
    private static final String MARK_BUSINESSLIST = "businessList";
    /**
     * Key in the map from genEntry for the recognized fields of the current template; it is absent
     * when that template is not among the selected ones.
     */
    private static final String MARK_DISTINGUISHFIELDS = "distinguishFields";
    /**
     * Resource project name passed to ResManager.loadKDString for every localized message here.
     */
    private static final String MARK_CVP = "ai-cvp-plugin";
    /**
     * Key in a tips map holding the template display name that replaces the %s in each tip.
     */
    private static final String KEY_PLANNAME = "planName";
    /**
     * Key in a tips map holding a Set of format strings, each with one %s placeholder for the
     * bracketed template name(s).
     */
    private static final String KEY_TIPS = "tips";
    //pageCache中的识别配置缓存，分模板配置和组合识别器配置
    private static final String KEY_PAGECACHE_PLANCONFIG = "planConfig";
    /**
     * Inner key of the cached planConfig JSON used while templates are picked directly
     * (useclassifier off).
     */
    private static final String KEY_PAGECACHE_TEMPLATECONFIG = "templateConfig";
    /**
     * Inner key used while a classifier supplies the templates, so the two modes keep separate
     * edit states in the cache.
     */
    private static final String KEY_PAGECACHE_CLSCONFIG = "clsConfig";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取工具栏控件，事件的处理依赖于ItemClickListener接口
        Toolbar toolbarap = (Toolbar) this.getView().getControl("toolbarap");
        // Both toolbars route their clicks to itemClick; without these registrations the save and
        // refresh buttons would do nothing.
        toolbarap.addItemClickListener(this);
        Toolbar entityToolbar = (Toolbar) this.getView().getControl("advcontoolbarap");
        entityToolbar.addItemClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // When the form is opened as a copy, the caller passes "iscopy" and "billId", and copy()
        // derives the new number from the source plan.
        Boolean isCopy = (Boolean) view.getFormShowParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            copy(view, model);
        }
    }

    /**
     * 初始化,页面加载数据执行
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject plan = model.getDataEntity();
        String config = (String) plan.get("templateconfig");
        Boolean isCopy = (Boolean) view.getFormShowParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            // A copy gets a fresh number from the current epoch milliseconds, e.g. 1234567890123
            // gives "OCRPLAN-1234567890123", so it does not clash with its source.
            long number = new Date().getTime();
            this.getModel().setValue("number", "OCRPLAN-" + number);
        }
        //初始化 是否可编辑
        boolean useClassifierFlag = (boolean) model.getValue("useclassifier");
        view.setEnable(useClassifierFlag, "classifier");
        view.setEnable(!useClassifierFlag, "choosetemplatebase");
        // The stored config is pruned and redrawn only when something was saved before; a new plan
        // keeps the empty grid.
        if (StringUtils.isNotEmpty(config)) {
            setPlanCustom(view, plan);
        }
    }

    /**
     * 所有的属性变化都会进入到这里
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        ChangeData[] changeSet = e.getChangeSet();
        // The handler runs once per ChangeData, so one change to an entry field that touches
        // several rows triggers the branch several times.
        for (ChangeData changeData : changeSet) {
            Object oldValue = changeData.getOldValue();
            //模板选择属性改变
            if ("choosetemplatebase".equals(key) || "classifier".equals(key)) {
                // Changing the template source drops the whole config; with templateconfig empty,
                // updateModelPlanConfig later replaces the cached side with default blank
                // mappings, and the current-template combo is rebuilt (true).
                rebuildPlanConfigStr(true);
                setPlanCustomByModel(view, model, true);
            } else if ("businessobject".equals(key)) {
                //业务选择属性改变  重置识别配置
                rebuildPlanConfigStr(true);
                setPlanCustomByModel(view, model, false);
            } else if (oldValue != null && changeData.getNewValue() != null && StringUtils.isNotEmpty(changeData.getNewValue().toString())
                    && "currenttemplatenum".equals(key) && !changeData.getNewValue().equals(oldValue)) {
                //当前模板
                Map<Object, Object> templates = new HashMap<>();
                // The templates map is keyed by Long template ids, which is why the old value is
                // parsed with Long.parseLong before the lookup.
                getAllTemplate(model, templates);
                //选择的模板在单据中，并且识别字段配置不为空
                if (StringUtils.isNotEmpty(oldValue.toString()) && templates.containsKey(Long.parseLong(oldValue.toString()))) {
                    Map<String, Object> tipsMap = new HashMap<>();
                    boolean oldEntryValid = validTheEntry(oldValue, tipsMap);
                    if (oldEntryValid) {
                        //校验通过则保存旧模板的配置项
                        saveEntryByField(oldValue);
                    } else {
                        if (!tipsMap.isEmpty()) {
                            alertTips(view, tipsMap);
                        }
                    }
                }
                //字段重新赋值
                setPlanCustomByModel(view, model, false);
            } else if ("useclassifier".equals(key)) {
                // 模板选择方式是否改变
                boolean newValue = (boolean) changeData.getNewValue();
                // Only the mode's editability changes here; the config is not cleared, and
                // fillInValue reads the cache side (templateConfig or clsConfig) that matches the
                // new flag.
                view.setEnable(newValue, "classifier");
                view.setEnable(!newValue, "choosetemplatebase");
                setPlanCustomByModel(view, model, true);
            }
        }
    }

    /**
     * 提示
     *
     * @param tipsMap
     */
    private void alertTips(IFormView view, Map<String, Object> tipsMap) {
        if (tipsMap.isEmpty()) {
            return;
        }
        String planName = (String) tipsMap.get(KEY_PLANNAME);
        // validTheEntry stores a HashSet under KEY_TIPS, so this cast matches what it puts there.
        Set<String> tipsList = (Set<String>) tipsMap.get(KEY_TIPS);
        if (tipsList == null || tipsList.isEmpty()) {
            return;
        }
        tipsList.forEach(tips -> {
            String formatTips = String.format(tips, "【" + planName + "】");
            view.showTipNotification(formatTips);
        });
    }

    /**
     * 校验识别配置项目
     *
     * @param oldValue 旧模板id
     * @param tipsMap  提示Map
     * @return 校验状态 true 校验通过,false 校验不通过
     */
    private boolean validTheEntry(Object oldValue, Map<String, Object> tipsMap) {
        // Plan-level checks run first; they show their own notification and return false while
        // leaving tipsMap empty, so callers add nothing more for them.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObject currenPlan = model.getDataEntity();
        String code = (String) currenPlan.get("number");
        long pkValue = (Long) currenPlan.getPkValue();
        if (StringUtils.isEmpty(code)) {
            view.showTipNotification(code + ResManager.loadKDString("编码不能为空,请输入。", "OcrPlanPlugin_7", MARK_CVP, new Object[0]));
            return false;
        }
        // A current template is required because the grid content belongs to it; with none,
        // nothing can be attributed.
        Object value = model.getValue("currenttemplatenum");
        if (value == null) {
            view.showTipNotification(code + ResManager.loadKDString("请先选择“当前模板名称”并添加关联配置后再保存。", "OcrPlanPlugin_8", MARK_CVP, new Object[0]));
            return false;
        }
        // The uniqueness check on the plan number runs only for a plan not yet stored in cvp_plan;
        // an existing plan keeps its number.
        boolean exists = QueryServiceHelper.exists("cvp_plan", pkValue);
        if (!exists) {
            //编码是否被使用，被使用提示重新输入
            boolean flag = OcrControlUtils.objByPlanNumberExit(code);
            if (flag) {
                view.showTipNotification(code + ResManager.loadKDString("编码已经存在,请重新输入。", "OcrPlanPlugin_3", MARK_CVP, new Object[0]));
                return false;
            }
        }
        DynamicObject business = (DynamicObject) model.getValue("businessobject");
        if (business != null) {
            // The business object's primary key is its entity number string. A business object may
            // belong to one plan only, so a stored plan with a different id that uses it blocks
            // this one.
            String businessNumber = (String) business.getPkValue();
            DynamicObject businessObject = OcrControlUtils.getObjByPlanBusinessObject(businessNumber);
            //当前业务对象是否已经被其它方案使用
            if (businessObject != null && (long) businessObject.get("id") != pkValue) {
                view.showTipNotification(ResManager.loadKDString("该业务对象【" + business.getString("name") + "】已配置方案,请重新选择。", "OcrPlanPlugin_6", MARK_CVP, new Object[0]));
                return false;
            }
        }
        //校验配置项是否都有内容
        boolean validFlag = true;
        Set<String> tips = new HashSet<>();
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(oldValue, "cvp_template");
        if (planObj != null) {
            String planName = planObj.getString("name");
            tipsMap.put(KEY_PLANNAME, planName);
        } else {
            tipsMap.put(KEY_PLANNAME, "未知模板");
        }
        // 有识别字段却没有业务字段,有业务字段却没有识别字段,业务字段有重复的
        DynamicObjectCollection entryentity = model.getEntryEntity(KEY_ENTRYENTITY);
        if (entryentity != null && !entryentity.isEmpty()) {
            //存在未配置识别字段的空行，不让保存
            long emptyRecFieldCount = entryentity.stream().
                    filter(entry -> entry.get(KEY_RECFILED) == null || StringUtils.isEmpty(entry.get(KEY_RECFILED).toString()))
                    .count();
            if (emptyRecFieldCount > 0) {
                tips.add("%s模板中存在未配置识别字段的空行，请关联配置或删除该行。");
                validFlag = false;
            }
            //至少要有一行配置了业务字段
            List<DynamicObject> unblankEntry = entryentity.stream()
                    .filter(entry -> entry.get(KEY_BUSINESSFILED) != null && !StringUtils.isEmpty(entry.get(KEY_BUSINESSFILED).toString()))
                    .collect(Collectors.toList());
            if (unblankEntry.isEmpty()) {
                tips.add("%s模板未配置任何业务字段，请关联配置。");
                validFlag = false;
            }
            // Field key to caption maps of the business object, used only to name the duplicated
            // fields in the tip.
            List<Map<String, String>> objInfoList = getObjInfoList();
            HashSet<Object> set = new HashSet<>();
            List<String> nameList = new ArrayList<>();
            boolean repeateFlag = false;
            // Duplicate check: the same business field key on two rows fails. E.g. rows (no,
            // billno), (code, billno), (date, bizdate): the second "billno" is not added to the
            // set, so its caption is collected once and the check fails.
            if (unblankEntry.size() > 1) {
                for (DynamicObject obj : unblankEntry) {
                    boolean add = set.add(obj.get(KEY_BUSINESSFILED).toString());
                    if (!add) {
                        //业务字段的name
                        if (objInfoList != null && !objInfoList.isEmpty()) {
                            // Looks up the caption for the duplicated key and records it once in
                            // nameList, so a key repeated three times is still named once.
                            List<String> names = objInfoList.stream()
                                    .filter(objInfo -> objInfo.containsKey(obj.get(KEY_BUSINESSFILED).toString()))
                                    .map(objInfo -> objInfo.get(obj.get(KEY_BUSINESSFILED).toString()))
                                    .collect(Collectors.toList());
                            if (!nameList.contains(names.get(0))) {
                                nameList.add(names.get(0));
                            }
                        }
                        validFlag = false;
                        repeateFlag = true;
                    }
                }
            }
            // All failed checks are reported together; the duplicate tip lists the collected
            // captions joined by commas.
            if (!validFlag) {
                if (repeateFlag) {
                    tips.add("检测到%s模板中存在业务字段【" + (!nameList.isEmpty() ? String.join(",", nameList) : "") + "】对应多条识别字段，请进行修改后保存。");
                }
                tipsMap.put(KEY_TIPS, tips);
                return false;
            }
            // On success tipsMap is cleared, and callers read an empty map as nothing to report.
            tipsMap.clear();
            return true;
        }
        // A missing or empty grid is itself a failure with its own tip.
        tips.add("%s模板未配置任何识别关联配置，请关联配置。");
        tipsMap.put(KEY_TIPS, tips);
        return false;
    }

    /**
     * 清空识别配置项
     *
     * @param forceRebuild 是否重置
     */
    private void rebuildPlanConfigStr(boolean forceRebuild) {
        // Only the model value is reset, to an empty string rather than null; the page cache keeps
        // its previous JSON.
        if (forceRebuild) {
            getModel().setValue("templateconfig", "");
        }
    }

    /**
     * 将界面的识别配置项 转换成固定格式的配置项数据
     *
     * @param oldValue
     * @return
     */
    private boolean saveEntryByField(Object oldValue) {
        buildConfigAndUpdate(oldValue);
        return true;
    }

    /**
     * 构建之前选中的模板的map
     *
     * @param templateId 模板id
     */
    private void buildConfigAndUpdate(Object templateId) {
        // The caller must pass the template the grid belongs to; without one the grid cannot be
        // keyed.
        if (templateId == null) {
            throw new KDBizException("系统异常，请联系管理员");
        }
        // 识别配置 entryentity
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_ENTRYENTITY);
        // With an empty grid nothing is written, and the existing JSON for this template stays as
        // it was.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        //实体转换map数据封装
        Map<Object, Object> planConfigMap = buildPlanConfigMap(templateId, entryEntity);
        //组合识别器状态值
        boolean useClsFlag = (boolean) getModel().getValue("useclassifier");
        IPageCache pageCache = this.getView().getPageCache();
        // Relies on setPageConfig having stored planConfig during an earlier redraw; the side read
        // depends on useclassifier.
        String planConfig = pageCache.get(KEY_PAGECACHE_PLANCONFIG);
        JSONObject planConfigObj = JSON.parseObject(planConfig);
        String planConfigStr = planConfigObj.getString(KEY_PAGECACHE_TEMPLATECONFIG);
        String classifierConfigStr = planConfigObj.getString(KEY_PAGECACHE_CLSCONFIG);
        // 选择的模板id key名称
        String templateIdStr = templateId.toString();
        // 此方案配置如果已经存在，把新的entryentity配置信息覆盖
        if ((!useClsFlag && StringUtils.isNotEmpty(planConfigStr)) || (useClsFlag && StringUtils.isNotEmpty(classifierConfigStr))) {
            JSONObject jsonObject = null;
            if (!useClsFlag) {
                jsonObject = JSON.parseObject(planConfigStr);
            } else {
                jsonObject = JSON.parseObject(classifierConfigStr);
            }
            if (jsonObject.get(templateIdStr) != null) {
                jsonObject.remove(templateIdStr);
            }
            // planConfigMap was keyed with the same templateId object, so this get finds it
            // whatever its type.
            jsonObject.put(templateIdStr, planConfigMap.get(templateId));
            setPageConfig(useClsFlag, jsonObject.toJSONString());
            getModel().setValue("templateconfig", jsonObject.toJSONString());
        } else {
            setPageConfig(useClsFlag, JSON.toJSONString(planConfigMap));
            getModel().setValue("templateconfig", JSON.toJSONString(planConfigMap));
        }
        // Clears the business-changed flag of templateconfig, so this programmatic write is not
        // recorded as a business change of that property.
        MainEntityType dataEntityType = getModel().getDataEntityType();
        int planConfigOrdinal = dataEntityType.getProperty("templateconfig").getOrdinal();
        getModel().getDataEntity().getDataEntityState().setBizChanged(planConfigOrdinal, false);
    }

    /**
     * Converts the grid into a one-entry map from templateId to OcrPlanTemplateField. Each row
     * becomes {recfiled: businessfiled or ""} in grid order, e.g. rows (no, billno), (date, null)
     * give value [{no:billno},{date:""}] and fields [no, date]. The name is the template's
     * localized name. Every row needs a non-null recognized field, which validTheEntry checks on
     * the paths that lead here.
     */
    private Map<Object, Object> buildPlanConfigMap(Object templateId, DynamicObjectCollection entryEntity) {
        Map<Object, Object> planConfigMap = new HashMap<>();
        OcrPlanTemplateField templateField = new OcrPlanTemplateField();
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(templateId.toString()), "cvp_template");
        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        templateField.setName(templateName);
        //有几个识别字段就长度为几
        List<Map<String, String>> list = new ArrayList<>(entryEntity.size());
        //方案单所有识别字段
        List<String> recList = new ArrayList<>();
        entryEntity.forEach(entry -> {
            Map<String, String> valueMap = new HashMap<>();
            Object recfiled = entry.get(KEY_RECFILED);
            Object businessfiled = entry.get(KEY_BUSINESSFILED);
            String recfiledStr = recfiled.toString();
            recList.add(recfiledStr);
            //业务字段为空时存空字符串
            valueMap.put(recfiledStr, businessfiled != null ? businessfiled.toString() : "");
            list.add(valueMap);
        });
        templateField.setValue(list);
        templateField.setDistinguishFields(recList);
        planConfigMap.put(templateId, templateField);
        return planConfigMap;
    }

    /**
     * 同步保存DTS配置信息
     *
     * @param model
     */
    private void synDts(IDataModel model) {
        try {
            Object businessObject = model.getValue("businessobject");
            if (businessObject != null) {
                String businessStr = ((DynamicObject) businessObject).getString("number");
                long planId = (long) model.getValue("id");
                DtsManage.saveDtsCfg(planId, businessStr);
            }
        } catch (Exception ex) {
            log.warn("DTS 新增配置异常:" + ex.getMessage(), ex);
        }
    }

    /**
     * 保存方案单
     */
    private void savePlan(IFormView view, IDataModel model) {
        RequestContext rc = RequestContext.get();
        DynamicObject plan = model.getDataEntity();
        long pkValue = (long) plan.getPkValue();
        // A null config is treated as an empty string before parsing.
        Object planConfigObj = model.getValue("templateconfig");
        String planConfigStr = null;
        if (planConfigObj != null) {
            planConfigStr = model.getValue("templateconfig").toString();
        } else {
            planConfigStr = "";
        }
        JSONObject configMap = JSON.parseObject(planConfigStr);
        // templatenumber stores how many templates are configured, e.g. {"101":...,"202":...}
        // gives 2.
        int size = configMap.size();
        model.setValue("templateconfig", planConfigStr);
        model.setValue("templatenumber", size);
        model.setValue("modifierid", String.valueOf(rc.getCurrUserId()));
        model.setValue("modifydate", new Date());
        // An existing plan is saved and then its config rows are diffed by updateConfig; a new
        // plan gets one config row per template linked to the generated primary key.
        boolean exists = QueryServiceHelper.exists("cvp_plan", pkValue);
        if (exists) {
            SaveServiceHelper.save(new DynamicObject[]{plan});
            updateConfig(model);
        } else {
            Object[] plans = SaveServiceHelper.save(new DynamicObject[]{plan});
            DynamicObject object = (DynamicObject) plans[0];
            Object id = object.getPkValue();
            //保存一对多数据
            DynamicObject[] config = mapToObj(id, configMap);
            SaveServiceHelper.save(config);
        }
        // Marks the model as unchanged once the save completes, and refreshes the model cache.
        model.setDataChanged(false);
        model.updateCache();
        view.showSuccessNotification(ResManager.loadKDString("保存成功", "OcrPlanPlugin_1", MARK_CVP, new Object[0]));
    }

    /**
     * Synchronises cvp_plan_config rows with the current JSON by template id, compared as strings.
     * E.g. stored rows {101, 202} and current keys {202, 303}: 101 is deleted, 202 is updated, and
     * 303 is inserted.
     */
    private void updateConfig(IDataModel model) {
        DynamicObject plan = model.getDataEntity();
        Object planId = plan.getPkValue();
        //方案单配置
        String configMapStr = plan.getString("templateconfig");
        JSONObject currenConfigMap = JSON.parseObject(configMapStr);
        //方案单配置模板key组
        Set<String> currenConfigCodes = currenConfigMap.keySet();
        DynamicObjectCollection oldConfigs = OcrControlUtils.getPlanConfigObjList(planId);
        //将当前方案单中的配置的模板模板号与之前保存数据库对应的模板id做比对
        List<DynamicObject> removeObjs = oldConfigs.stream()
                .filter((o1) -> {
                    return !currenConfigCodes.contains(String.valueOf(o1.get("templatenumber")));
                })
                .collect(Collectors.toList());
        List<DynamicObject> retainObj = oldConfigs.stream()
                .filter((o1) -> {
                    return currenConfigCodes.contains(String.valueOf(o1.get("templatenumber")));
                })
                .collect(Collectors.toList());
        //移除不在当前修改方案单对应的entry数据
        List<Object> removeKey = new ArrayList<>(removeObjs.size());
        for (DynamicObject obj : removeObjs) {
            removeKey.add(obj.get("id"));
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_plan_config");
        DeleteServiceHelper.delete(dataEntityType, removeKey.toArray());
        //之前已经配置的，更新其配置
        for (DynamicObject obj : retainObj) {
            DynamicObject retainConfig = BusinessDataServiceHelper.loadSingle(obj.get("id"), "cvp_plan_config");
            // remove() both fetches the new value and takes the key out of the map, so only
            // templates with no stored row are left for mapToObj below.
            retainConfig.set("templateconfig", currenConfigMap.remove(String.valueOf(obj.get("templatenumber"))));
            SaveServiceHelper.save(new DynamicObject[]{retainConfig});
        }
        //新增新增模板的配置项
        DynamicObject[] config = mapToObj(planId, currenConfigMap);
        SaveServiceHelper.save(config);
    }

    /**
     * Builds one cvp_plan_config object per JSON key; the parameter named planNumber receives the
     * plan's primary key. Each key must be a numeric template id because it is parsed with
     * Long.valueOf, and the value is stored as it stands in the JSON.
     */
    private DynamicObject[] mapToObj(Object planNumber, JSONObject configMap) {
        List<DynamicObject> list = new ArrayList<>(configMap.size());
        for (Map.Entry<String, Object> config : configMap.entrySet()) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_plan_config");
            DynamicObject configObj = new DynamicObject(dataEntityType);
            configObj.set("plannumber", planNumber);
            configObj.set("templatenumber", Long.valueOf(config.getKey()));
            configObj.set("templateconfig", config.getValue());
            list.add(configObj);
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 工具栏按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        try {
            switch (key) {
                case "saveplan":
                    // When validation fails nothing is written; the tips have already been shown.
                    if (!validPlanInfo(view, model)) {
                        return;
                    }
                    prepareToSavePlan();
                    break;
                // A stored plan is reloaded by number and redrawn from its saved config; an
                // unsaved plan is wiped instead.
                case "refreshplan":
                    long pkValue = (Long) model.getDataEntity().getPkValue();
                    boolean exists = QueryServiceHelper.exists("cvp_plan", pkValue);
                    if (exists) {
                        String planNumber = (String) model.getValue("number");
                        DynamicObject plan = OcrControlUtils.getObjByPlanNumber(planNumber);
                        String config = (String) plan.get("templateconfig");
                        if (StringUtils.isNotEmpty(config)) {
                            setPlanCustom(view, plan);
                        }
                        return;
                    } else {
                        // No break follows, so execution falls into the no-op cases below and the
                        // "操作不存在" tip is skipped.
                        clearAll();
                    }
                // Keys the plugin accepts but does not handle; any other key gets the "操作不存在" tip.
                case "quit":
                case "tb_new":
                case "tb_del":
                    break;
                default:
                    view.showTipNotification(ResManager.loadKDString("操作不存在", "OcrPlanPlugin_5", MARK_CVP, new Object[0]));
                    break;
            }
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString(key + "方案操作按钮区异常", "OcrPlanPlugin_4", MARK_CVP, new Object[0]));
            log.error("方案" + key + "操作异常 " + e.getMessage(), e);
        }

    }

    /**
     * 准备保存数据
     */
    private void prepareToSavePlan() {
        //已经选中的模板
        Object value = getModel().getValue("currenttemplatenum");
        //选中的模板配置保存到识别配置项中
        saveEntryByField(value);
        //保存方案
        savePlan(getView(), getModel());
        //调用DTS配置
        ThreadUtils.get().execute(() -> {
            // DTS sync is queued on the ThreadUtils pool after savePlan returns, so the success
            // notification does not wait for it.
            synDts(getModel());
        });
    }

    /**
     * 清除所有数据
     */
    private void clearAll() {
        // Resets the header fields, empties all three combos and deletes the grid rows;
        // templateconfig and the page cache are left untouched.
        getModel().setValue("businessobject", null);
        getModel().setValue("choosetemplatebase", null);
        getModel().setValue("description", null);
        getModel().setValue("currenttemplatenum", null);
        ComboEdit currentTempCombo = (ComboEdit) this.getView().getControl("currenttemplatenum");
        currentTempCombo.setComboItems(new ArrayList<>());
        ComboEdit recfiled = (ComboEdit) this.getView().getControl("recfiled");
        recfiled.setComboItems(new ArrayList<>());
        ComboEdit businessfield = (ComboEdit) this.getView().getControl("businessfiled");
        businessfield.setComboItems(new ArrayList<>());
        getModel().deleteEntryData(KEY_ENTRYENTITY);
    }

    /**
     * 方案保存前的校验
     * 校验成功执行正常业务 校验失败给出提示
     *
     * @param view
     * @param model
     */
    public boolean validPlanInfo(IFormView view, IDataModel model) {
        // 当前选中的模板
        Object value = model.getValue("currenttemplatenum");
        //处理entry的数据并比对提示消息
        List<Map<String, Object>> listTipsMap = new ArrayList<>();
        // Validates the live grid for the current template; its tips go into the shared list only
        // if validTheEntry left something in the map.
        Map<String, Object> tipsMap = new HashMap<>();
        boolean validEntryFlag = validTheEntry(value, tipsMap);
        if (!tipsMap.isEmpty()) {
            listTipsMap.add(tipsMap);
        }
        //其它模板的识别配置也要校验
        Object planConfig = model.getValue("templateconfig");
        long invalidCount = 0;
        if (planConfig != null) {
            JSONObject jsonObject = JSON.parseObject(planConfig.toString());
            // count() drives the stream, so every other template is validated, and each failing
            // one appends its own tips map to listTipsMap.
            invalidCount = jsonObject.entrySet().stream()
                    .filter(entry -> !entry.getKey().equals(value))
                    .filter((entry) -> {
                        return !validEntryByPlanConfig(entry, listTipsMap);
                    })
                    .count();

        }
        // Passes only when the grid is valid and no stored template failed; otherwise all tips are
        // shown in one merged pass.
        if (validEntryFlag && invalidCount <= 0) {
            return true;
        } else {
            alertTipsTotal(view, listTipsMap);
            return false;
        }
    }

    /**
     * 多个模板的提示消息合并提示
     *
     * @param view 前端页面view
     * @param listTipsMap 含有模板识别字段配置配置信息
     */
    private void alertTipsTotal(IFormView view, List<Map<String, Object>> listTipsMap) {
        if (listTipsMap.isEmpty()) {
            log.info("校验正常。。。");
            return;
        }
        Set<String> sets = new HashSet<>();
        listTipsMap.forEach((tipsMap) -> {
            // Each map in the list carries KEY_TIPS: validTheEntry puts it whenever it leaves the
            // map non-empty, and validEntryByPlanConfig adds a map only together with its tips.
            sets.addAll((Set<String>) tipsMap.get(KEY_TIPS));
        });
        sets.forEach((str) -> {
            StringBuilder planNameBuilder = new StringBuilder();
            for (Map<String, Object> map : listTipsMap) {
                if (((Set<String>) map.get(KEY_TIPS)).contains(str)) {
                    planNameBuilder.append('【');
                    planNameBuilder.append(map.get(KEY_PLANNAME));
                    planNameBuilder.append("】、");
                }
            }
            if (planNameBuilder.length() > 0) {
                String formatString = String.format(str, planNameBuilder.substring(0, planNameBuilder.length() - 1));
                view.showTipNotification(formatString);
            }
        });
    }

    /**
     * 校验识别配置项中的模板配置
     *
     * @param entry
     * @return
     */
    private boolean validEntryByPlanConfig(Map.Entry<String, Object> entry, List<Map<String, Object>> tipsMapList) {
        Object value = entry.getValue();
        Map<String, Object> tipsMap = new HashMap<>();
        Set<String> tips = new HashSet<>();
        if (value != null) {
            boolean validFlag = true;
            JSONObject jsonObject = JSON.parseObject(value.toString());
            if (jsonObject != null) {
                Object name = jsonObject.get("name");
                Object valueObj = jsonObject.get("value");
                // A missing or blank name falls back to "未知模板" so the merged tip still names
                // something.
                tipsMap.put(KEY_PLANNAME,
                        (name != null && !StringUtils.isEmpty(name.toString())) ? name : "未知模板");
                if (valueObj == null) {
                    tips.add("%s模板未配置任何识别关联配置，请关联配置。");
                    tipsMap.put(KEY_TIPS, tips);
                    tipsMapList.add(tipsMap);
                    return false;
                }
                JSONArray arrayValue = jsonObject.getJSONArray("value");
                // A row counts as mapped when its map has at least one non-empty value, that is, a
                // business field is assigned.
                long notEmptyCount = arrayValue.stream()
                        .filter(a -> {
                            Set<Map.Entry<String, String>> entryValue = ((Map<String, String>) a).entrySet().stream()
                                    .filter(en -> !StringUtils.isEmpty(en.getValue())).collect(Collectors.toSet());
                            return !entryValue.isEmpty();
                        })
                        .count();
                //至少存在一个
                if (notEmptyCount < 1) {
                    tips.add("%s模板未配置任何业务字段，请关联配置。");
                    validFlag = false;
                }
                List<Object> notEmptyRows = arrayValue.stream()
                        .filter((a) -> {
                            Set<Map.Entry<String, String>> entryValue = ((Map<String, String>) a).entrySet().stream()
                                    .filter(en -> !StringUtils.isEmpty(en.getValue())).collect(Collectors.toSet());
                            return !entryValue.isEmpty();
                        })
                        .collect(Collectors.toList());
                // Duplicate check over the business field values of mapped rows, e.g.
                // [{a:x},{b:x}] repeats x. The inner break ends only that row, and because tips is
                // a Set the tip appears once.
                if (notEmptyRows.size() > 1) {
                    HashSet<Object> set = new HashSet<>();
                    for (Object arrMapObj : notEmptyRows) {
                        for (Map.Entry<String, String> en : ((Map<String, String>) arrMapObj).entrySet()) {
                            boolean add = set.add(en.getValue());
                            if (!add) {
                                tips.add("检测到%s模板中存在一条业务字段对应多条识别字段，请进行修改后保存。");
                                validFlag = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (!validFlag) {
                if (!tips.isEmpty()) {
                    tipsMap.put(KEY_TIPS, tips);
                    tipsMapList.add(tipsMap);
                }
                return false;
            }
            return true;
        } else {
            log.error("校验失败，识别配置字段planConfig为空。");
        }
        return false;
    }

    /**
     * 加载一个模板并放入模板集合
     *
     * @param templates 模板集合
     * @param pkvalue   模板id
     * @return
     */
    private Map<Object, Object> getOnePlun(Map<Object, Object> templates, Object pkvalue) {
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(pkvalue,
                "cvp_template");
        OcrPlanTemplateField planConfig = getPlanConfig(templateObj);
        Object id = templateObj.getPkValue();
        templates.put(id, planConfig);
        return templates;
    }

    /**
     * 获得方案明细json数据
     *
     * @param templateObj 模板DynamicObject
     * @return
     */
    private OcrPlanTemplateField getPlanConfig(DynamicObject templateObj) {
        //name 为本地化字段  获取当前语言的名称
        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        String infoStr = (String) templateObj.get("temptageinfo");
        TemplateDistInfo templateDistInfo = JSON.parseObject(infoStr, TemplateDistInfo.class);
        DistinguishPos distPos = templateDistInfo.getDistinguishPos();
        //识别区域
        List<Text> texts = distPos.getRecognitionArea();
        List<Table> tables = distPos.getTable();
        List<String> distinguishFields = new ArrayList<>(10);
        List<Map<String, String>> value = new ArrayList<>(10);
        for (Text text : texts) {
            List<String> nameList = text.getNameList();
            if (nameList == null || nameList.isEmpty()) {
                setFieldsMap(distinguishFields, value, text.getFieldName());
            } else {
                for (String name : nameList) {
                    setFieldsMap(distinguishFields, value, name);
                }
            }
        }
        for (Table table : tables) {
            String tableName = table.getTableName();
            List<String> tableListName = table.getTableListName();
            for (String columnName : tableListName) {
                Map<String, String> fieldValueMap = new HashMap<>(tableListName.size());
                fieldValueMap.put(tableName + "." + columnName, "");
                value.add(fieldValueMap);
                //规则=表格名称+“.” +表格列名称
                distinguishFields.add(tableName + "." + columnName);
            }
        }
        return new OcrPlanTemplateField(templateName, value, distinguishFields);
    }

    /**
     * map中设置值
     *
     * @param distinguishFields
     * @param value
     * @param name
     */
    private void setFieldsMap(List<String> distinguishFields, List<Map<String, String>> value, String name) {
        Map<String, String> fieldValueMap = new HashMap<>(2);
        fieldValueMap.put(name, "");
        value.add(fieldValueMap);
        distinguishFields.add(name);
    }


    /**
     * 获得选择的业务对象上的字段
     *
     * @return List<Map<String, String>> {name->value} name=字段key,value=字段显示名
     */
    private List<Map<String, String>> getObjInfoList() {
        MainEntityType businessObjType = getBusinessObjType();
        List<Map<String, String>> businessFields = null;
        if (businessObjType != null) {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> catalogs = helper.getFilterColumns(businessObjType, false);
            businessFields = createBusinessFields("cvp_plan", businessObjType.getName(), catalogs);
        }
        return businessFields;
    }

    /**
     * 获取选择的业务对象中指定类型的字段
     *
     * @param entityNumber
     * @param businessObjName
     * @param listNodes
     * @return List<Map < String, String>> 标准的业务对象字段map集合
     */
    private List<Map<String, String>> createBusinessFields(String entityNumber, String businessObjName, List<Map<String, Object>> listNodes) {
        if (listNodes == null) {
            return Collections.emptyList();
        }
        List<Map<String, String>> list = new ArrayList<>(listNodes.size());
        for (Map<String, Object> map : listNodes) {
            int fieldType = (Integer) map.get("fieldType");
            // 按字段类型过滤
            if (fieldType == -9 || fieldType == 3 || fieldType == 4 || fieldType == 91 || fieldType == 93) {
                String entryEntity = (String) map.get("entryEntity");
                String fieldName = (String) map.get("fieldName");
                String fieldCaption = (String) map.get("fieldCaption");
                String key = fieldName;
                // 有分录且非基础单据的字段显示分录的path
                if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity) && !businessObjName.equals(entryEntity)) {
                    key = entryEntity + '.' + fieldName;
                }
                Map<String, String> bussinesMap = new LinkedHashMap<>(2);
                bussinesMap.put(key, fieldCaption);
                list.add(bussinesMap);
            }
        }
        return list;
    }

    private MainEntityType getBusinessObjType() {
        DynamicObject target = (DynamicObject) getModel().getValue("businessobject");
        if (target == null) {
            return null;
        }
        // The selected business object's primary key is an entity number, so its metadata can be
        // fetched from the entity metadata cache.
        String entityNumber = (String) target.getPkValue();
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * Loads the source plan by the "billId" parameter and sets the new number to the source number
     * plus the localized "-copy" suffix.
     */
    private void copy(IFormView view, IDataModel model) {
        Long billId = (Long) view.getFormShowParameter().getCustomParam("billId");
        String entyName = model.getDataEntityType().getName();
        DynamicObject ocrSchema = BusinessDataServiceHelper.loadSingle(billId, entyName);
        String copyStr = ResManager.loadKDString("-copy", "OcrPlanPlugin_0", MARK_CVP, new Object[0]);
        Object code = ocrSchema.get("number");
        this.getModel().setValue("number", code + copyStr);
    }

    /**
     * 根据方案的识别配置项设置页面：
     * 当前模板下拉选项值， 识别关联配置的识别关联下拉选项值，业务字段下拉选项值
     * 只保留模板当前仍存在的识别字段的配置
     *
     * @param view
     * @param plan
     */
    private void setPlanCustom(IFormView view, DynamicObject plan) {
        boolean useClsFlag = (boolean) view.getModel().getValue("useclassifier");
        log.info(useClsFlag ? "组合识别器配置项生效." : "模板非组合识别器配置项生效.");
        Object planConfigObj = plan.get("templateconfig");
        JSONObject templates = (planConfigObj != null) ? JSON.parseObject(planConfigObj.toString()) : new JSONObject();
        Map<String, Object> newTemplate = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : templates.entrySet()) {
            JSONObject oldConfigJson = (JSONObject) entry.getValue();
            OcrPlanTemplateField oldConfig = JSON.parseObject(oldConfigJson.toString(), OcrPlanTemplateField.class);
            List<String> oldFields = oldConfig.getDistinguishFields();
            List<Map<String, String>> oldValue = oldConfig.getValue();
            DynamicObject templateObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(entry.getKey()), "cvp_template");
            OcrPlanTemplateField currenPlanConfig = getPlanConfig(templateObj);
            //当前识别字段
            List<String> currenFields = currenPlanConfig.getDistinguishFields();
            //两者的交集才保持
            List<String> retainKey = oldFields.stream().filter(currenFields::contains).collect(Collectors.toList());
            // Each mapping is a one-entry map, so its first key is the recognized field it belongs
            // to.
            List<Map<String, String>> retainValue = oldValue.stream().filter((m) -> retainKey.contains(m.keySet().toArray()[0])).collect(Collectors.toList());
            OcrPlanTemplateField field = new OcrPlanTemplateField(currenPlanConfig.getName(), retainValue, currenFields);
            newTemplate.put(entry.getKey(), field);
        }
        //更新pageCache数据
        if (!newTemplate.isEmpty()) {
            setPageConfig(useClsFlag, JSON.toJSONString(newTemplate));
        }
        //更新识别配置项
        getModel().setValue("templateconfig", JSON.toJSONString(newTemplate));
        getModel().setDataChanged(false);
        setPlanCustomByModel(view, getModel(), true);
    }

    /**
     * 设置pageCache的数据
     *
     * @param useClsFlag true:组合识别器配置 false:模板配置
     * @param configStr  值
     */
    private void setPageConfig(boolean useClsFlag, String configStr) {
        IPageCache pageCache = this.getView().getPageCache();
        String planConfigStr = pageCache.get(KEY_PAGECACHE_PLANCONFIG);
        //识别配置json字符串
        JSONObject jsonObject = null;
        if (StringUtils.isNotEmpty(planConfigStr)) {
            jsonObject = JSON.parseObject(planConfigStr);
        } else {
            jsonObject = new JSONObject();
        }
        jsonObject.put((!useClsFlag ? KEY_PAGECACHE_TEMPLATECONFIG : KEY_PAGECACHE_CLSCONFIG), configStr);
        pageCache.put(KEY_PAGECACHE_PLANCONFIG, jsonObject.toJSONString());
    }

    /**
     * 配置项操作：1）模板选择项改变 2）当前模板下拉选择  3）选择模板模式
     *
     * @param view
     * @param model
     * @param genCurrentTemp 是否设置当前模板下拉选项 业务对象变化只需要改变识别关联下拉选项值
     */
    private void setPlanCustomByModel(IFormView view, IDataModel model, boolean genCurrentTemp) {
        //获取业务字段和方案以及所有模板信息
        Map<Object, Object> templates = queryBusinessAndTemplate(model);
        //更新模板识别配置项和业务字段 genCurrentTemp 是否设置当前模板下拉选项
        paddingEntity(view, templates, genCurrentTemp);
        Map<String, Object> map = genEntry(templates);
        // With no business object nothing below runs, so the combos and grid stay as they were;
        // with no usable current template only the two grid combos are emptied.
        if (map.get(MARK_BUSINESSLIST) != null) {
            if (map.get(MARK_DISTINGUISHFIELDS) != null) {
                //识别字段和业务字段下拉选项赋值
                setEntryComboEdit((List<String>) map.get(MARK_DISTINGUISHFIELDS), (List<Map<String, Object>>) map.get(MARK_BUSINESSLIST));
                //识别字段赋值
                fillInValue((List<String>) map.get(MARK_DISTINGUISHFIELDS));
                updateModelPlanConfig(templates);
            } else {
                clearComboEdit();
            }
        }
    }

    /**
     * 清空选项
     */
    private void clearComboEdit() {
        // Empties the options of both grid columns without touching the rows.
        ComboEdit recfiled = (ComboEdit) this.getView().getControl(KEY_RECFILED);
        ComboEdit businessfield = (ComboEdit) this.getView().getControl(KEY_BUSINESSFILED);
        recfiled.setComboItems(new ArrayList<>());
        businessfield.setComboItems(new ArrayList<>());
    }

    /**
     * 更新识别配置项 model的value属性  模板选择改变或者 方案单业务对象改变 识别配置项处于适配
     *
     * @param templates
     */
    private void updateModelPlanConfig(Map<Object, Object> templates) {
        Object value = getModel().getValue("templateconfig");
        boolean useClsFlag = (boolean) getModel().getValue("useclassifier");
        if (templates == null || templates.isEmpty()) {
            return;
        }
        //最新的模板都在这里
        String tempStr = getPlanConfigByNewTemplates(templates);
        if (value == null || StringUtils.isEmpty(value.toString())) {
            setPageConfig(useClsFlag, tempStr);
        } else {
            //识别配置项中的旧模板对应值
            JSONObject jsonObject = JSON.parseObject(value.toString());
            //去掉业务字段以后的对应值
            JSONObject dbJsonObject = JSON.parseObject(tempStr);
            //判断是新增的模板还是原本就有得
            Set<String> dbKey = dbJsonObject.keySet();
            //结果对象
            JSONObject resultObj = new JSONObject();
            if (!dbKey.isEmpty()) {
                //原本没有模板添加默认值，原本有的取旧值
                dbKey.forEach((k) -> {
                    if (jsonObject.get(k) == null) {
                        resultObj.put(k, dbJsonObject.get(k));
                    } else {
                        resultObj.put(k, jsonObject.get(k));
                    }
                });
            }
            //获得缓存中的信息
            tempStr = getFromPageCache(useClsFlag, resultObj);
            //缓存中存的一份
            setPageConfig(useClsFlag, tempStr);
        }
        // Writes the result to the model and clears the changed flag, so a redraw does not make
        // the form dirty.
        getModel().setValue("templateconfig", tempStr);
        getModel().setDataChanged(false);
    }

    /**
     * 从pageCache中获得模板或者组合识别器对应的识别配置项数据
     *
     * @param useClsFlag 组合识别器 标识
     * @param resultObj
     * @return
     */
    private String getFromPageCache(boolean useClsFlag, JSONObject resultObj) {
        IPageCache pageCache = this.getView().getPageCache();
        String planConfigStr = pageCache.get(KEY_PAGECACHE_PLANCONFIG);
        //识别配置json字符串
        JSONObject jsonObject = null;
        if (StringUtils.isNotEmpty(planConfigStr)) {
            jsonObject = JSON.parseObject(planConfigStr);
        } else {
            jsonObject = new JSONObject();
        }
        String cacheStr = jsonObject.getString((!useClsFlag ? KEY_PAGECACHE_TEMPLATECONFIG : KEY_PAGECACHE_CLSCONFIG));
        JSONObject cacheObj = JSONObject.parseObject(cacheStr);
        JSONObject resObj = new JSONObject();
        if (cacheObj != null) {
            resultObj.keySet().forEach((k) -> {
                //缓存中没有的取传入值，有的取缓存值
                if (cacheObj.get(k) == null) {
                    resObj.put(k, resultObj.get(k));
                } else {
                    resObj.put(k, cacheObj.get(k));
                }
            });
            return resObj.toJSONString();
        }
        return resultObj.toJSONString();
    }

    /**
     * 获取设置识别配置数据
     *
     * @param templates
     * @return String 可直接保存到设置的识别配置项中 去掉了业务字段
     */
    private String getPlanConfigByNewTemplates(Map<Object, Object> templates) {
        Map<Object, Object> tempMap = new HashMap<>(templates.size() - 1);
        templates.forEach((k, v) -> {
            if (!"businessFields".equals(k)) {
                tempMap.put(k, v);
            }
        });
        return JSON.toJSONString(tempMap);
    }

    /**
     * 返回模板字段数据
     *
     * @param model
     * @return
     */
    private Map<Object, Object> queryBusinessAndTemplate(IDataModel model) {
        Map<Object, Object> templates = new HashMap<>(16);
        //设置业务对象下拉选项值
        List<Map<String, String>> objInfoList = getObjInfoList();
        templates.put("businessFields", objInfoList);
        //设置当前模板下拉选项
        getAllTemplate(model, templates);
        return templates;
    }

    /**
     * 获得当前选择的所有模板
     *
     * @param model
     * @param templates
     */
    private void getAllTemplate(IDataModel model, Map<Object, Object> templates) {
        boolean useClassifierFlag = (boolean) model.getValue("useclassifier");
        // In classifier mode the rows are template objects or id-only stubs, so their own primary
        // key is the template id. In base mode each row is a multi-select entry whose template
        // sits in "fbasedataid".
        DynamicObjectCollection rows = useClassifierFlag ? getAllTemplateByClassifierBase(model) :
                (DynamicObjectCollection) model.getValue("choosetemplatebase");
        if (rows != null && !rows.isEmpty()) {
            for (DynamicObject base : rows) {
                getOnePlun(templates, useClassifierFlag ? base.getPkValue() : base.getDynamicObject("fbasedataid").getPkValue());
            }
        }
    }

    /**
     * 获得当前组合识别器绑定的模板，如果已经编辑过识别模板则读取模板配置项数据
     *
     * @param model
     */
    private DynamicObjectCollection getAllTemplateByClassifierBase(IDataModel model) {
        DynamicObject classifier = (DynamicObject) model.getValue("classifier");
        String planConfigStr = (String) model.getValue("templateconfig");
        boolean useClsFlag = (boolean) model.getValue("useclassifier");
        if (useClsFlag && classifier != null) {
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            DynamicObject classifierDBObj = BusinessDataServiceHelper.
                    loadSingle(classifier.getPkValue(), classifier.getDynamicObjectType());
            if (classifierDBObj != null && !"C".equals(classifierDBObj.getString("status"))) {
                JSONObject configObj = JSON.parseObject(planConfigStr);
                Set<String> keys = configObj != null ? configObj.keySet() : Collections.emptySet();
                if (!keys.isEmpty()) {
                    DynamicObject dynamicObject = null;
                    for (String templateId : keys) {
                        dynamicObject = BusinessDataServiceHelper.newDynamicObject("cvp_cls_info");
                        dynamicObject.set("id", Long.parseLong(templateId));
                        dynamicObjects.add(dynamicObject);
                    }
                    return dynamicObjects;
                }
            }
            // Reads the template rows from the classifier value held in the model, not from the
            // freshly loaded copy.
            classifier.getDynamicObjectCollection("template_infos").forEach((obj) -> {
                if (obj != null && obj.getDynamicObject("included_template") != null) {
                    dynamicObjects.add(obj.getDynamicObject("included_template"));
                }
            });
            return dynamicObjects;
        }
        return null;
    }

    /**
     * 当前模板下拉选项设置
     *
     * @param view
     * @param comboKey 下拉控件key
     * @param config   模板配置
     */
    private void setComboEdit(IFormView view, String comboKey, JSONObject config) {
        List<ComboItem> comboItems = createComboItem(config);
        ComboEdit ocrtemplate = (ComboEdit) view.getControl(comboKey);
        if (comboItems == null || !comboItems.isEmpty()) {
            ocrtemplate.setComboItems(comboItems);
        } else {
            ocrtemplate.setComboItems(new ArrayList<>());
        }
        if (comboItems != null && !comboItems.isEmpty()) {
            ComboItem c = comboItems.get(0);
            getModel().setValue("currenttemplatenum", c.getValue());
            view.getModel().setDataChanged(false);
        }
    }

    /**
     * Each config entry becomes one option: the caption is the template name from the serialized
     * OcrPlanTemplateField, and the value is its template id key. A null config gives no options.
     */
    private List<ComboItem> createComboItem(JSONObject config) {
        if (config == null) {
            return Collections.emptyList();
        }
        List<ComboItem> list = new ArrayList<>(config.size());
        Set<Map.Entry<String, Object>> entries = config.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            ComboItem comboItem = new ComboItem();
            OcrPlanTemplateField planTemplateField = JSON.parseObject(entry.getValue().toString(), OcrPlanTemplateField.class);
            comboItem.setCaption(new LocaleString(planTemplateField.getName()));
            comboItem.setValue(entry.getKey());
            list.add(comboItem);
        }
        return list;
    }

    /**
     * 选择业务模板的之后设置默认选中值、当前识别下拉选项、重置识别配置
     */
    private void paddingEntity(IFormView view, Map<Object, Object> templates, boolean genCurrentTemp) {
        if (!genCurrentTemp) {
            log.info("不需要处理当前模板下拉数据。。");
            return;
        }
        boolean useClsFlag = (boolean) view.getModel().getValue("useclassifier");
        DynamicObjectCollection templateobjCollect = (DynamicObjectCollection) view.getModel().getValue("choosetemplatebase");
        // Evaluated in both modes; outside classifier mode it returns null and only the first part
        // of the condition matters.
        DynamicObjectCollection allTemplateByClassifierBase = getAllTemplateByClassifierBase(view.getModel());
        if ((!useClsFlag && (templateobjCollect == null || templateobjCollect.isEmpty())) ||
                (useClsFlag && (allTemplateByClassifierBase == null || allTemplateByClassifierBase.isEmpty()))) {
            log.info("对应的模板为空。。。清空下拉内容。");
            getModel().deleteEntryData(KEY_ENTRYENTITY);
            getModel().setValue("currenttemplatenum", "");
        }
        //设置当前模板下拉
        genCurrentTemplateCombo(view, templates);
    }

    /**
     * 模板名称对应的识别字段、业务字段、当前模板下拉选中信息
     *
     * @param templates
     * @return
     */
    private Map<String, Object> genEntry(Map<Object, Object> templates) {
        Map<String, Object> resultMap = new HashMap<>();
        Object value = getModel().getValue("currenttemplatenum");
        OcrPlanTemplateField templateField = null;
        List<String> distinguishFields = null;
        List<Map<String, Object>> businessList = (List<Map<String, Object>>) templates.get("businessFields");
        resultMap.put(MARK_BUSINESSLIST, businessList);
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            templateField = (OcrPlanTemplateField) templates.get(Long.parseLong(value.toString()));
            if (templateField != null) {
                distinguishFields = templateField.getDistinguishFields();
                resultMap.put(MARK_DISTINGUISHFIELDS, distinguishFields);
            }
        }
        return resultMap;
    }

    /**
     * 识别配置分录赋值：
     * 优先取缓存中当前模板的识别配置项，没有时按识别字段逐行创建分录
     */
    private void fillInValue(List<String> distinguishFields) {
        if (distinguishFields != null && !distinguishFields.isEmpty()) {
            //先清空
            this.getModel().deleteEntryData(KEY_ENTRYENTITY);
            //识别配置json字符串
            String planConfig = getView().getPageCache().get(KEY_PAGECACHE_PLANCONFIG);
            JSONObject totalConfigObj = JSON.parseObject(planConfig);
            boolean useClsFlag = (boolean) this.getModel().getValue("useclassifier");
            String planConfigStr = "";
            if (totalConfigObj != null) {
                if (!useClsFlag) {
                    planConfigStr = totalConfigObj.getString(KEY_PAGECACHE_TEMPLATECONFIG);
                } else {
                    planConfigStr = totalConfigObj.getString(KEY_PAGECACHE_CLSCONFIG);
                }
            }
            //识别配置项和业务字段值
            List<Map<String, String>> value = new ArrayList<>();
            //已经选中的模板id
            Object currentTempId = this.getModel().getValue("currenttemplatenum");
            if (!StringUtils.isEmpty(planConfigStr)) {
                JSONObject jsonObject = JSON.parseObject(planConfigStr);
                // currentTempId is set here because genEntry supplies recognized fields only after
                // reading a non-empty current template.
                Object planConfigObj = jsonObject.get(currentTempId.toString());
                if (planConfigObj != null) {
                    OcrPlanTemplateField templateField = JSON.parseObject(planConfigObj.toString(), OcrPlanTemplateField.class);
                    value = templateField.getValue();
                    getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, value.size());
                }
            }
            if (value.isEmpty()) {
                //创建分录
                this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, distinguishFields.size());
            }
            int count = !value.isEmpty() ? value.size() : distinguishFields.size();
            //填充分录数据
            for (int i = 0; i < count; i++) {
                if (!value.isEmpty()) {
                    Map<String, String> map = value.get(i);
                    for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, String> next = iterator.next();
                        this.getModel().setValue(KEY_RECFILED, next.getKey(), i);
                        this.getModel().setValue(KEY_BUSINESSFILED, next.getValue(), i);
                        // The changed flag is cleared after every write, so filling the grid never
                        // leaves the form marked as edited.
                        getModel().setDataChanged(false);
                    }
                } else {
                    this.getModel().setValue(KEY_RECFILED, distinguishFields.get(i), i);
                    this.getModel().setValue(KEY_BUSINESSFILED, "", i);
                    getModel().setDataChanged(false);
                }
            }
        }

    }

    /**
     * 设置识别配置及识别关联配置
     *
     * @param distinguishFields
     */
    private void setEntryComboEdit(List<String> distinguishFields, List<Map<String, Object>> businessList) {
        ComboEdit recfiled = (ComboEdit) this.getView().getControl(KEY_RECFILED);
        ComboEdit businessfield = (ComboEdit) this.getView().getControl(KEY_BUSINESSFILED);
        //设置识别字段属性
        List<ComboItem> distList = new ArrayList<>(distinguishFields.size());
        for (String disStr : distinguishFields) {
            ComboItem disComboItem = new ComboItem();
            disComboItem.setCaption(new LocaleString(disStr));
            disComboItem.setValue(disStr);
            distList.add(disComboItem);
        }
        recfiled.setComboItems(distList);
        //设置业务字段属性
        List<ComboItem> busList = new ArrayList<>(businessList.size());
        for (Map<String, Object> map : businessList) {
            for (Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> next = iterator.next();
                ComboItem busComboItem = new ComboItem();
                busComboItem.setCaption(new LocaleString(next.getValue().toString()));
                busComboItem.setValue(next.getKey());
                busList.add(busComboItem);
            }
        }
        businessfield.setComboItems(busList);
    }

    /**
     * 当前模板默认赋值
     *
     * @param view
     * @param templates
     */
    private void genCurrentTemplateCombo(IFormView view, Map<Object, Object> templates) {
        Map<Object, Object> tempMap = new HashMap<>();
        //设置当前模板下拉选项值
        if (templates != null && templates.size() > 0) {
            Map<Object, Object> tMap = new HashMap<>(templates.size() - 1);
            templates.forEach((k, v) -> {
                if (!"businessFields".equals(k)) {
                    tMap.put(k, v);
                }
            });
            tempMap.putAll(tMap);
        }
        if (tempMap.size() > 0) {
            setComboEdit(view, "currenttemplatenum", JSON.parseObject(JSON.toJSONString(tempMap)));
        } else {
            ComboEdit ocrtemplate = (ComboEdit) view.getControl("currenttemplatenum");
            ocrtemplate.setComboItems(new ArrayList<>());
        }

    }
}
