/*
 * Holds one search filter as a field name and the value to match, both fixed by the constructor.
 */
package kd.ai.cvp.entity.es;

/**
 * ES 查询过滤条件: 字段与匹配值
 */
public class OcrESFilterEntity {
    private String filterKey;
    private String filterValue;

    public OcrESFilterEntity(String filterKey, String filterValue) {
        this.filterKey = filterKey;
        this.filterValue = filterValue;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public String getFilterValue() {
        return filterValue;
    }
}
