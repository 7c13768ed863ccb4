/*
 * Lists the preset fields of a payment record as key and Chinese label pairs, with
 * getValue(String) mapping a key back to its label.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 支付记录预制项枚举常量
 */
public enum PaymentRecordEnum implements PersetEnum {

    /**
     * 收款方
     * */
    MERCHANT("merchant","收款方"),
    /**
     * 支付金额
     * */
    MONEY("money","支付金额"),
    /**
     * 支付时间
     * */
    DATETIME("datetime","支付时间"),
    /**
     * 支付状态
     * */
    STATUS("state","支付状态"),
    /**
     * 摘要/附言
     * */
    POSTSCRIPT("postscript","摘要/附言");

    private String key;
    private String value;

    private PaymentRecordEnum(String key , String value){
        this.key = key;
        this.value = value;
    }


    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public String getValue(String key) {
        // Keys are matched exactly, so STATUS is found by "state", not "status"; an unknown or
        // null key yields null.
        for (PaymentRecordEnum elem : PaymentRecordEnum.values()) {
            if (elem.getKey().equals(key)){
                return elem.value;
            }
        }

        return null;
    }

    @Override
    public String getValue() {
        return this.value;
    }

}
