/*
 * Reads and writes binary files across three platform storages chosen by StorageTypeEnum: the
 * temporary file cache, the attachment file service and the image file service. getFileIn and
 * saveFile each switch on the type to pick the backend, and any other type raises KDBizException.
 * attFile2Temp chains them, reading an attachment into memory and saving it back as a temporary
 * file. getImageFileZipIn hands the read stream to OcrControlUtils for image compression.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.session.SessionManager;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.io.IOUtils;

/**
 * @desc cvp 文件服务工具类.
 */
public abstract class CvpFileServiceUtils {

    /**
     * The lifetime passed to the temporary-file cache is 60*60*24 = 86400, the number of seconds
     * in one day.
     */
    private final static  int timeout = 60 * 60 * 24;

    /**
     * 获取压缩处理的图片输入流
     * fds-redis服务
     * @param storageType 存储类型
     * @param path      文件路径
     * @return
     * @throws IOException
     */
    public static InputStream getImageFileZipIn(StorageTypeEnum storageType, String path) throws IOException {
        // The stream from getFileIn is passed straight through, so the same storage and path
        // checks apply.
        InputStream in = getFileIn(storageType, path);
        return OcrControlUtils.getZipImageInputStream(in, true);
    }

    /**
     * 获取文件的输入流
     * @param storageType 存储类型
     * @param path       文件路径
     * @return
     */
    public static InputStream getFileIn(StorageTypeEnum storageType, String path) {
        // The type and path are validated before dispatch, so a bad argument fails with a business
        // message and not inside a file service.
        if (Objects.isNull(storageType)) {
            throw new KDBizException("存储方式为空");
        }
        if (StringUtils.isBlank(path)) {
            throw new KDBizException("文件路径为空");
        }
        InputStream in;
        switch (storageType) {
            case TMP:
                // 临时
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
                break;
            case ATTACHMENT:
                // 附件服务
                in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
                break;
            case IMAGE:
                // fds-redis服务
                in = FileServiceFactory.getImageFileService().getInputStream(path);
                break;
            default:
                throw new KDBizException("被识别文件非苍穹文件服务存储，无法获取到文件资源");
        }
        return in;
    }
    /**
     * 保存文件
     * @param storageType 存储类型
     * @param fileName   文件名称
     * @param fileBytes  文件二进制流
     * @return
     */
    public static String saveFile(StorageTypeEnum storageType, String fileName, byte[] fileBytes) {
        String path;
        // There is no null check here, so a null storageType makes the enum switch throw
        // NullPointerException.
        switch (storageType) {
            case TMP:
                // 临时
                path = saveTmpFile(fileName, fileBytes);
                break;
            case ATTACHMENT:
                // 附件服务
                path = saveAttachmentFile(fileName, fileBytes);
                break;
            case IMAGE:
                // fds-redis服务
                path = saveImageFile(fileName, fileBytes);
                break;
            default:
                throw new KDBizException("被识别文件非苍穹文件服务存储，无法获取到文件资源");
        }
        return path;
    }

    /**
     * 保存系统临时文件
     * @param fileName  文件名称
     * @param fileByte  文件二进制流
     * @return
     */
    private static String saveTmpFile(String fileName,byte[] fileByte){
        // Saves the bytes and returns a full URL, not a storage path. When the URL lacks the
        // kd_cs_ticket parameter, the current session's CSRF token is appended with '&' so the
        // link passes request validation.
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        //缓存请求验证
        String fullUrl = tfc.saveAsFullUrl(fileName, fileByte, timeout);
        if (StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            StringBuilder builder = new StringBuilder(fullUrl);
            builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
            fullUrl = builder.toString();
        }
        return fullUrl;
    }

    private static String saveAttachmentFile(String fileName,byte[] fileByte){
        // A fresh id generated for cvp_classifier makes the attachment path unique per call, even
        // for repeated file names under the same tenant and account.
        long attpk = DB.genLongId("cvp_classifier");
        String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(),
            RequestContext.get().getAccountId(), "cvp","cvp_classifier",attpk, fileName);
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        FileItem item =
            new FileItem(fileName, path, new ByteArrayInputStream(fileByte));
        String uploadPath = attachmentFileService.upload(item);
        return uploadPath;
    }
    private static String saveImageFile(String fileName,byte[] fileByte){
        // The image path is built from the tenant, account, form key cvp_cls_info and file name
        // only, so saving the same name twice gives the same path.
        String path = FileNameUtils.getBillImageFileName(RequestContext.get().getTenantId(),
            RequestContext.get().getAccountId(), "cvp_cls_info",fileName);
        FileService imageFileService = FileServiceFactory.getImageFileService();
        FileItem item =
            new FileItem(fileName, path, new ByteArrayInputStream(fileByte));
        String uploadPath = imageFileService.upload(item);
        return uploadPath;
    }

    /**
     * 将附件图片转为临时文件并返回路径
     * @param path  附件存储路径
     * @return
     */
    public static String attFile2Temp(String path){
        // try-with-resources closes the attachment stream after it is read fully into memory. The
        // temp copy always gets a 32-hex-character ".png" name whatever the content, and an
        // IOException becomes KDBizException.
        try (InputStream fin = getFileIn(StorageTypeEnum.ATTACHMENT,path)){
            byte[] fileBytes = IOUtils.toByteArray(fin);
            String fileName = String.format("%s.png",UUID.randomUUID().toString().replaceAll("-", ""));
            return saveFile(StorageTypeEnum.TMP,fileName,fileBytes);
        } catch (IOException e) {
            throw new KDBizException(String.format("测试服务-转临时存储异常：%s", e.getMessage()));
        }
    }

}
