/*
 * Carries the start-up data for the information-extraction custom control. The view type, upload
 * URL and bill ID are always passed, and the file data and extraction data are added only when a
 * task is viewed.
 */
package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.tda.StartComparisonFile;

/**
 * 信息提取自定义控件初始化数据
 */
public class IeInitCustomVO {

    /**
     * 操作类型：ie_test_task / ie_show_task / 业务提取
     */
    private String viewType;

    /**
     * 附件上传地址
     */
    private String url;

    /**
     * 业务单据ID
     */
    private String billId;

    /**
     * 查看任务时的文件信息
     */
    private StartComparisonFile fileData;

    /**
     * 查看任务时的提取数据
     */
    private TieExtractData tieData;

    /**
     * Leaves fileData and tieData null. This form is used when there is no existing task data to
     * show.
     */
    public IeInitCustomVO(String viewType, String url, String billId) {
        this.viewType = viewType;
        this.url = url;
        this.billId = billId;
    }

    /**
     * Reuses the three-argument constructor, then adds the task's file info and extraction data.
     */
    public IeInitCustomVO(String viewType, String url, String billId, StartComparisonFile fileData,
            TieExtractData tieData) {
        this(viewType, url, billId);
        this.fileData = fileData;
        this.tieData = tieData;
    }

    public String getViewType() {
        return viewType;
    }

    public String getUrl() {
        return url;
    }

    public String getBillId() {
        return billId;
    }

    public StartComparisonFile getFileData() {
        return fileData;
    }

    public TieExtractData getTieData() {
        return tieData;
    }
}
