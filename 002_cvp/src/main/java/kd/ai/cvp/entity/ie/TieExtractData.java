/*
 * Serializable result of an extraction task. It adds document contents, extracted info, converted
 * images, the extract field list, update and new flags, an update payload and source file data to
 * the trace, task, status, progress and end-date values inherited from TieExtractCommon. The
 * overridden accessors read and write those inherited fields directly. Two constructors build a
 * progress snapshot or a snapshot tied to a source file.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.ai.cvp.entity.ie.algoExtractDetailRet.TieDocContents;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

/**
 * 抽取结果
 */
public class TieExtractData extends TieExtractCommon implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored results readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 980557962569911563L;

    /**
     * 文档内容
     */
    private List<TieDocContents> tieDocContents;

    /**
     * 抽取信息
     */
    private Object tieInfo;

    /**
     * 转换之后的图片
     */
    private List<ConversionAlgoInfo> tieImages;

    /**
     * 提取字段
     */
    private List<ExtractSeq> extractSeq;

    /**
     * 是否更新
     */
    private boolean isUpdate;

    /**
     * 更新的数据
     */
    private Object updateData;

    /**
     * 是否是新增
     */
    private boolean isNew = false;

    /**
     * 文件信息
     */
    private StartComparisonFile fileData;

    /**
     * Leaves every field at its default: references null, isUpdate and isNew false.
     */
    public TieExtractData() {
    }

    /**
     * Builds a status snapshot with progress; fileData and all extraction payloads are not
     * assigned here and stay null.
     */
    public TieExtractData(String traceId, String taskId, String status, String progress) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
    }

    /**
     * Builds a snapshot tied to a source file; progress is not assigned here, and the extraction
     * payloads stay null.
     */
    public TieExtractData(String traceId, String taskId, String status, StartComparisonFile fileData) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
        this.fileData = fileData;
    }

    /**
     * isNew starts false through its initializer and isUpdate through the boolean default, so both
     * read false until their setters are called.
     */
    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public StartComparisonFile getFileData() {
        return fileData;
    }

    public void setFileData(StartComparisonFile fileData) {
        this.fileData = fileData;
    }

    public boolean getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public Object getUpdateData() {
        return updateData;
    }

    public void setUpdateData(Object updateData) {
        this.updateData = updateData;
    }

    /**
     * These overrides only read and write the inherited fields, so they depend on the parent
     * keeping those fields visible to this subclass.
     */
    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getProgress() {
        return progress;
    }

    @Override
    public void setProgress(String progress) {
        this.progress = progress;
    }

    /**
     * No constructor here assigns the end date, so it reads null until setEndDate or the parent
     * sets it.
     */
    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<TieDocContents> getTieDocContents() {
        return tieDocContents;
    }

    public void setTieDocContents(List<TieDocContents> tieDocContents) {
        this.tieDocContents = tieDocContents;
    }

    /**
     * tieInfo and updateData are typed as Object, so callers must cast them to the shape they
     * stored.
     */
    public Object getTieInfo() {
        return tieInfo;
    }

    public void setTieInfo(Object tieInfo) {
        this.tieInfo = tieInfo;
    }

    public List<ConversionAlgoInfo> getTieImages() {
        return tieImages;
    }

    public void setTieImages(List<ConversionAlgoInfo> tieImages) {
        this.tieImages = tieImages;
    }

    public List<ExtractSeq> getExtractSeq() {
        return extractSeq;
    }

    public void setExtractSeq(List<ExtractSeq> extractSeq) {
        this.extractSeq = extractSeq;
    }
}
