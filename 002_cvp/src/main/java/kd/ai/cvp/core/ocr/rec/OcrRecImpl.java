/*
 * Sends one file to the custom template recognition endpoint as a multipart form holding the image
 * and the ocrId, and returns the service's raw response string unchanged.
 */
package kd.ai.cvp.core.ocr.rec;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.ai.cvp.core.ocr.AbsRec;
import kd.ai.cvp.entity.classifier.param.ClsRecOcrParams;
import kd.ai.cvp.entity.classifier.param.ClsRecParams;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * @see: 自定义模版识别接口
 */
public class OcrRecImpl extends AbsRec {

    private static final Log LOGGER = LogFactory.getLog(OcrRecImpl.class);

    @Override
    public String recognize(ClsRecParams params) {
        String result = null;
        // The cast sits outside the try, so an argument that is not ClsRecOcrParams raises
        // ClassCastException rather than the wrapped business error.
        ClsRecOcrParams param = (ClsRecOcrParams) params;
        if (StringUtils.isEmpty(param.getFilePath())) throw new KDBizException("待识别文件不存在，请稍后重试");
        // Any failure inside, including the unsupported storage type thrown by getRecIn, is logged
        // and rethrown as a KDBizException naming the template number.
        try (InputStream in = getRecIn(param.getStorageType(), param.getFilePath())) {
            // 构建参数
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(StandardCharsets.UTF_8);
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // 构建文件参数
            String fileName = String.format("%s.png", UUID.randomUUID().toString());
            // A random UUID file name keeps each upload distinct; the image travels in the part
            // named imageFile.
            builder.addBinaryBody("imageFile", in, ContentType.MULTIPART_FORM_DATA, fileName);
            // 模版号参数要求
            builder.addTextBody("ocrId", param.getOcrId());

            HttpEntity httpEntity = builder.build();

            result = OcrHttpClientUtils.kdCloudHttpClientPost("/template/recognize", httpEntity);
        } catch (Exception e) {
            // result is still null here unless the post returned and closing the stream then
            // failed.
            String message = String.format("模版编号：%s - 自定义模板算法端识别异常,识别结果为: %s", param.getTemplateNumber(), result);
            LOGGER.error(message, e);
            throw new KDBizException(message);
        }
        //不在此处进行数据转换 由AI组件服务统一处理数据
        return result;
    }
}
