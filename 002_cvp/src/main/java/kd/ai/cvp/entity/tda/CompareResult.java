/*
 * Models a comparison-result query response: an int error code, zero until set, and one
 * CompareData entry for the task.
 */
package kd.ai.cvp.entity.tda;

/**
 * 查询比对结果的响应（/vrsp/doc/queryCompareDataByTaskId）
 */
public class CompareResult {

    private int errorCode;

    private CompareData data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public CompareData getData() {
        return data;
    }

    public void setData(CompareData data) {
        this.data = data;
    }
}
