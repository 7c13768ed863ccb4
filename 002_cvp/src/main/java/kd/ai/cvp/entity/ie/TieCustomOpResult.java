/*
 * Carries the outcome of an extraction control operation: a success flag, a numeric code, a
 * message and a trace id. All four are fixed by the constructor and read only through getters.
 */
package kd.ai.cvp.entity.ie;

/**
 * 信息提取控件操作结果
 */
public class TieCustomOpResult {

    private boolean success;

    /**
     * 0 成功，其他为失败
     */
    private int code;

    private String message;

    private String traceId;

    public TieCustomOpResult(boolean success, int code, String message, String traceId) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.traceId = traceId;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getTraceId() {
        return traceId;
    }
}
