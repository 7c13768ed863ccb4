/*
 * Prepares full-text sync for a business entity and every basedata entity it references. For a
 * plan, it records each entity in cvp_plan_syn_business, skipping ones already recorded. It then
 * creates default data_sync_config records, tagged with region and businesstype "cvpsearch", for
 * entities that have none. saveDtsCfg is the entry point, and its order matters: entity discovery
 * comes first, then the plan links, then the lookup of existing configs, then batch creation of
 * the missing ones.
 */
package kd.ai.cvp.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.cvp.common.OcrDtsCommon;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DtsManage {

    private static Log log = LogFactory.getLog(DtsManage.class);

    /**
     * createSynBusiness receives a new list copy, so the names it removes as already linked are
     * still considered for sync configs below.
     */
    public static void saveDtsCfg(long planId, String businessTypeStr) {
        //获取需要同步数据的 entity
        Set<String> entityNames = getEntityNames(businessTypeStr);
        log.info(String.format("业务对象同步配置 start: plan: %s,entityNames : %s", planId, entityNames));
        createSynBusiness(planId, entityNames.stream().collect(Collectors.toList()));
        log.info("DTS start 准备同步配置 entityNames : " + entityNames);
        //判断已存在的 entity
        Set<String> exitsNames = getExitDtsCfgAllByEntityNames(entityNames);
        //排除已经存在的同步配置
        entityNames.removeAll(exitsNames);
        log.info("DTS start 增量更新: entityNames :" + entityNames);
        //为每个需要配置的实体添加默认同步配置 实体ID ,编码Number,名称Name字段
        if (entityNames.size() > 0) {
            log.info("方案同步配置 start: entityNames :" + entityNames);
            List<String> collect = entityNames.stream().collect(Collectors.toList());
            bachCreateDefaultBaseDts(collect);
        }
    }

    /**
     * Returns the entity numbers that already have a "cvpsearch" sync config, ignoring the enable
     * flag, unlike isExitDtsCfg.
     */
    public static Set<String> getExitDtsCfgAllByEntityNames(Set<String> entityNames) {
        String selectFields = String.join(",", Arrays.asList("id", "entitynumber", "region"));
        QFilter filter = new QFilter("entitynumber", "in", entityNames)
                .and("businesstype", "=", "cvpsearch")
                .and("region", "=", "cvpsearch");
        QFilter[] filters = {filter};
        DynamicObjectCollection objs = QueryServiceHelper.query(
                "data_sync_config",
                selectFields,
                filters
        );
        Set<String> exitEntityNames = objs.stream()
                .map(o -> o.getString("entitynumber"))
                .collect(Collectors.toSet());
        return exitEntityNames;
    }

    /**
     * Counts only enabled configs with the default enable value in the "cvpsearch" business type
     * and region.
     */
    public static boolean isExitDtsCfg(String entityName) {
        QFilter filter = new QFilter("entitynumber", "=", entityName)
                .and("businesstype", "=", "cvpsearch")
                .and("enable", "=", OcrDtsCommon.DtsKey.DEFAULT_ENABLE)
                .and("region", "=", "cvpsearch");
        QFilter[] filters = {filter};


        return QueryServiceHelper.exists("data_sync_config", filters);
    }

    /**
     * Collects the entity itself first, then the types of basedata fields in its header and in its
     * entries. Nested entries inside entries are not walked. The LinkedHashSet keeps that order
     * and drops duplicates, so a basedata type used in both header and entry appears once. A null
     * or empty name gives an empty set.
     */
    public static Set<String> getEntityNames(String businessTypeString) {
        Set<String> entityNames = new LinkedHashSet<>(2);
        if (StringUtils.isNotEmpty(businessTypeString)) {
            entityNames.add(businessTypeString);
            DataEntityPropertyCollection props = MetadataServiceHelper.getDataEntityType(businessTypeString).getProperties();
            for (IDataEntityProperty prop : props) {
                if (prop instanceof BasedataProp) {
                    String basedataName = ((BasedataProp) prop).getComplexType().getName();
                    entityNames.add(basedataName);
                    continue;
                }

                if (prop instanceof EntryProp) {
                    DataEntityPropertyCollection entryProps = ((EntryType) ((EntryProp) prop).getItemType()).getProperties();
                    for (IDataEntityProperty p : entryProps) {
                        if (p instanceof BasedataProp) {
                            String basedataName = ((BasedataProp) p).getComplexType().getName();
                            entityNames.add(basedataName);
                        }
                    }

                }

            }
        }
        return entityNames;
    }

    public static void bachCreateDefaultBaseDts(List<String> entityNames) {
        ArrayList<DynamicObject> objs = new ArrayList<>(entityNames.size());
        // One id is generated per name, paired by index. Entities without a "name" property yield
        // null and are skipped, so their ids go unused.
        long[] pkIds = DB.genLongIds("data_sync_config", entityNames.size());
        for (int i = 0; i < pkIds.length; i++) {
            DynamicObject object = insertOneDefault(pkIds[i], entityNames.get(i));
            if (object != null) {
                objs.add(object);
            }
        }
        DynamicObject[] dynamicObjects = objs.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * Removes already linked entity numbers from the given list itself before inserting, so the
     * caller's list is changed. When every entity is already linked, nothing is saved.
     */
    public static void createSynBusiness(long planId, List<String> entityNames) {

        QFilter f = new QFilter("plannumber", "=", planId);
        DynamicObjectCollection exits = QueryServiceHelper.query("cvp_plan_syn_business", "entitynumber", new QFilter[]{f});
        exits.stream().forEach(o -> entityNames.remove(o.getString("entitynumber")));
        if (!entityNames.isEmpty()) {
            ArrayList<DynamicObject> objs = new ArrayList<>(entityNames.size());
            long[] pkIds = DB.genLongIds("cvp_plan_syn_business", entityNames.size());
            for (int i = 0; i < pkIds.length; i++) {
                DynamicObject object = createSynBusinessDO(pkIds[i], planId, entityNames.get(i));
                objs.add(object);
            }
            DynamicObject[] dynamicObjects = objs.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    /**
     * The entity fields are worked out in createDtsDO from the entity's own id, number and name
     * properties.
     */
    public static DynamicObject insertOneDefault(Object id, String entityName) {
        return createDtsDO(id, entityName, ",id,number,name,", OcrDtsCommon.DtsKey.DEFAULT_ENABLE);
    }

    /**
     * Builds an unsaved sync config for full-text destination. It returns null when the entity has
     * no "name" property. entityfields lists the present keys between commas; for example, an
     * entity with id and name but no number gives ",id,name,".
     */
    public static DynamicObject createDtsDO(Object id, String entityNumber, String fields, boolean enable) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("data_sync_config");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        StringBuilder entityFields = new StringBuilder(",");
        if (entityType.getProperty("id") != null) {
            entityFields.append("id,");
        }
        if (entityType.getProperty("number") != null) {
            entityFields.append("number,");
        }
        if (entityType.getProperty("name") != null) {
            entityFields.append("name,");
            if (entityFields.capacity() <= 1) {
                entityFields = null;
            }
            dynamicObject.set("id", id);
            dynamicObject.set("destinationtype", "fulltext");
            dynamicObject.set("timingsequence", "");
            dynamicObject.set("region", "cvpsearch");
            dynamicObject.set("businesstype", "cvpsearch");
            dynamicObject.set("mappingrule", "");
            dynamicObject.set("enable", enable);
            dynamicObject.set("entitynumber", entityNumber);
            dynamicObject.set("entityfields", entityFields != null ? entityFields.toString() : "");
            return dynamicObject;
        }
        return null;
    }

    public static DynamicObject createSynBusinessDO(Object id, Object planId, String entityNumber) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("cvp_plan_syn_business");
        dynamicObject.set("id", id);
        dynamicObject.set("entitynumber", entityNumber);
        dynamicObject.set("plannumber", planId);
        // The creator is stored as the current user id converted to a string, and the create date
        // is the server's current time.
        dynamicObject.set("creatorid", String.valueOf(RequestContext.get().getCurrUserId()));
        dynamicObject.set("createdate", new Date());
        return dynamicObject;

    }
}
