/*
 * Describes the combined-recognition result for one file. The three factories give three outcomes:
 * recognised, classified but not recognised, and not classified. status records which one applies.
 */
package kd.ai.cvp.entity.classifier;

/**
 * @description  组合识别微服务单文件结果
 *
 */
public class ClsMServiceSingleData {
    private String tId;             /*模版ID*/
    private String templateNum;     /*模版编码*/
    /**
     * Holds only the status constants below, because the constructor is private and every factory
     * passes one of them.
     */
    private String status;
    private String description;
    /**
     * A string here, unlike the int error codes elsewhere. Success stores "0", and the
     * not-classified case stores null.
     */
    private String errorCode;
    private Object data;            /*识别结果*/

    /**
     * These are the status values the factories write: success, error and non.
     */
    private static final String success = "success";
    private static final String error = "error";
    private static final String non = "non";

    /**
     * Private, so every instance comes from SUCCESS, NO_REC or NO_CLS.
     */
    private ClsMServiceSingleData(String tId, String templateNum, String status, String description, String errorCode, Object data) {
        this.tId = tId;
        this.templateNum = templateNum;
        this.status = status;
        this.description = description;
        this.errorCode = errorCode;
        this.data = data;
    }

    /**
     * Sets errorCode to "0" and keeps the recognition data, along with the template ID and number.
     */
    public static ClsMServiceSingleData SUCCESS(String tId, String templateNum, String description, Object data) {
        return new ClsMServiceSingleData(tId, templateNum, success, description, "0", data);
    }

    /**
     * Keeps the template identity but sets data to null, so callers know which template matched
     * even though recognition failed.
     */
    public static ClsMServiceSingleData NO_REC(String tId, String templateNum, String description, String errorCode) {
        return new ClsMServiceSingleData(tId, templateNum, error, description, errorCode, null);
    }

    /**
     * No template matched, so tId, templateNum, errorCode and data are all null. Only the
     * description explains the outcome.
     */
    public static ClsMServiceSingleData NO_CLS(String description) {
        return new ClsMServiceSingleData(null, null, non, description, null, null);
    }

    public String getTId() {
        return tId;
    }

    public String getTemplateNum() {
        return templateNum;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }
}
