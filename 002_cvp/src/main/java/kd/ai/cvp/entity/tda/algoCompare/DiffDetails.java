/*
 * Describes one difference found between the two documents: its type, the text on each side and
 * the page on each side. The only constructor is the default one, so every field starts null and
 * is filled through setters. Page numbers are boxed Integers, so either side may be null, and code
 * that reads them must check before unboxing.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * 一处差异的明细
 */
public class DiffDetails implements Serializable {

    /**
     * Keep this unchanged so stored instances still deserialize.
     */
    private static final long serialVersionUID = -1169305843327765098L;

    /**
     * 差异类型：add / delete / modify
     */
    private String diffType;

    /**
     * 原文档中的文本
     */
    private String baseText;

    /**
     * 比对文档中的文本
     */
    private String compareText;

    /**
     * 原文档中的页码
     */
    private Integer basePageNum;

    /**
     * 比对文档中的页码
     */
    private Integer comparePageNum;

    public String getDiffType() {
        return diffType;
    }

    public void setDiffType(String diffType) {
        this.diffType = diffType;
    }

    public String getBaseText() {
        return baseText;
    }

    public void setBaseText(String baseText) {
        this.baseText = baseText;
    }

    public String getCompareText() {
        return compareText;
    }

    public void setCompareText(String compareText) {
        this.compareText = compareText;
    }

    public Integer getBasePageNum() {
        return basePageNum;
    }

    public void setBasePageNum(Integer basePageNum) {
        this.basePageNum = basePageNum;
    }

    public Integer getComparePageNum() {
        return comparePageNum;
    }

    public void setComparePageNum(Integer comparePageNum) {
        this.comparePageNum = comparePageNum;
    }
}
