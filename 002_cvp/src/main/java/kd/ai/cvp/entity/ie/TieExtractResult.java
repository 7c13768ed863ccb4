/*
 * Models the response of an extraction-result query: a numeric error code and a list of per-task
 * TieExtractData entries. The error code is zero until set and the list is null until set.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 查询提取结果的响应（/vrsp/tie/queryTieDataByTaskIds）
 */
public class TieExtractResult {

    private int errorCode;

    private List<TieExtractData> data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<TieExtractData> getData() {
        return data;
    }

    public void setData(List<TieExtractData> data) {
        this.data = data;
    }
}
