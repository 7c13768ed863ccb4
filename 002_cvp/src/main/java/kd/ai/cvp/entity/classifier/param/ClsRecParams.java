/*
 * Holds the four values a recognition call needs: template number, file path, storage type and
 * API. Subclasses extend it with an OCR identifier or a preset enum class.
 */
package kd.ai.cvp.entity.classifier.param;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * 识别参数
 */
public class ClsRecParams {

    /**
     *  模板编号
     */
    private String templateNumber;

    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 存储类型
     */
    private StorageTypeEnum storageType;

    /**
     * 识别API
     */
    private String api;

    /**
     * The fields are set only here or through the setters, and nothing is validated, so a null
     * argument stays null until a caller reads it through the matching getter.
     */
    public ClsRecParams(String templateNumber, String filePath, StorageTypeEnum storageType, String api) {
        this.templateNumber = templateNumber;
        this.filePath = filePath;
        this.storageType = storageType;
        this.api = api;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }
}
