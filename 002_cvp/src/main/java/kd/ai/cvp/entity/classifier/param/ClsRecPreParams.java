/*
 * Recognition parameters for preset templates, carrying an optional class bounded by PersetEnum
 * alongside the inherited four values.
 */
package kd.ai.cvp.entity.classifier.param;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;

/**
 * 预置识别参数
 */
public class ClsRecPreParams extends ClsRecParams{

    /**
     * Stays null when the four-argument constructor is used.
     */
    private Class<? extends PersetEnum> clazz;

    public ClsRecPreParams(String templateNumber, String filePath, StorageTypeEnum storageType, String api, Class<? extends PersetEnum> clazz) {
        super(templateNumber, filePath, storageType, api);
        this.clazz = clazz;
    }

    /**
     * Leaves clazz unset, so callers of getClazz must handle a null result when no preset class
     * was given.
     */
    public ClsRecPreParams(String templateNumber, String filePath, StorageTypeEnum storageType, String api) {
        super(templateNumber, filePath, storageType, api);
    }

    public Class<? extends PersetEnum> getClazz() {
        return clazz;
    }

    public void setClazz(Class<? extends PersetEnum> clazz) {
        this.clazz = clazz;
    }
}
