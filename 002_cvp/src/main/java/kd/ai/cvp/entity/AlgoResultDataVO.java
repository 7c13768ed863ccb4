/*
 * Carries a recognition result back to the business layer. repCode 0 means success, and the class
 * has no setters, so fields are fixed at construction.
 */
package kd.ai.cvp.entity;

/**
 * 识别结果返回业务层: repCode 为 0 时成功
 */
public class AlgoResultDataVO {
    /**
     * The code resultError always uses. Any caller that tests repCode against 0 sees this as a
     * failure.
     */
    private static final int ERROR_CODE = 40000;

    private int repCode;
    private String repMessage;
    private Object data;

    public AlgoResultDataVO(int repCode, String repMessage) {
        this.repCode = repCode;
        this.repMessage = repMessage;
    }

    public AlgoResultDataVO(int repCode, String repMessage, Object data) {
        this(repCode, repMessage);
        this.data = data;
    }

    /**
     * Builds a failure with code 40000 and no data, so getData returns null.
     */
    public static AlgoResultDataVO resultError(String repMessage) {
        return new AlgoResultDataVO(ERROR_CODE, repMessage);
    }

    public int getRepCode() {
        return repCode;
    }

    public String getRepMessage() {
        return repMessage;
    }

    public Object getData() {
        return data;
    }
}
