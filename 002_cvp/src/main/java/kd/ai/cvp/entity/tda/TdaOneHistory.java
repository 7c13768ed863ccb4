/*
 * Immutable row for the comparison history list: eight values set once by the constructor and
 * exposed only through getters. The difference count is held as a String, so any sorting or
 * arithmetic on it needs parsing first.
 */
package kd.ai.cvp.entity.tda;

/**
 * 比对历史任务列表中的一行
 */
public class TdaOneHistory {

    private String id;

    /**
     * 原文档名称
     */
    private String originalDoc;

    /**
     * 比对文档名称
     */
    private String compareDoc;

    /**
     * 创建时间（毫秒）
     */
    private long createDate;

    /**
     * 完成时间（毫秒）
     */
    private long endDate;

    private String status;

    /**
     * 差异数
     */
    private String difNumber;

    /**
     * 创建人
     */
    private String creator;

    /**
     * Several neighbouring parameters share a type, such as the two document names and the two
     * long times, so a swapped argument compiles without error. The expected order is the base
     * document name, then the compared document name, then the create time, then the end time.
     */
    public TdaOneHistory(String id, String originalDoc, String compareDoc, long createDate, long endDate,
            String status, String difNumber, String creator) {
        this.id = id;
        this.originalDoc = originalDoc;
        this.compareDoc = compareDoc;
        this.createDate = createDate;
        this.endDate = endDate;
        this.status = status;
        this.difNumber = difNumber;
        this.creator = creator;
    }

    public String getId() {
        return id;
    }

    public String getOriginalDoc() {
        return originalDoc;
    }

    public String getCompareDoc() {
        return compareDoc;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getStatus() {
        return status;
    }

    public String getDifNumber() {
        return difNumber;
    }

    public String getCreator() {
        return creator;
    }
}
