/*
 * Holds the error code and description from a cloud-platform gateway error reply, filled through
 * setters.
 */
package kd.ai.cvp.entity;

/**
 * 云平台网关异常返回结果
 */
public class KdResultVO {
    private int errcode;
    private String description;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
