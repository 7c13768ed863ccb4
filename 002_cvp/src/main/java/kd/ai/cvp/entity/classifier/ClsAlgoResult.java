/*
 * Holds the reply of the classification algorithm. errorCode and description report the outcome,
 * and the nested ClsAlgoResultData holds the classification payload.
 */
package kd.ai.cvp.entity.classifier;

/**
 * @description  分类算法(/template/classify)返回结果
 *
 */
public class ClsAlgoResult {
    private int errorCode;
    private String description;
    /**
     * Typed as ClsAlgoResultData, so the reply's data is read as that class and not as a generic
     * map.
     */
    private ClsAlgoResultData data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ClsAlgoResultData getData() {
        return data;
    }

    public void setData(ClsAlgoResultData data) {
        this.data = data;
    }
}
