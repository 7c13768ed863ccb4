/*
 * Holds the two ids a queued classification task carries: the task id and the classifier id, both
 * zero until set.
 */
package kd.ai.cvp.entity.classifier;

/**
 * @description   排队任务的消息载体
 *
 */
public class ClsTaskMessage {
    private long taskId;
    long classifierId;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getClassifierId() {
        return classifierId;
    }

    public void setClassifierId(long classifierId) {
        this.classifierId = classifierId;
    }
}
