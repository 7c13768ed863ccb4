/*
 * Holds the page range for one extraction: an integer range type plus a free-text page list, both
 * set through plain setters with no validation.
 */
package kd.ai.cvp.entity.ie;

/**
 * 提取范围
 */
public class PageSelection {

    /**
     * 范围类型，见 IeSelectRangeEnum
     */
    private int type;

    /**
     * 自定义页码，如 1-3,5
     */
    private String freeSelection;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFreeSelection() {
        return freeSelection;
    }

    public void setFreeSelection(String freeSelection) {
        this.freeSelection = freeSelection;
    }
}
