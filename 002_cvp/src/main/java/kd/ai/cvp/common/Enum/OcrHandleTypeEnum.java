/*
 * Gives each way of handling an image or PDF result an integer code from 1 to 4, read through
 * getType; there is no lookup from a code back to a constant.
 */
package kd.ai.cvp.common.Enum;

/**
 * 图片handle逻辑...回传到前端
 * 1-图片，当前Field
 * 2-pdf显示首页，当前Field
 * 3-pdf回传第一页，当前Field
 * 4-pdf回传所有页，当前entity
 */

public enum OcrHandleTypeEnum {
    TYPE_IMG(1),
    TYPE_PDF_ORIGIN(2),
    TYPE_PDF_FIRSTPAGE(3),
    TYPE_PDF_ALLPAGES(4);

    int type;

    private OcrHandleTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
