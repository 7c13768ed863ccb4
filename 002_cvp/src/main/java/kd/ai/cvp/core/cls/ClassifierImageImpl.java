/*
 * Classifies one image file by reading it from storage and sending its bytes with the classifier
 * definitions as one multipart POST to the classify endpoint, then wrapping the reply in a
 * ClsProcessResult. ClassifierProxy.execute reaches it through the shared instance for image file
 * types. A non-OK error code becomes one failure entry for the image, and any exception is logged
 * and rethrown as a KDBizException.
 */
package kd.ai.cvp.core.cls;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.classifier.ClsAlgoResult;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.ai.util.JsonUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.pdfbox.io.IOUtils;

/**
 * 图片分类影像服务执行
 */
public class ClassifierImageImpl extends ClassifierProxy {

    private static Log LOGGER = LogFactory.getLog(ClassifierImageImpl.class);
    /**
     * Shared instance that ClassifierProxy dispatches to; the class keeps no per-call fields.
     */
    public static final ClassifierImageImpl instance = new ClassifierImageImpl();

    @Override
    public ClsProcessResult classify(StorageTypeEnum storageType, ClsTargetFile file, List<ClsInfo> classifierInfos, int covertPageMaxSize) {
        // The input stream is closed by try-with-resources on success or failure;
        // covertPageMaxSize plays no part for a single image.
        try (InputStream fin = CvpFileServiceUtils.getFileIn(storageType, file.getUrl());) {
            // 构建http 数据明细
            String imagesId = String.valueOf(DB.genLongId("cvp_classifier"));
            // The generated id names the uploaded part and keys any failure entry, tying the
            // service's answer back to this image.
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setCharset(StandardCharsets.UTF_8);
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // 图片名称
            String fileName = String.format("%s.png", imagesId);
            byte[] fileBytes = IOUtils.toByteArray(fin);
            String fullUrl = file.getUrl();
            ArrayList<ClsFileInfo> fileInfos = new ArrayList<>(1);
            // Unlike the PDF path nothing new is stored: the original URL is reused and the image
            // is always page 1.
            ClsFileInfo clsFileInfo = new ClsFileInfo(file.getFileId(), imagesId, fullUrl, storageType, 1);
            entityBuilder.addPart("acrFiles", new ByteArrayBody(fileBytes, fileName));
            // Classifier definitions travel as JSON text in the acrInfos part next to the image
            // bytes in acrFiles.
            StringBody stringBody = new StringBody(JsonUtil.encodeToString(classifierInfos), ContentType.create("text/plain", Consts.UTF_8));
            entityBuilder.addPart("acrInfos", stringBody);
            HttpEntity httpEntity = entityBuilder.build();
            StopWatch watch = new StopWatch();
            watch.start();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/classify", httpEntity);
            // 返回算法结果
            ClsAlgoResult algoResult = JSON.parseObject(resultStr, ClsAlgoResult.class);
            // Stopped after parsing, so the logged time covers the request plus JSON parsing.
            watch.stop();
            fileInfos.add(clsFileInfo);
            ClsAlgoResultData data = algoResult.getData();
            // 异常图片会独立返回到错误图片信息
            if (OcrConstant.OCR_ALGO_OK != algoResult.getErrorCode()) {
                // 拼装异常msg
                ClsAlgoResultData.ClassifierInfo classifierInfo = new ClsAlgoResultData.ClassifierInfo(imagesId, algoResult.getErrorCode(), algoResult.getDescription());
                // On a service error any returned data is replaced by a fresh result holding only
                // one failure entry with the service's code and description.
                data = new ClsAlgoResultData();
                data.getClsFailure().add(classifierInfo);
            }
            // Only the first 200 characters of the reply are logged, and getTime in seconds
            // truncates, so a 1.8 second call logs as 1.
            LOGGER.info(String.format("视觉识别服务-分类器,图片分类任务完成，耗时：%s秒,请求返回结果：%s", watch.getTime(TimeUnit.SECONDS), resultStr.length() > 200 ? resultStr.substring(0, 200) : resultStr));

            return new ClsProcessResult(fileInfos, data);
        }
        catch (Exception ex) {
            String message = ResManager.loadKDString(String.format("视觉识别服务-分类器 图片分类任务异: %s", ex.getMessage()), "ClasifierImageImpl_1",
                    "ai-cvp-plugin", new Object[0]);
            // Any failure, from reading the file to parsing the reply, is logged with its stack
            // trace and surfaced as a KDBizException.
            LOGGER.error(message, ex);
            throw new KDBizException(message);
        }

    }
}
