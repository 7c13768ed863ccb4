/*
 * Wraps one extracted field value as a string; these values fill the maps of an import request.
 */
package kd.ai.cvp.entity.ie;

/**
 * 导入单据的一个提取字段值
 */
public class TieImportExtractResult {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
