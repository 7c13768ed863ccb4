/*
 * Bundles the filters for a search query with the fields to return. Both are fixed at
 * construction.
 */
package kd.ai.cvp.entity.es;

import java.util.List;

/**
 * ES 查询参数: 过滤条件与返回字段
 */
public class OcrESQueryParam {
    private List<OcrESFilterEntity> filters;
    private String[] returnFields;

    /**
     * Stores the list and array it is given without copying, so the caller's later changes show
     * through.
     */
    public OcrESQueryParam(List<OcrESFilterEntity> filters, String[] returnFields) {
        this.filters = filters;
        this.returnFields = returnFields;
    }

    public List<OcrESFilterEntity> getFilters() {
        return filters;
    }

    public String[] getReturnFields() {
        return returnFields;
    }
}
