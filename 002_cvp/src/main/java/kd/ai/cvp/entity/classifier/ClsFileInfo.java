/*
 * Describes one page image split out of an original file for classification. It links the page
 * back to its source file and says where and how the image is stored.
 */
package kd.ai.cvp.entity.classifier;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * @description  分类时拆分出的单页图片信息
 *
 */
public class ClsFileInfo {
    /**
     * Several pages from the same original file share this ID, which is what lets per-page results
     * be grouped back by file.
     */
    private String originalfileid;      /*原始文件ID*/
    private String imageId;             /*单页图片ID*/
    private String imagePath;           /*单页图片路径*/
    /**
     * Says which storage backend holds imagePath, so a reader must use both to fetch the page.
     */
    private StorageTypeEnum storagetype;
    private int pageNum;                /*页码, 从1开始*/

    /**
     * Every field is set here and there are no setters, so the values cannot be changed after
     * construction.
     */
    public ClsFileInfo(String originalfileid, String imageId, String imagePath, StorageTypeEnum storagetype, int pageNum) {
        this.originalfileid = originalfileid;
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.storagetype = storagetype;
        this.pageNum = pageNum;
    }

    public String getOriginalfileid() {
        return originalfileid;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public StorageTypeEnum getStoragetype() {
        return storagetype;
    }

    public int getPageNum() {
        return pageNum;
    }
}
