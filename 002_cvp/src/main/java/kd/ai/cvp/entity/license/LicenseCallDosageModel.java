/*
 * Receives the algorithm service's call count as a long total, which is zero until set.
 */
package kd.ai.cvp.entity.license;

/**
 * 算法服务返回的已调用量
 */
public class LicenseCallDosageModel {
    private long totalCount;

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
