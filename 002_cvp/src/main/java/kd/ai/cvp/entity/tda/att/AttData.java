/*
 * Describes one attachment in a bill's attachment panel: its code, creator, creation time, file
 * URL, name, extension and size. The code is typed Object, so it holds whatever value the caller
 * reads for it. A no-argument constructor with setters and a seven-argument constructor are both
 * provided, and the latter takes its values in field order.
 */
package kd.ai.cvp.entity.tda.att;

/**
 * 单据附件面板中的一个附件
 */
public class AttData {

    /**
     * 附件编码
     */
    private Object number;

    /**
     * 创建人
     */
    private String creator;

    /**
     * 创建时间（毫秒）
     */
    private long createTime;

    /**
     * 附件文件地址
     */
    private String url;

    /**
     * 附件名称
     */
    private String name;

    /**
     * 扩展名
     */
    private String fileType;

    /**
     * 大小（字节）
     */
    private long size;

    public AttData() {
    }

    /**
     * The parameter order is number, creator, createTime, url, name, fileType, size. Creator, url,
     * name and fileType are all Strings, so mixing them up compiles without error. The two long
     * values are milliseconds and bytes; for example, a 2 KB file passes 2048 as size.
     */
    public AttData(Object number, String creator, long createTime, String url, String name, String fileType,
            long size) {
        this.number = number;
        this.creator = creator;
        this.createTime = createTime;
        this.url = url;
        this.name = name;
        this.fileType = fileType;
        this.size = size;
    }

    public Object getNumber() {
        return number;
    }

    public void setNumber(Object number) {
        this.number = number;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
