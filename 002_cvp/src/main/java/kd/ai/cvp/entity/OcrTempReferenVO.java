/*
 * Wraps the template image as the data that starts the template annotation control. It is set once
 * in the constructor.
 */
package kd.ai.cvp.entity;

/**
 * 模板标注控件初始化数据
 */
public class OcrTempReferenVO {
    private OcrImage image;

    public OcrTempReferenVO(OcrImage image) {
        this.image = image;
    }

    public OcrImage getImage() {
        return image;
    }
}
