/*
 * Holds one extraction scheme's link settings: its name, a list of maps that tie extraction field
 * codes to business fields, and a list of maps that describe the extraction fields. All the maps
 * are plain string-to-string, so their key names are not checked here, and both lists are null
 * until set.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;
import java.util.Map;

/**
 * 一个提取方案的关联设置
 */
public class TieRelateConfigField {

    /**
     * 提取方案名称
     */
    private String name;

    /**
     * 提取字段编码 -> 业务字段
     */
    private List<Map<String, String>> value;

    /**
     * 提取字段（extractName, extractNumber）
     */
    private List<Map<String, String>> extractFields;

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

    public List<Map<String, String>> getExtractFields() {
        return extractFields;
    }

    public void setExtractFields(List<Map<String, String>> extractFields) {
        this.extractFields = extractFields;
    }
}
