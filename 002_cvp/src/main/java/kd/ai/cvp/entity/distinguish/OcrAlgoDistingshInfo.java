/*
 * Holds the reply of the recognition algorithm. requestId identifies the call, description
 * explains any error, and the nested AlgoData holds the recognition payload.
 */
package kd.ai.cvp.entity.distinguish;

/**
 * 识别算法返回结果: errorCode 为 0 时 data.ocrResult 为识别数据
 */
public class OcrAlgoDistingshInfo {
    private String requestId;
    private String description;
    private AlgoData data;
    /**
     * With the no-arg constructor this stays 0 until set, which is the value the class comment
     * treats as success.
     */
    private int errorCode;

    /**
     * All references start null, so data may be null when a reply omits it.
     */
    public OcrAlgoDistingshInfo() {
    }

    /**
     * Sets the fields in a different order from how they are declared. errorCode comes last.
     */
    public OcrAlgoDistingshInfo(String requestId, String description, AlgoData data, int errorCode) {
        this.requestId = requestId;
        this.description = description;
        this.data = data;
        this.errorCode = errorCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AlgoData getData() {
        return data;
    }

    public void setData(AlgoData data) {
        this.data = data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
