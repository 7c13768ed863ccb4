/*
 * Lists a template's recognition positions: plain text areas and tables. Both lists start empty
 * rather than null, so on a fresh instance they can be iterated without a null check. A setter can
 * still replace either list with null.
 */
package kd.ai.cvp.entity.template;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别位置: 普通识别区域与表格
 */
public class DistinguishPos {
    private List<Text> recognitionArea = new ArrayList<>();
    private List<Table> table = new ArrayList<>();

    public List<Text> getRecognitionArea() {
        return recognitionArea;
    }

    public void setRecognitionArea(List<Text> recognitionArea) {
        this.recognitionArea = recognitionArea;
    }

    public List<Table> getTable() {
        return table;
    }

    public void setTable(List<Table> table) {
        this.table = table;
    }
}
