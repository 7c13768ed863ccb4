/*
 * Collects the outcome of a classification run as two lists of ClassifierInfo, one for items that
 * were classified and one for items that failed. Each entry carries the ids, template code, file
 * id and confidence, plus an error code and description that the failure constructor fills in.
 */
package kd.ai.cvp.entity.classifier;

import java.util.ArrayList;
import java.util.List;

/**
 * @description  分类算法结果解析对象
 *
 */
public class ClsAlgoResultData {
    /**
     * Both lists start empty with room for 16 entries, so a fresh object never returns null from
     * its getters. The setters replace the list itself and can put null back.
     */
    private List<ClassifierInfo> clsSuccess = new ArrayList<>(16);
    private List<ClassifierInfo> clsFailure = new ArrayList<>(16);

    public List<ClassifierInfo> getClsSuccess() {
        return clsSuccess;
    }

    public void setClsSuccess(List<ClassifierInfo> clsSuccess) {
        this.clsSuccess = clsSuccess;
    }

    public List<ClassifierInfo> getClsFailure() {
        return clsFailure;
    }

    public void setClsFailure(List<ClassifierInfo> clsFailure) {
        this.clsFailure = clsFailure;
    }

    /**
     * AI识别结果单条数据/分类错误信息
     */
    public static class ClassifierInfo {
        /**
         * 识别id
         */
        private String tId;

        /**
         * 关联识别id
         */
        private String ocrId;

        /**
         * 模版编码
         */
        private String templateNum;
        private String fileId;
        private double confidence;

        /**
         * Zero until set, so an entry built with the no-argument constructor reads as error code
         * 0.
         */
        private int errorCode = 0;
        /**
         * 失败时的错误原因描述
         */
        private String description;

        public ClassifierInfo() {
        }

        /**
         * Builds a failure entry from a file id, code and reason. The ids and template code stay
         * null, and confidence is fixed at 1.0 rather than the default 0.0.
         */
        public ClassifierInfo(String fileId, int errorCode, String description) {
            this.fileId = fileId;
            this.confidence = 1.0;
            this.errorCode = errorCode;
            this.description = description;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String gettId() {
            return tId;
        }

        public void settId(String tId) {
            this.tId = tId;
        }

        public String getOcrId() {
            return ocrId;
        }

        public void setOcrId(String ocrId) {
            this.ocrId = ocrId;
        }

        public String getTemplateNum() {
            return templateNum;
        }

        public void setTemplateNum(String templateNum) {
            this.templateNum = templateNum;
        }

        /**
         * Second accessor pair for the same tId field as gettId and settId; either spelling reads
         * and writes the same value.
         */
        public String getTId() {
            return tId;
        }

        public void setTId(String tId) {
            this.tId = tId;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public double getConfidence() {
            return confidence;
        }

        public void setConfidence(double confidence) {
            this.confidence = confidence;
        }
    }
}
