/*
 * Immutable row for the extraction history list. All eight values are fixed by the constructor and
 * exposed only through getters, so changing a row means building a new instance.
 */
package kd.ai.cvp.entity.ie;

/**
 * 提取历史任务列表中的一行
 */
public class TieHistory {

    private String id;

    /**
     * 文档名称
     */
    private String docName;

    /**
     * 提取方案名称
     */
    private String mouldName;

    /**
     * 创建时间（毫秒）
     */
    private long createDate;

    /**
     * 完成时间（毫秒）
     */
    private long endDate;

    /**
     * 提取范围
     */
    private String extractPages;

    private String status;

    /**
     * 创建人
     */
    private String creator;

    /**
     * Order matters: createDate comes before endDate and extractPages before status. Several
     * neighbouring parameters share a type, so a swapped argument still compiles. A caller holding
     * a java.util.Date passes date.getTime() for the two long values.
     */
    public TieHistory(String id, String docName, String mouldName, long createDate, long endDate,
            String extractPages, String status, String creator) {
        this.id = id;
        this.docName = docName;
        this.mouldName = mouldName;
        this.createDate = createDate;
        this.endDate = endDate;
        this.extractPages = extractPages;
        this.status = status;
        this.creator = creator;
    }

    public String getId() {
        return id;
    }

    public String getDocName() {
        return docName;
    }

    public String getMouldName() {
        return mouldName;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getExtractPages() {
        return extractPages;
    }

    public String getStatus() {
        return status;
    }

    public String getCreator() {
        return creator;
    }
}
