/*
 * Holds the total difference count as an int, zero until set. The explicit stream id must stay
 * unchanged for stored instances to deserialize.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * 差异汇总
 */
public class DiffSummary implements Serializable {

    private static final long serialVersionUID = 1906372712593207315L;

    /**
     * 差异总数
     */
    private int diffSum;

    public int getDiffSum() {
        return diffSum;
    }

    public void setDiffSum(int diffSum) {
        this.diffSum = diffSum;
    }
}
