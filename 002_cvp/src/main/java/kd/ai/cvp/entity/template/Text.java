/*
 * Holds one recognition area's field name, or the several names that one area is split into.
 */
package kd.ai.cvp.entity.template;

import java.util.List;

/**
 * 普通识别区域字段: 字段名, 或一个区域拆出的多个字段名
 */
public class Text {
    private String fieldName;
    /**
     * When this list is non-null and non-empty, the template field service uses these names and
     * ignores fieldName.
     */
    private List<String> nameList;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<String> getNameList() {
        return nameList;
    }

    public void setNameList(List<String> nameList) {
        this.nameList = nameList;
    }
}
