/*
 * Holds one classification entry: its recognition id, linked recognition id, template code and
 * keyword list, all set together by the single constructor.
 */
package kd.ai.cvp.entity.classifier;

public class ClsInfo {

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

    private String[] keywords;

    public ClsInfo(String tId, String ocrId, String templateNum, String[] keywords) {
        this.tId = tId;
        this.ocrId = ocrId;
        this.templateNum = templateNum;
        // The keyword array is stored as passed, not copied, so changes the caller makes to it
        // later also show through getKeywords.
        this.keywords = keywords;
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

    public String gettId() {
        return tId;
    }

    public void settId(String tId) {
        this.tId = tId;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }
}
