/*
 * Bundles the input for starting an extraction: the file to read, which reuses the comparison
 * package's file type, and the page range to read from it. Both fields stay null until their
 * setters are called.
 */
package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.tda.StartComparisonFile;

/**
 * 开始提取参数
 */
public class StartExtract {

    /**
     * 提取文件
     */
    private StartComparisonFile file;

    /**
     * 提取范围
     */
    private PageSelection pageSelection;

    public StartComparisonFile getFile() {
        return file;
    }

    public void setFile(StartComparisonFile file) {
        this.file = file;
    }

    public PageSelection getPageSelection() {
        return pageSelection;
    }

    public void setPageSelection(PageSelection pageSelection) {
        this.pageSelection = pageSelection;
    }
}
