/*
 * Holds the common reply of the algorithm service. Callers check errorCode first, and data holds
 * the interface payload as an untyped Object that they must cast or convert themselves.
 */
package kd.ai.cvp.entity;

/**
 * 算法服务通用返回结果: errorCode 为 0 时成功, data 为接口数据
 */
public class AlgoResultData {
    private String requestId;
    private int errorCode;
    private String description;
    private Object data;

    public AlgoResultData() {
    }

    /**
     * Leaves data null. This suits failure replies that have only a code and a description.
     */
    public AlgoResultData(String requestId, int errorCode, String description) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
    }

    public AlgoResultData(String requestId, int errorCode, String description, Object data) {
        // Delegates to the three-argument constructor, then attaches the payload, so both
        // constructors set the same fields.
        this(requestId, errorCode, description);
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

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

    public Object getData() {
        return data;
    }

    /**
     * The setter takes any Object, so this class does not check the payload's type or shape.
     */
    public void setData(Object data) {
        this.data = data;
    }
}
