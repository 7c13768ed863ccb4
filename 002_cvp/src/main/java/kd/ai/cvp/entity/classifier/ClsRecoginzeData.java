/*
 * Describes the recognition outcome for one image, built through three static factories that fix
 * the status string. SUCCESS fills every field, including the table fields and the OCR result.
 * ERROR keeps the template identity but has no tables or result. NO_REC records only the image id
 * and a message. The progress field holds free text: whatever the caller passes for the first two,
 * and the reason for NO_REC.
 */
package kd.ai.cvp.entity.classifier;

import java.util.List;

import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.template.Table;

import org.apache.commons.lang3.StringUtils;

/**
 * @description  图片个性化识别实体类
 *
 */
public class ClsRecoginzeData {
    private String imageId;
    private String templateId;
    private String templateNumber;
    private String templateName;                /*模板名称*/
    private List<Table> tableField;
    private String status;
    private String progress;
    private OcrResult result;   /* ai识别返回的结果*/

    /**
     * These are the only two status values the factories set. NO_REC also uses success, so status
     * alone does not tell a matched image from an unmatched one.
     */
    private static final String success = "success";
    private static final String error = "error";

    /**
     * ocrResult comes before progress here but after it in the constructor; this call swaps them
     * into place.
     */
    public static ClsRecoginzeData SUCCESS(String imageId, String templateId, String templateNumber, String templateName, List<Table> tableField, OcrResult ocrResult, String progress) {
        return new ClsRecoginzeData(imageId, templateId, templateNumber, templateName, tableField, success, progress, ocrResult);
    }

    public static ClsRecoginzeData ERROR(String imageId, String templateId, String templateNumber, String templateName, String progress) {
        return new ClsRecoginzeData(imageId, templateId, templateNumber, templateName, error, progress);
    }

    public static ClsRecoginzeData NO_REC(String imageId, String desc) {
        // Blank covers null, empty and whitespace-only text, so NO_REC("img1", " ") gets the fixed
        // no-template-matched message as progress, while NO_REC("img1", "no match") keeps its
        // text. The template fields, tableField and result stay null.
        return new ClsRecoginzeData(imageId, success, StringUtils.isBlank(desc) ? "未匹配到模版信息" : desc);
    }

    public ClsRecoginzeData(String imageId, String status, String progress) {
        super();
        this.imageId = imageId;
        this.status = status;
        this.progress = progress;
    }

    /**
     * Used by ERROR; tableField and result stay null.
     */
    public ClsRecoginzeData(String imageId, String templateId, String templateNumber, String templateName, String status, String progress) {
        super();
        this.imageId = imageId;
        this.templateId = templateId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
        this.status = status;
        this.progress = progress;
    }

    /**
     * Used by SUCCESS; the list and the result are stored by reference, not copied.
     */
    public ClsRecoginzeData(String imageId, String templateId, String templateNumber, String templateName, List<Table> tableField, String status, String progress, OcrResult result) {
        super();
        this.imageId = imageId;
        this.templateId = templateId;
        this.templateNumber = templateNumber;
        this.templateName = templateName;
        this.tableField = tableField;
        this.status = status;
        this.progress = progress;
        this.result = result;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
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

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public List<Table> getTableField() {
        return tableField;
    }

    public void setTableField(List<Table> tableField) {
        this.tableField = tableField;
    }

    public OcrResult getResult() {
        return result;
    }

    public void setResult(OcrResult result) {
        this.result = result;
    }

}
