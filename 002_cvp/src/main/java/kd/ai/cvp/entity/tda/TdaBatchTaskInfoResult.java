/*
 * Models the response of a batch comparison-task query: an int error code and a list of nested
 * BatchTaskInfoVO entries, one per task. Unlike CompareData, each entry keeps the summary and the
 * details as raw strings rather than parsed objects. The two image lists, by contrast, are already
 * typed ConversionAlgoInfo lists. Callers that read summary or details must parse those strings
 * themselves before using the counts or items inside.
 */
package kd.ai.cvp.entity.tda;

import java.util.Date;
import java.util.List;

import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

/**
 * 批量查询比对任务的响应（/vrsp/doc/queryBatchTaskInfos）
 */
public class TdaBatchTaskInfoResult {

    private int errorCode;

    private List<BatchTaskInfoVO> data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<BatchTaskInfoVO> getData() {
        return data;
    }

    public void setData(List<BatchTaskInfoVO> data) {
        this.data = data;
    }

    /**
     * 单个比对任务的信息
     */
    public static class BatchTaskInfoVO {

        /**
         * The nested class is static, so entries can be created without an outer
         * TdaBatchTaskInfoResult instance. The task id is a String here, while the batch request
         * sends ids as Long values, so callers must convert between the two forms.
         */
        private String taskId;

        /**
         * 任务状态：running / success / error
         */
        private String status;

        /**
         * 执行进度（失败时为提示信息）
         */
        private String progress;

        /**
         * Null until set. java.util.Date is mutable and the getter returns this same instance, so
         * changing the returned Date changes this entry.
         */
        private Date endDate;

        /**
         * 差异汇总（json 字符串）
         */
        private String summary;

        /**
         * 差异明细（json 数组字符串）
         */
        private String details;

        /**
         * 原文档转换的图片
         */
        private List<ConversionAlgoInfo> baseImageList;

        /**
         * 比对文档转换的图片
         */
        private List<ConversionAlgoInfo> compareImageList;

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getProgress() {
            return progress;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public List<ConversionAlgoInfo> getBaseImageList() {
            return baseImageList;
        }

        public void setBaseImageList(List<ConversionAlgoInfo> baseImageList) {
            this.baseImageList = baseImageList;
        }

        public List<ConversionAlgoInfo> getCompareImageList() {
            return compareImageList;
        }

        public void setCompareImageList(List<ConversionAlgoInfo> compareImageList) {
            this.compareImageList = compareImageList;
        }
    }
}
