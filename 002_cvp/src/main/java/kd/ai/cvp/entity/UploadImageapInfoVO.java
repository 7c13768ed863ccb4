/*
 * Holds the status string that the image upload control reports back.
 */
package kd.ai.cvp.entity;

/**
 * 图片上传控件回传状态
 */
public class UploadImageapInfoVO {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
