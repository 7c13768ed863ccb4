/*
 * Read-only details of one comparison task: a view type, the base and compared files, and the
 * comparison data, all set by the constructor. It carries the same file and data types as
 * InitCustomVO but has no URL or bill id.
 */
package kd.ai.cvp.entity.tda;

/**
 * 单个比对任务详情
 */
public class TdaOneTaskInfo {

    private String viewType;

    /**
     * 原文档与比对文档
     */
    private StartComparison fileData;

    /**
     * 比对数据
     */
    private CompareData tdaData;

    public TdaOneTaskInfo(String viewType, StartComparison fileData, CompareData tdaData) {
        this.viewType = viewType;
        this.fileData = fileData;
        this.tdaData = tdaData;
    }

    public String getViewType() {
        return viewType;
    }

    public StartComparison getFileData() {
        return fileData;
    }

    public CompareData getTdaData() {
        return tdaData;
    }
}
