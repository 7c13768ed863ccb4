/*
 * Pairs a task id with edited extraction data. updateData is typed Object, so its structure is set
 * by the callers that fill and read it.
 */
package kd.ai.cvp.entity.ie;

/**
 * 保存修改后的提取数据
 */
public class TieSaveExtractResultVO {

    private String taskId;

    private Object updateData;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Object getUpdateData() {
        return updateData;
    }

    public void setUpdateData(Object updateData) {
        this.updateData = updateData;
    }
}
