/*
 * Carries the state of one comparison task: trace and task ids, status, progress text and the
 * algorithm's comparison result. The no-argument constructor leaves every field null. The
 * three-argument constructor sets the ids and status and leaves progress and compareData null;
 * setters fill these in once the task advances. The class is Serializable, so AlgoCompareData must
 * stay serializable too.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

import kd.ai.cvp.entity.tda.algoCompare.AlgoCompareData;

/**
 * 比对任务数据
 */
public class CompareData implements Serializable {

    /**
     * Keep this unchanged so stored instances still deserialize.
     */
    private static final long serialVersionUID = -6203617470913655412L;

    private String traceId;

    private String taskId;

    /**
     * 任务状态：running / success / error
     */
    private String status;

    /**
     * 执行进度（失败时为提示信息）
     */
    private String progress;

    /**
     * 比对结果
     */
    private AlgoCompareData compareData;

    public CompareData() {
    }

    public CompareData(String traceId, String taskId, String status) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
    }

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

    public AlgoCompareData getCompareData() {
        return compareData;
    }

    public void setCompareData(AlgoCompareData compareData) {
        this.compareData = compareData;
    }
}
