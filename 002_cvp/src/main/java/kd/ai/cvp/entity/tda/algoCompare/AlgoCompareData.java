/*
 * Holds the algorithm's comparison output: a DiffSummary, the list of DiffDetails, and page images
 * for the base and compared documents. The no-argument constructor leaves all four fields null for
 * the setters to fill. The four-argument constructor stores the given lists as references, so
 * later changes to those lists show through the getters. The class is Serializable, so every
 * element type must stay serializable too.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;
import java.util.List;

/**
 * 算法比对结果：差异汇总、差异明细与两份文档的页面图片
 */
public class AlgoCompareData implements Serializable {

    /**
     * Keep this unchanged so stored instances still deserialize.
     */
    private static final long serialVersionUID = -4406915582329107716L;

    private DiffSummary summary;

    private List<DiffDetails> details;

    private List<ConversionAlgoInfo> baseImageList;

    private List<ConversionAlgoInfo> compareImageList;

    public AlgoCompareData() {
    }

    public AlgoCompareData(DiffSummary summary, List<DiffDetails> details, List<ConversionAlgoInfo> baseImageList,
            List<ConversionAlgoInfo> compareImageList) {
        this.summary = summary;
        this.details = details;
        this.baseImageList = baseImageList;
        this.compareImageList = compareImageList;
    }

    public DiffSummary getSummary() {
        return summary;
    }

    public void setSummary(DiffSummary summary) {
        this.summary = summary;
    }

    public List<DiffDetails> getDetails() {
        return details;
    }

    public void setDetails(List<DiffDetails> details) {
        this.details = details;
    }

    public List<ConversionAlgoInfo> getBaseImageList() {
        return baseImageList;
    }

    public void setBaseImageList(List<ConversionAlgoInfo> baseImageList) {
        this.baseImageList = baseImageList;
    }

    public List<ConversionAlgoInfo> getCompareImageList() {
        return compareImageList;
    }

    public void setCompareImageList(List<ConversionAlgoInfo> compareImageList) {
        this.compareImageList = compareImageList;
    }
}
