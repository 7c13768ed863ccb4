/*
 * Maps the recognition model keys also used by AlgoApiEnum to the PersetEnum subtype that
 * describes that model's output fields, found through getValue. Not every AlgoApiEnum key has an
 * entry here. Train ticket, general detection, general recognition, general table and statement
 * keys are absent, so getValue returns null for them.
 */
package kd.ai.cvp.common.Enum;

import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.CODEnum;
import kd.ai.cvp.common.Enum.perset.COREnum;
import kd.ai.cvp.common.Enum.perset.DLFEnum;
import kd.ai.cvp.common.Enum.perset.DelveryEnum;
import kd.ai.cvp.common.Enum.perset.DiplomaEnum;
import kd.ai.cvp.common.Enum.perset.GSEnum;
import kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.InvoiceFivEnum;
import kd.ai.cvp.common.Enum.perset.PassportEnum;
import kd.ai.cvp.common.Enum.perset.PaymentRecordEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;

/**
 * 算法模型字段结构映射实体类
 */
public enum AlgoMapClassEnum {

    NUM_COR("OPM-CertificateOfResignation", COREnum.class),
    NUM_COD("OPM-CertificateOfDegree", CODEnum.class),
    NUM_DIPLOMA("OPM-Diploma", DiplomaEnum.class),
    NUM_INVOICE_FIV("OPM-Invoice", InvoiceFivEnum.class),
    /**
     * NUM_BR_NLP and NUM_BR share the key "OPM-BankReceipt". getValue returns the first in
     * declaration order, NUM_BR_NLP, and both name BRNlpEnum, so either constant gives the same
     * result.
     */
    NUM_BR_NLP("OPM-BankReceipt", BRNlpEnum.class),
    NUM_BR("OPM-BankReceipt", BRNlpEnum.class),
    NUM_BC("OPM-BankCard", BankCardEnum.class),
    NUM_IDCF("OPM-IDCardFront", IDCFEnum.class),
    NUM_IDCB("OPM-IdCardBack", IDCBEnum.class),
    NUM_DELIVERY("OPM-Delivery", DelveryEnum.class),
    NUM_DLF("OPM-DrivingLicenseFront", DLFEnum.class),
    NUM_PASSPORT("OPM-Passport", PassportEnum.class),
    NUM_GS("OPM-GeneralSpotting", GSEnum.class),
    NUM_GT_PRESET("OPM-GeneralTablePreset", GeneralTablePresetEnum.class),
    NUM_PAYMENTRECORD("OPM-PaymentRecord", PaymentRecordEnum.class);

    AlgoMapClassEnum(String key, Class<? extends PersetEnum> value) {
        this.key = key;
        this.value = value;
    }

    private String key;

    private Class<? extends PersetEnum> value;

    // 根据key获取value
    public static Class<? extends PersetEnum> getValue(String key) {
        // Returns the class of the first constant whose key matches exactly, case included. A null
        // or unmatched key yields null.
        for (AlgoMapClassEnum e : AlgoMapClassEnum.values()) {
            if (e.getKey().equals(key)) {
                return e.value;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }
}
