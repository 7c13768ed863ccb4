/*
 * Describes one file used for comparison or extraction: its URL, its display name and an optional
 * local temporary file id. The two-argument constructor sets only the URL and the name, so
 * tempFileId stays null until set. The class is Serializable, with an explicit id that must stay
 * unchanged for stored instances to deserialize.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * 比对（提取）文件信息
 */
public class StartComparisonFile implements Serializable {

    private static final long serialVersionUID = 4415823309367106734L;

    /**
     * 文件地址
     */
    private String url;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 本地临时文件ID
     */
    private String tempFileId;

    public StartComparisonFile() {
    }

    public StartComparisonFile(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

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

    public String getTempFileId() {
        return tempFileId;
    }

    public void setTempFileId(String tempFileId) {
        this.tempFileId = tempFileId;
    }
}
