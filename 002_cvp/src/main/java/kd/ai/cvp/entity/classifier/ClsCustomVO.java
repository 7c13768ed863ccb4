/*
 * Carries one classification request for an image: its view type, image path, bill id, batch
 * status, trace id, file size limit and, optionally, the task data in a ClsTaskDataVO. Every
 * constructor first takes the trace id from the current request context. Only the six- and
 * seven-argument constructors then replace it with the one passed in.
 */
package kd.ai.cvp.entity.classifier;

import kd.bos.context.RequestContext;

public class ClsCustomVO {
    private String viewType;
    private String url;//图片oss路径
    private long billid;//单据id,用于错误时前端使用
    private String status;//批量识功成状态标识
    /**
     * Evaluated on every construction, before any constructor body runs, so the current request's
     * trace id is the default. The longer constructors or setTraceId overwrite it.
     */
    private String traceId = RequestContext.get().getTraceId();
    private int fileSizeMax;
    /**
     * Null unless given to the seven-argument constructor or to setClaData.
     */
    private ClsTaskDataVO claData;
    
    public ClsCustomVO() {
    }

    public ClsCustomVO(String viewType, String url, long billid, int fileSizeMax) {
        super();
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.fileSizeMax = fileSizeMax;
    }

    /**
     * Leaves fileSizeMax at 0 and status and claData null.
     */
    public ClsCustomVO(String viewType, String url, long billid) {
        super();
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
    }

    public ClsTaskDataVO getClaData() {
        return claData;
    }

    public void setClaData(ClsTaskDataVO claData) {
        this.claData = claData;
    }

    public ClsCustomVO(String viewType, String url, long billid, String status, String traceId, int fileSizeMax) {
        super();
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.status = status;
        this.traceId = traceId;
        this.fileSizeMax = fileSizeMax;
    }

    public ClsCustomVO(String viewType, String url, long billid, String status, String traceId, int fileSizeMax, ClsTaskDataVO claData) {
        super();
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.status = status;
        this.traceId = traceId;
        this.fileSizeMax = fileSizeMax;
        this.claData = claData;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public int getFileSizeMax() {
        return fileSizeMax;
    }

    public void setFileSizeMax(int fileSizeMax) {
        this.fileSizeMax = fileSizeMax;
    }

    public String getViewType() {
        return viewType;
    }
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public long getBillid() {
        return billid;
    }
    public void setBillid(long billid) {
        this.billid = billid;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
}
