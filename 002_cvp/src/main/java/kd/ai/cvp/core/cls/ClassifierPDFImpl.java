/*
 * Classifies a PDF by rendering up to covertPageMaxSize pages to PNG, storing each page image, and
 * sending all of them in one multipart POST with the classifier definitions. The stored pages,
 * each with its own generated id and 1-based page number, become the file list of the
 * ClsProcessResult, and the service reply its data. A non-OK error code marks every page as
 * failed, and any exception becomes a KDBizException.
 */
package kd.ai.cvp.core.cls;

import com.alibaba.fastjson.JSON;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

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
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * PDF 分类影像服务执行
 */
public class ClassifierPDFImpl extends ClassifierProxy {

    private static Log LOGGER = LogFactory.getLog(ClassifierPDFImpl.class);

    /**
     * Render resolution for each page; higher values give larger PNG parts in the request.
     */
    private final static int covert_images_dpi = 300;
    private static final int algo_max_size = 10;

    public static final ClassifierPDFImpl instance = new ClassifierPDFImpl();

    @Override
    public ClsProcessResult classify(StorageTypeEnum storageType, ClsTargetFile file, List<ClsInfo> classifierInfos, int covertPageMaxSize) {
        // Declared in this order, the PDF document is closed before the input stream it was loaded
        // from.
        try (InputStream fin = CvpFileServiceUtils.getFileIn(storageType, file.getUrl());
             PDDocument doc = PDDocument.load(fin)) {
            int pages = doc.getNumberOfPages();
            // Only the first pages are sent: a 12-page PDF with a limit of 500 converts all 12,
            // while an 800-page one converts pages 1 to 500.
            int execSize = Math.min(pages, covertPageMaxSize);
            PDFRenderer pdfRenderer = new PDFRenderer(doc);
            List<ClsFileInfo> images = new ArrayList<>(execSize);
            //  转图片生成的图片ID
            long[] imagesIds = DB.genLongIds("cvp_classifier", execSize);
            // 构建http 数据明细
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setCharset(StandardCharsets.UTF_8);
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Index i is 0-based for the renderer and the id array, while the recorded page number
            // is i + 1.
            for (int i = 0; i < execSize; i++) {
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // 单页操作
                    BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, covert_images_dpi, ImageType.RGB);
                    ImageIO.write(bufferedImage, "png", out);
                    // Releases the rendered image's resources once its PNG bytes are written.
                    bufferedImage.flush();
                    // 图片名称
                    String fileName = String.format("%s.png", imagesIds[i]);
                    byte[] filesBytes = out.toByteArray();
                    // Every page is added under the same part name acrFiles, so all rendered pages
                    // are held in memory until the request is sent.
                    entityBuilder.addPart("acrFiles", new ByteArrayBody(filesBytes, fileName));
                    // The page is stored before classification, and the returned URL is what the
                    // result records for that page.
                    String fullUrl = CvpFileServiceUtils.saveFile(storageType, fileName, filesBytes);
                    ClsFileInfo clsFileInfo = new ClsFileInfo(file.getFileId(), String.valueOf(imagesIds[i]), fullUrl, storageType, i + 1);
                    images.add(clsFileInfo);
                }
            }
            StringBody stringBody = new StringBody(JsonUtil.encodeToString(classifierInfos), ContentType.create("text/plain", Consts.UTF_8));
            entityBuilder.addPart("acrInfos", stringBody);
            HttpEntity httpEntity = entityBuilder.build();
            StopWatch watch = new StopWatch();
            watch.start();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/classify", httpEntity);
            // Stopped before parsing, so the logged time covers only the HTTP call.
            watch.stop();
            ClsAlgoResult clsAlgoResult = JSON.parseObject(resultStr, ClsAlgoResult.class);
            ClsAlgoResultData data = clsAlgoResult.getData();
            // 异常时每页图片都记入错误图片信息
            if (OcrConstant.OCR_ALGO_OK != clsAlgoResult.getErrorCode()) {
                data = new ClsAlgoResultData();
                for (ClsFileInfo image : images) {
                    data.getClsFailure().add(new ClsAlgoResultData.ClassifierInfo(image.getImageId(), clsAlgoResult.getErrorCode(), clsAlgoResult.getDescription()));
                }
            }
            LOGGER.info(String.format("视觉识别服务-分类器,分类任务完成，耗时：%s秒,请求返回结果：%s", watch.getTime(TimeUnit.SECONDS), resultStr.length() > 200 ? resultStr.substring(0, 200) : resultStr));

            return new ClsProcessResult(images, data);
        }
        catch (Exception ex) {
            // The exception's string form is appended to the message; nothing is logged here.
            throw new KDBizException("视觉识别服务-分类器,分类任务异常" + ex);
        }


    }
}
