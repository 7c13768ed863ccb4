/*
 * Sends one file to a preset recognition endpoint chosen by the caller's API path and returns the
 * raw response string. The path also picks the encoding: the invoice endpoint gets the stream as a
 * file entity, and every other path gets a UTF-8 form whose Base64 field name depends on the
 * endpoint.
 */
package kd.ai.cvp.core.ocr.rec;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.core.ocr.AbsRec;
import kd.ai.cvp.entity.classifier.param.ClsRecParams;
import kd.ai.cvp.entity.classifier.param.ClsRecPreParams;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * @see:预置模版识别接口
 */
public class PerRecImpl extends AbsRec {

    private static final Log LOGGER = LogFactory.getLog(PerRecImpl.class);

    @Override
    public String recognize(ClsRecParams params) {
        ClsRecPreParams param = (ClsRecPreParams) params;
        String fileBase64 = null;
        if (StringUtils.isEmpty(param.getFilePath())) throw new KDBizException("待识别文件不存在，请稍后重试");
        // The stream stays open until the post returns and is closed by try-with-resources; any
        // exception is logged and replaced by a fixed message that does not carry the template
        // number.
        try (InputStream zipIn = getRecIn(param.getStorageType(), param.getFilePath())) {
            HttpEntity httpEntity;
            // 不同参数传输
            if ("/vatinvoice/recognition/five".equals(param.getApi())) {
                // 为进项发票时 进行文件流传输
                httpEntity = OcrHttpClientUtils.getHttpFileEntity(zipIn, "file");
            } else {
                // At most two pairs are added, which happens only in the ID card case.
                List<NameValuePair> list = new ArrayList<>(2);
                // 文件不为空增加文件流BASE64数据
                if (zipIn != null) {
                    // base64字符串数据
                    fileBase64 = OcrControlUtils.getFileBase64ByIO(zipIn);
                }
                if ("/presetocr/idcard/recognize".equals(param.getApi())) {
                    // 证件识别，增加正反面判断
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                    String cardSide = null;
                    // The enum class decides the side: IDCFEnum sends FRONT, IDCBEnum sends BACK,
                    // and any other class leaves cardSide null.
                    if (IDCFEnum.class.equals(param.getClazz())) {
                        cardSide = "FRONT";
                    } else if (IDCBEnum.class.equals(param.getClazz())) {
                        cardSide = "BACK";
                    }
                    list.add(new BasicNameValuePair("cardSide", cardSide));
                } else if ("/template/bankTicket".equals(param.getApi()) || "/presetocr/general/spotting".equals(param.getApi())) {
                    // 银行回单和通用文字识别为imageBase64此处特殊
                    list.add(new BasicNameValuePair("imageBase64", fileBase64));
                } else {
                    // Remaining endpoints, such as bank card or passport, use imageData; if the
                    // stream was null the value is a null Base64 string.
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                }
                httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            }

            // The API path doubles as the endpoint address passed to the HTTP helper.
            return OcrHttpClientUtils.kdCloudHttpClientPost(param.getApi(), httpEntity);
        } catch (Exception e) {
            String message = "视觉识别-组合识别，预置模板识别异常";
            LOGGER.error(message, e);
            throw new KDBizException(message);
        }
    }
}
