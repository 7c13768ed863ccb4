/*
 * Holds one template image as a base64 string with its file name, to be sent to the front-end
 * control. The fields are set once in the constructor.
 */
package kd.ai.cvp.entity;

/**
 * 模板图片数据(发送给前端控件)
 */
public class OcrImage {
    private String base64;
    private String fileName;

    public OcrImage(String base64, String fileName) {
        this.base64 = base64;
        this.fileName = fileName;
    }

    public String getBase64() {
        return base64;
    }

    public String getFileName() {
        return fileName;
    }
}
