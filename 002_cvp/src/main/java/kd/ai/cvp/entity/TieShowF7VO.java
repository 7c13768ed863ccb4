/*
 * Holds the basic-data type the extraction control asks to show in an F7.
 */
package kd.ai.cvp.entity;

/**
 * 信息抽取控件请求展示基础资料 F7 的类型
 */
public class TieShowF7VO {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
