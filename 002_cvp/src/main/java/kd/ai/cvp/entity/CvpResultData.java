/*
 * Carries the outcome of a page operation as a code string and a message. Instances come only from
 * the static factories, and the fields are final.
 */
package kd.ai.cvp.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * 页面操作结果: code "100" 成功, "0" 失败
 */
public class CvpResultData {
    private static final String CODE_OK = "100";
    private static final String CODE_ERROR = "0";

    private final String code;
    private final String message;

    /**
     * Private, so a code other than "100" or "0" cannot be built from outside.
     */
    private CvpResultData(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public static CvpResultData resultOk() {
        // Loads a localized default success message from ai-cvp-common under key CvpResultData_0.
        return resultOk(ResManager.loadKDString("操作成功", "CvpResultData_0", "ai-cvp-common"));
    }

    public static CvpResultData resultOk(String message) {
        return new CvpResultData(CODE_OK, message);
    }

    public static CvpResultData resultError(String message) {
        return new CvpResultData(CODE_ERROR, message);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
