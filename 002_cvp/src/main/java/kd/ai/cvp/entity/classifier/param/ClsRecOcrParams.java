/*
 * Recognition request parameters that add an OCR identifier to the inherited template number, file
 * path, storage type and API.
 */
package kd.ai.cvp.entity.classifier.param;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * 文字识别参数
 */
public class ClsRecOcrParams extends ClsRecParams{

    private String ocrId;

    /**
     * Passes the shared four values to the parent constructor, then stores ocrId without checking
     * it.
     */
    public ClsRecOcrParams(String templateNumber, String filePath, StorageTypeEnum storageType, String api, String ocrId) {
        super(templateNumber, filePath, storageType, api);
        this.ocrId = ocrId;
    }

    public String getOcrId() {
        return ocrId;
    }

    public void setOcrId(String ocrId) {
        this.ocrId = ocrId;
    }
}
