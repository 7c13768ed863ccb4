/*
 * Immutable request body for reporting usage: tenant code and name, product id, source type and
 * the number of calls. All five are set once by the constructor and only read afterward. callNum
 * is an int, so a count above Integer.MAX_VALUE cannot be expressed.
 */
package kd.ai.cvp.entity.license;

/**
 * 通知算法服务记录调用量的请求体
 */
public class LicenseApiInfoVO {
    private String tenantCode;
    private String tenantName;
    private String productId;
    private String sourceType;
    private int callNum;

    public LicenseApiInfoVO(String tenantCode, String tenantName, String productId, String sourceType, int callNum) {
        this.tenantCode = tenantCode;
        this.tenantName = tenantName;
        this.productId = productId;
        this.sourceType = sourceType;
        this.callNum = callNum;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getProductId() {
        return productId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public int getCallNum() {
        return callNum;
    }
}
