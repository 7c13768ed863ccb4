/*
 * Maps each recognition model key, such as "OPM-Passport", to the relative path of the service
 * endpoint for that model. The path has no getter, so it is reached only through getValue. The key
 * strings are the same ones AlgoMapClassEnum uses, so one key can pick both an endpoint and a
 * field mapping.
 */
package kd.ai.cvp.common.Enum;

public enum AlgoApiEnum {

    NUM_COR("OPM-CertificateOfResignation", "/demission/recognize"),
    NUM_COD("OPM-CertificateOfDegree", "/education/recognize"),
    NUM_DIPLOMA("OPM-Diploma", "/diploma/recognize"),
    NUM_INVOICE_FIV("OPM-Invoice", "/vatinvoice/recognition/five"),
    NUM_BR("OPM-BankReceipt", "/template/bankTicket"),
    NUM_BC("OPM-BankCard", "/presetocr/bankcard/recognize"),
    NUM_TT("OPM-TrainTicket", "/train/recognition"),
    NUM_IDCF("OPM-IDCardFront", "/presetocr/idcard/recognize"),
    /**
     * Front and back of the identity card share one path, so only the key tells the two apart.
     */
    NUM_IDCB("OPM-IdCardBack", "/presetocr/idcard/recognize"),
    NUM_DELIVERY("OPM-Delivery", "/delivery/recognize"),
    NUM_DLF("OPM-DrivingLicenseFront", "/presetocr/drivingLicense/recognize/front"),
    NUM_PASSPORT("OPM-Passport", "/presetocr/passport/recognize"),

    NUM_GD("OPM-GeneralDetection", "/presetocr/general/detection"),
    NUM_GR("OPM-GeneralRecognition", "/presetocr/general/recognition"),
    NUM_GS("OPM-GeneralSpotting", "/presetocr/general/spotting"),
    NUM_GT("OPM-GeneralTable", "/table/generalTableRec/pdf"),
    //流水
    NUM_GT_RR("OPM-StatesmentRec", "/table/generalTableRec/statesmentRec"),
    NUM_GTP("OPM-GeneralTablePreset", "/table/generalTableRec/rec"),
    NUM_PAYMENTRECORD("OPM-PaymentRecord", "/nlpservice/paymentExtract");

    AlgoApiEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    private String key;

    private String value;

    // 根据key获取value
    public static String getValue(String key) {
        // Scans the constants in declaration order with a case-sensitive equals, so
        // "OPM-IDCardBack" would miss "OPM-IdCardBack". An unknown or null key falls through to
        // null.
        for (AlgoApiEnum e : AlgoApiEnum.values()) {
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
