/*
 * Carries a reference-field auto-location exchange. The request fills requestData with the region
 * image, and the reply carries the ID, type and data set by the constructor.
 */
package kd.ai.cvp.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 参考字段自动定位: 前端请求(区域图片 requestData) 与回传结果
 */
public class ReferenceAutoDataVO {
    private int netWorkCount;
    private String ID;
    private String type;
    private String data;
    private String requestData;

    public ReferenceAutoDataVO() {
    }

    /**
     * requestData is not part of this constructor and stays null until setRequestData is called.
     */
    public ReferenceAutoDataVO(int netWorkCount, String ID, String type, String data) {
        this.netWorkCount = netWorkCount;
        this.ID = ID;
        this.type = type;
        this.data = data;
    }

    public int getNetWorkCount() {
        return netWorkCount;
    }

    public void setNetWorkCount(int netWorkCount) {
        this.netWorkCount = netWorkCount;
    }

    /**
     * The annotation fixes the JSON property name as exactly "ID" for fastjson, instead of a name
     * derived from the getter.
     */
    @JSONField(name = "ID")
    public String getID() {
        return ID;
    }

    /**
     * The same name is fixed on the setter, so reading JSON also looks for "ID".
     */
    @JSONField(name = "ID")
    public void setID(String ID) {
        this.ID = ID;
    }

    /**
     * type and data have no setters in this class, so in code they can only be given through the
     * four-argument constructor.
     */
    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }
}
