/*
 * Describes one uploaded file to validate by URL, file name and type. The type is a free string,
 * and this class does not restrict it.
 */
package kd.ai.cvp.entity;

/**
 * 待校验的上传文件
 */
public class ValidFileVO {
    private String url;
    private String fileName;
    private String type;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
