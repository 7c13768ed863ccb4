/*
 * Describes one table region of a template: its name and its column names. The column list starts
 * empty, so a new table has no columns rather than a null list, while the name starts null.
 */
package kd.ai.cvp.entity.template;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格识别区域: 表格名称与列名
 */
public class Table {
    private String tableName;
    private List<String> tableListName = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getTableListName() {
        return tableListName;
    }

    public void setTableListName(List<String> tableListName) {
        this.tableListName = tableListName;
    }
}
