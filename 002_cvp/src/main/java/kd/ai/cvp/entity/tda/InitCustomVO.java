/*
 * Builds the initial data for the comparison custom control. The three constructors chain. The
 * two-argument one sets the view type and the upload URL. The three-argument one adds the bill id.
 * The five-argument one adds file data and comparison data for viewing a task. Fields a
 * constructor leaves out stay null, and there are no setters, so every value must be supplied at
 * construction.
 */
package kd.ai.cvp.entity.tda;

/**
 * 差异分析自定义控件初始化数据
 */
public class InitCustomVO {

    /**
     * 操作类型：tda_test_task / tda_show_task / 业务比对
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
    private StartComparison fileData;

    /**
     * 查看任务时的比对数据
     */
    private CompareData tdaData;

    public InitCustomVO(String viewType, String url) {
        this.viewType = viewType;
        this.url = url;
    }

    public InitCustomVO(String viewType, String url, String billId) {
        this(viewType, url);
        this.billId = billId;
    }

    public InitCustomVO(String viewType, String url, String billId, StartComparison fileData, CompareData tdaData) {
        this(viewType, url, billId);
        this.fileData = fileData;
        this.tdaData = tdaData;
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

    public StartComparison getFileData() {
        return fileData;
    }

    public CompareData getTdaData() {
        return tdaData;
    }
}
