/*
 * Routes a recognition request by template number: each known preset number is paired with an
 * endpoint path and a result enum class and handled by PerRecImpl, and every other number goes to
 * OcrRecImpl for custom template recognition with its ocrId. Both public entry points first get
 * the raw response string from dispatcher, then differ in how they package it: one converts it to
 * OcrAlgoDistingshInfo, the other hands it with a preset or custom request type to
 * OcrDistinguisUtils. No state is held; a new recognizer is built for every call.
 */
package kd.ai.cvp.core.ocr.rec;

import com.alibaba.fastjson.JSON;

import java.util.Objects;

import kd.ai.cvp.common.Enum.AlgoMapClassEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.CODEnum;
import kd.ai.cvp.common.Enum.perset.COREnum;
import kd.ai.cvp.common.Enum.perset.DLFEnum;
import kd.ai.cvp.common.Enum.perset.DiplomaEnum;
import kd.ai.cvp.common.Enum.perset.GSEnum;
import kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.InvoiceFivEnum;
import kd.ai.cvp.common.Enum.perset.PassportEnum;
import kd.ai.cvp.common.Enum.perset.PaymentRecordEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.param.ClsRecOcrParams;
import kd.ai.cvp.entity.classifier.param.ClsRecPreParams;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @see:识别分发服务接口
 */
public class RecDispatcherService {

    private static final Log LOGGER = LogFactory.getLog(RecDispatcherService.class);

    /**
     * @see:根据预置模版Map分发服务
     */
    public static OcrAlgoDistingshInfo dispatcherByBill(StorageTypeEnum storageType, String templateNumber, String ocrId, String path) {
        OcrAlgoDistingshInfo info;
        // Recognition runs before the mapping lookup, so a failed call throws its KDBizException
        // and no conversion is attempted.
        String recResultStr = dispatcher(storageType, templateNumber, ocrId, path);
        // 根据预置模版Map分发
        Class<? extends PersetEnum> clazz = AlgoMapClassEnum.getValue(templateNumber);
        // A non-null class from AlgoMapClassEnum means the response is converted through
        // PresetTemplateUtils with that class; otherwise fastjson parses it straight into
        // OcrAlgoDistingshInfo.
        if (Objects.nonNull(clazz)) {
            info = PresetTemplateUtils.algoInfoConvert(clazz, recResultStr);
        } else {
            info = JSON.parseObject(recResultStr, OcrAlgoDistingshInfo.class);
        }
        //不在此处进行数据转换 由AI组件服务统一处理数据
        return info;
    }

    /**
     * @see AI组件调用
     * @param storageType 文件存储类型
     * @param templateNumber 模板编号
     * @param ocrId OCRid
     * @param path 文件路径
     * @return 算法结果集
     */
    public static AlgoResultData dispatcherByMService(StorageTypeEnum storageType, String templateNumber, String ocrId, String path) {
        String recResultStr = dispatcher(storageType, templateNumber, ocrId, path);
        // Request type defaults to custom and switches to preset only when AlgoMapClassEnum yields
        // a class for the template number; the raw string is not parsed here.
        int requestType = OcrCommon.AlgoParam.REQUEST_TYPE_CUSTOM;
        // 根据预置模版Map分发 此处判断直接将识别结果分类处理
        Class<? extends PersetEnum> clazz = AlgoMapClassEnum.getValue(templateNumber);
        if (Objects.nonNull(clazz)) {
            requestType = OcrCommon.AlgoParam.REQUEST_TYPE_PRESET;
        }
        return OcrDistinguisUtils.getAlgoResultData(templateNumber, requestType, recResultStr);
    }

    /**
     * The ocrId is used only by the default custom branch; preset cases ignore it.
     */
    private static String dispatcher(StorageTypeEnum storageType, String templateNumber, String ocrId, String path) {
        String recResultStr;
        // String switch matching is exact and case-sensitive, and a null templateNumber throws
        // NullPointerException. For example OPM-IdCardBack calls /presetocr/idcard/recognize with
        // IDCBEnum, so PerRecImpl sends cardSide BACK, while OPM-IDCardBack matches no case and is
        // treated as a custom template.
        switch (templateNumber) {
            case "OPM-CertificateOfResignation":
                // 离职证明识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/demission/recognize", COREnum.class));
                break;
            case "OPM-CertificateOfDegree":
                // 学位证书识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/education/recognize", CODEnum.class));
                break;
            case "OPM-Diploma":
                // 毕业证识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/diploma/recognize", DiplomaEnum.class));
                break;
            // The invoice path is the one PerRecImpl uploads as a file entity instead of a Base64
            // form field.
            case "OPM-Invoice":
                // 进项发票识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/vatinvoice/recognition/five", InvoiceFivEnum.class));
                break;
            // Bank receipt and general spotting are the two paths whose Base64 field is named
            // imageBase64 instead of imageData.
            case "OPM-BankReceipt":
                // 银行回单识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/template/bankTicket", BRNlpEnum.class));
                break;
            case "OPM-BankCard":
                // 银行卡识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/presetocr/bankcard/recognize", BankCardEnum.class));
                break;
            // Front and back ID cards share one endpoint; only the enum class differs, and it sets
            // the card side.
            case "OPM-IDCardFront":
                // 身份证正面识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/presetocr/idcard/recognize", IDCFEnum.class));
                break;
            case "OPM-IdCardBack":
                // 身份证反面识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/presetocr/idcard/recognize", IDCBEnum.class));
                break;
            case "OPM-DrivingLicenseFront":
                // 驾驶证识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/presetocr/drivingLicense/recognize/front", DLFEnum.class));
                break;
            case "OPM-Passport":
                // 护照识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/presetocr/passport/recognize", PassportEnum.class));
                break;
            case "OPM-GeneralSpotting":
                // 通用文字识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/presetocr/general/spotting", GSEnum.class));
                break;
            case "OPM-GeneralTablePreset":
                // 通用表格识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/table/generalTableRec/rec", GeneralTablePresetEnum.class));
                break;
            case "OPM-PaymentRecord":
                // 打款记录识别
                recResultStr = new PerRecImpl().recognize(new ClsRecPreParams(templateNumber, path, storageType, "/nlpservice/paymentExtract", PaymentRecordEnum.class));
                break;
            // Any unlisted number, including a mistyped preset number, is sent to the custom
            // template endpoint with the given ocrId.
            default:
                // 自定义模版识别
                recResultStr = new OcrRecImpl().recognize(new ClsRecOcrParams(templateNumber, path, storageType, "/template/recognize", ocrId));
                break;
        }
        return recResultStr;
    }
}
