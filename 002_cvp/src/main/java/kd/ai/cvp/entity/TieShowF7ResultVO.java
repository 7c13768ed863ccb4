/*
 * Holds the result of a basic-data F7 selection: which type was picked and the selected value,
 * both set through setters.
 */
package kd.ai.cvp.entity;

/**
 * 基础资料 F7 选择结果: 类型与所选值
 */
public class TieShowF7ResultVO {
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
