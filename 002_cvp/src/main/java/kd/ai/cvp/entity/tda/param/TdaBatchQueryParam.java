/*
 * Immutable request for a batch comparison-task query: the tenant code and name plus the task ids
 * as Long values. The list reference is stored as given and returned by its getter, so changes
 * made to it elsewhere show up here.
 */
package kd.ai.cvp.entity.tda.param;

import java.util.List;

/**
 * 批量查询比对任务的请求参数（/vrsp/doc/queryBatchTaskInfos）
 */
public class TdaBatchQueryParam {

    private String tenantCode;

    private String tenantName;

    private List<Long> taskIds;

    public TdaBatchQueryParam(String tenantCode, String tenantName, List<Long> taskIds) {
        this.tenantCode = tenantCode;
        this.tenantName = tenantName;
        this.taskIds = taskIds;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }
}
