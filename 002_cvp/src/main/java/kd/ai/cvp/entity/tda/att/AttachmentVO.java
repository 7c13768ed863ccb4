/*
 * Groups one attachment panel's key and name with the AttData entries it holds. The three-argument
 * constructor stores the given list reference, so later changes to that list show through getData.
 * The no-argument form leaves all three fields null.
 */
package kd.ai.cvp.entity.tda.att;

import java.util.List;

/**
 * 一个附件面板及其附件
 */
public class AttachmentVO {

    /**
     * 附件面板标识
     */
    private String key;

    /**
     * 附件面板名称
     */
    private String name;

    private List<AttData> data;

    public AttachmentVO() {
    }

    public AttachmentVO(String key, String name, List<AttData> data) {
        this.key = key;
        this.name = name;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AttData> getData() {
        return data;
    }

    public void setData(List<AttData> data) {
        this.data = data;
    }
}
