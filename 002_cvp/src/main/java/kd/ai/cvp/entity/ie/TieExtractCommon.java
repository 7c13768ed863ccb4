/*
 * Carries the fields that extraction task records share: trace and task ids, status, progress text
 * and end time. The fields are protected, so subclasses can read them directly. The class is
 * Serializable, so every field type must stay serializable as well.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Date;

/**
 * 抽取任务的公共信息
 */
public class TieExtractCommon implements Serializable {

    /**
     * Fixed stream id: keep it unchanged, or instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -3350921765087346781L;

    protected String traceId;

    protected String taskId;

    /**
     * 任务状态：running / success / error
     */
    protected String status;

    /**
     * 执行进度（失败时为提示信息）
     */
    protected String progress;

    /**
     * 完成时间
     */
    protected Date endDate;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
