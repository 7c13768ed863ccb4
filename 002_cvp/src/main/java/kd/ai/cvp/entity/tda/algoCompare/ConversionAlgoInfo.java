/*
 * Describes one page image produced by converting a document: the algorithm service's image id, a
 * path, the image width and height, and the page number. All the numbers are boxed, so each can be
 * null when absent, and unboxing a null into a primitive throws NullPointerException.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * 文档转换的页面图片
 */
public class ConversionAlgoInfo implements Serializable {

    /**
     * Keep this unchanged so stored instances still deserialize.
     */
    private static final long serialVersionUID = 3160327925512462178L;

    /**
     * 算法服务的图片文件ID
     */
    private Long imageId;

    /**
     * 图片地址（转存后填写）
     */
    private String imagePath;

    private Integer imageWidth;

    private Integer imageHeight;

    /**
     * 页码
     */
    private Integer pageNum;

    public ConversionAlgoInfo() {
    }

    /**
     * The argument order is id, path, width, height, page. Width, height and page are all Integer,
     * so swapping any two of them still compiles.
     */
    public ConversionAlgoInfo(Long imageId, String imagePath, Integer imageWidth, Integer imageHeight, Integer pageNum) {
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.pageNum = pageNum;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Integer getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }
}
