/*
 * Holds one page of text returned by the extraction algorithm, with its page number held as a
 * nullable Integer. The class is Serializable, so its fields must stay serializable types.
 */
package kd.ai.cvp.entity.ie.algoExtractDetailRet;

import java.io.Serializable;

/**
 * 算法返回的文档内容（一页的文本）
 */
public class TieDocContents implements Serializable {

    /**
     * Keep this unchanged so stored instances still deserialize.
     */
    private static final long serialVersionUID = 7302184562019934411L;

    /**
     * 页码
     */
    private Integer pageNum;

    /**
     * 该页的文本
     */
    private String content;

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
