/*
 * Describes one file submitted for classification: where it is stored, what it is called, its
 * suffix and size. It is filled either by the full constructor or through setters.
 */
package kd.ai.cvp.entity.classifier;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * @description  待分类的目标文件
 *
 */
public class ClsTargetFile {
    /**
     * Read together with storageType. The same path string means different things for different
     * storage backends.
     */
    private String url;             /*文件路径*/
    private String fileId;
    private String fileName;
    /**
     * The suffix is stored as given. Case is not normalised here, so "PDF" and "pdf" stay
     * distinct.
     */
    private String fileType;        /*文件后缀: pdf, png ...*/
    /**
     * A string and not a number, so any size arithmetic must parse it first.
     */
    private String fileSize;
    private StorageTypeEnum storageType;

    /**
     * Leaves every field null, including storageType, until the setters are called.
     */
    public ClsTargetFile() {
    }

    /**
     * Assigns the six values in parameter order, so swapping url and fileId at a call site would
     * not be caught.
     */
    public ClsTargetFile(String url, String fileId, String fileName, String fileType, String fileSize, StorageTypeEnum storageType) {
        this.url = url;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.storageType = storageType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }
}
