/*
 * Describes a document import request: the task id, edited extraction data of any type, and a list
 * of maps in which each map keys field codes to their TieImportExtractResult value. updateData is
 * typed Object, so its shape is decided by whoever sets and reads it.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;
import java.util.Map;

/**
 * 导入单据参数：提取字段编码 -> 提取值
 */
public class TieImportExtractVO {

    private String taskId;

    /**
     * 修改后的提取数据
     */
    private Object updateData;

    private List<Map<String, TieImportExtractResult>> importData;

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

    public List<Map<String, TieImportExtractResult>> getImportData() {
        return importData;
    }

    public void setImportData(List<Map<String, TieImportExtractResult>> importData) {
        this.importData = importData;
    }
}
