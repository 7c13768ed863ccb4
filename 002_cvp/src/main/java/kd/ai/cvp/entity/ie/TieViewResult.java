/*
 * Read-only result returned for one extraction task: task id, status text, progress text and the
 * extracted data, all fixed at construction. Nothing is checked, so data or any of the strings may
 * be null.
 */
package kd.ai.cvp.entity.ie;

/**
 * 返回前端的提取任务结果
 */
public class TieViewResult {

    private String taskId;

    private String status;

    private String progress;

    private TieExtractData data;

    public TieViewResult(String taskId, String status, String progress, TieExtractData data) {
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
        this.data = data;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getStatus() {
        return status;
    }

    public String getProgress() {
        return progress;
    }

    public TieExtractData getData() {
        return data;
    }
}
