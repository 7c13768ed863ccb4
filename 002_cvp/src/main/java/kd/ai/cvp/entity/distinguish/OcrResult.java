/*
 * Holds OCR output as a map of recognised fields, a map of named tables, a list of general table
 * results and a confidence map keyed by name.
 */
package kd.ai.cvp.entity.distinguish;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OcrResult {

    private Map<String, Object> recognitionArea;

    /**
     * Each key maps to one table, stored as a list of rows where each row is a list of cell
     * values.
     */
    private Map<String, List<List<Object>>> table;

    /**
     * The only field initialised at construction, so its getter returns an empty list rather than
     * null unless the setter replaces it.
     */
    private List<Object> ocrGeneralTableResultList = new ArrayList<>();

    private Map<String, Object> confidence;

    public OcrResult() {
    }

    public OcrResult(Map<String, Object> recognitionArea, Map<String, List<List<Object>>> table) {
        this.recognitionArea = recognitionArea;
        this.table = table;
    }

    /**
     * Leaves table and confidence null, so callers must check them before reading.
     */
    public OcrResult(Map<String, Object> recognitionArea) {
        this.recognitionArea = recognitionArea;
    }

    public List<Object> getOcrGeneralTableResultList() {
        return ocrGeneralTableResultList;
    }

    public void setOcrGeneralTableResultList(List<Object> ocrGeneralTableResultList) {
        this.ocrGeneralTableResultList = ocrGeneralTableResultList;
    }

    public Map<String, Object> getConfidence() {
        return confidence;
    }

    public void setConfidence(Map<String, Object> confidence) {
        this.confidence = confidence;
    }

    public Map<String, Object> getRecognitionArea() {
        return recognitionArea;
    }

    public void setRecognitionArea(Map<String, Object> recognitionArea) {
        this.recognitionArea = recognitionArea;
    }

    public Map<String, List<List<Object>>> getTable() {
        return table;
    }

    public void setTable(Map<String, List<List<Object>>> table) {
        this.table = table;
    }
}
