/*
 * Describes one template inside a recognition plan. It holds the template name, a list of field
 * mappings and the list of recognition field names, all settable after construction.
 */
package kd.ai.cvp.entity;

import java.util.List;
import java.util.Map;

/**
 * 识别方案中单个模板的字段配置: 模板名称, 识别字段与业务字段的映射, 识别字段
 */
public class OcrPlanTemplateField {
    private String name;
    /**
     * Each map in the list is one mapping entry. This class does not restrict the keys each map
     * uses.
     */
    private List<Map<String, String>> value;
    private List<String> distinguishFields;

    /**
     * Leaves all three fields null until the setters are called, so callers that read them must
     * handle null lists.
     */
    public OcrPlanTemplateField() {
    }

    /**
     * Stores the given lists by reference, so later changes by the caller show through this
     * object.
     */
    public OcrPlanTemplateField(String name, List<Map<String, String>> value, List<String> distinguishFields) {
        this.name = name;
        this.value = value;
        this.distinguishFields = distinguishFields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, String>> getValue() {
        return value;
    }

    public void setValue(List<Map<String, String>> value) {
        this.value = value;
    }

    public List<String> getDistinguishFields() {
        return distinguishFields;
    }

    public void setDistinguishFields(List<String> distinguishFields) {
        this.distinguishFields = distinguishFields;
    }
}
