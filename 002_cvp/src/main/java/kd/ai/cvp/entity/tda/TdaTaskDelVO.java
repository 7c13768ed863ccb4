/*
 * Immutable result of deleting a comparison task: a success flag, a numeric code, a message and a
 * trace id. All four values come straight from the constructor and are only read afterward.
 */
package kd.ai.cvp.entity.tda;

/**
 * 删除比对任务的结果
 */
public class TdaTaskDelVO {

    private boolean success;

    /**
     * 0 成功，-1 不可删除或不存在
     */
    private int code;

    private String message;

    private String traceId;

    public TdaTaskDelVO(boolean success, int code, String message, String traceId) {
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
