/*
 * Pairs a structured OcrResult with an untyped copy of the source data; both stay null unless the
 * constructor or setters assign them.
 */
package kd.ai.cvp.entity.distinguish;

public class AlgoData {
    private OcrResult ocrResult;

    /**
     * Typed as Object, so readers must cast it to whatever type was stored.
     */
    private Object originalData;

    public AlgoData() {
    }

    public AlgoData(OcrResult ocrResult) {
        this.ocrResult = ocrResult;
    }

    public Object getOriginalData() {
        return originalData;
    }

    public void setOriginalData(Object originalData) {
        this.originalData = originalData;
    }

    public OcrResult getOcrResult() {
        return ocrResult;
    }

    public void setOcrResult(OcrResult ocrResult) {
        this.ocrResult = ocrResult;
    }
}
