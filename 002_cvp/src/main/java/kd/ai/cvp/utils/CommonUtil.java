/*
 * Static helpers for the visual-recognition forms: request signing with HMAC-SHA256, validation of
 * uploaded files, page-count lookup, building attachment lists for a custom control, parsing user
 * page ranges, Excel cell rewriting, and small encoding wrappers. Validation copies a file from
 * the attachment service into LocalTempFileCache and passes only the temp id around. It then
 * checks size, real type from the file header, and page count in that order, and throws
 * KDBizException on the first failure. validSelectedFile catches that exception, deletes the temp
 * file and reports through the private errorTips. On success the temp id is also stored in the
 * page cache. Counting pages opens two independent streams on the same temp file so that a second
 * reader is available when the first has been consumed.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.IeCommon;
import kd.ai.cvp.common.TdaCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ValidFileVO;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.att.AttData;
import kd.ai.cvp.entity.tda.att.AttachmentVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.ss.usermodel.Cell;

/**
 * Holds only static members and is never instantiated.
 */
public class CommonUtil {

    /**
     * Throws instead of building an instance, so even reflective construction fails.
     */
    private CommonUtil() {
        throw new KDBizException("init error");
    }

    private static final Log logger = LogFactory.getLog(CommonUtil.class);
    /**
     * Message shown by validAndGetInputPages when a range or page number is malformed or out of
     * order.
     */
    private static final String TIPS = "自定义提取范围无效，请按提示输入。";
    /**
     * Message shown when the page input has an empty entry, such as a trailing comma or ",,".
     */
    private static final String TIPS_BLANK_INPUT = "输入内容包含空页，请重新输入。";
    /**
     * 5 * 2 * 1024 * 1024 = 10,485,760 bytes, i.e. 10 MiB.
     */
    private static final long MAXFILESIZE = 5 * 2 * 1024 * 1024;
    /**
     * Extensions that getFilePages counts as one page and checkFilePageNum passes without a page
     * check; split on commas with no trimming.
     */
    private static final String SUPPORT_IMAGE_TYPE = "jpg,jpeg,png,bmp";
    private static final String SECKEY = "HmacSHA256";
    private static final String CHARSET_UTF8 = "utf-8";
    /**
     * Key under which the local temp file id is sent to the custom control; errorTips overwrites
     * it with an empty string on failure.
     */
    private static final String KEY_TEMP_FILE_ID = "tempFileId";
    /**
     * Key of the boolean outcome sent to the control; in validSelectedFile its presence after
     * diffComparisonBaseValid signals that an error was already reported.
     */
    private static final String KEY_VALID_RESULT = "validResult";

    /**
     * Chooses the direction in updateStringCellForOutputExcel: ToBase64Str encodes the cell text,
     * ToCommonStr decodes it.
     */
    public enum TypeTransferEnum {
        ToBase64Str(1),
        ToCommonStr(2);
        int type;

        TypeTransferEnum(int type) {
            this.type = type;
        }
    }

    /**
    * HMACSHA256 字符串按二进制加密返回加密后的16进制字符串
    *
    * @param encryptStr
    *            加密的字符串
    * @param password
    *            秘钥
    */
    public static String HMACSHA256(byte[] encryptStr, byte[] password) throws InvalidKeyException, NoSuchAlgorithmException {
        // The raw key bytes become the MAC key; the 32-byte digest is turned into 64 uppercase hex
        // characters by byte2hex.
        SecretKeySpec signingKey = new SecretKeySpec(password, SECKEY);
        Mac mac = Mac.getInstance(SECKEY);
        mac.init(signingKey);
        return byte2hex(mac.doFinal(encryptStr));
    }

    /**
     * Same digest as the byte-array overload, but both strings are first encoded as UTF-8, and the
     * hex is built inline and uppercased at the end.
     */
    public static String HMACSHA256(String data, String key) throws Exception {
        Mac sha256_HMAC = Mac.getInstance(SECKEY);
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), SECKEY);
        sha256_HMAC.init(secret_key);
        byte[] array = sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            // OR-ing 0x100 forces a three-digit hex string, so taking characters 1 to 3 keeps a
            // leading zero: byte 0x0A gives "10a", which becomes "0a".
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString().toUpperCase();
    }
    /**
     * Builds a canonical text from method, URL, sorted query parameters and sorted headers, then
     * signs it with hmac; the TreeMap arguments make key order deterministic, so both sides
     * produce the same text.
     */
    public static String sign(String method, String url, TreeMap<String, String> params, TreeMap<String, String> headers, String key) throws Exception {
        String source = method.toUpperCase() + "\n";
        source += URLEncoder.encode(url, "utf-8") + "\n";

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> paramEntry : params.entrySet()) {
            sb.append(URLEncoder.encode(paramEntry.getKey(), "utf-8")).append('=').append(URLEncoder.encode(paramEntry.getValue(), "utf-8")).append('&');
        }
        String paramsString = sb.toString();
        // Drops the trailing '&'. With no parameters the line stays empty but its newline is still
        // written, so the line count is fixed.
        if (paramsString.length() > 0) {
            paramsString = paramsString.substring(0, paramsString.length() - 1);
            source += paramsString + "\n";

        } else {
            source += paramsString + "\n";

        }
        sb = new StringBuilder();
        for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
            // Each header becomes "lowercased-name:trimmed-value\n", so the canonical text ends
            // with a newline when there are headers.
            sb.append(headerEntry.getKey().toLowerCase()).append(':').append(headerEntry.getValue().trim()).append('\n');
        }
        StringBuilder sourceBuild = new StringBuilder(source);
        sourceBuild.append(sb);

        // Example: "get" on "/a" with params {x=1} and no headers signs "GET\n%2Fa\nx=1\n".
        return hmac(sourceBuild.toString(), key);
    }


    /**
     * Lowercase hex of each byte, padded to two digits, returned as bytes of that hex text rather
     * than as a String.
     */
    private static byte[] bytesToHex(byte[] hashInBytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hashInBytes.length; i++) {
            String hex = Integer.toHexString(hashInBytes[i] & 0xFF);
            if (hex.length() < 2) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        // The hex text is pure ASCII, so ISO-8859-1 maps each character to a single byte.
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Uppercase hex with zero padding; a null array yields an empty string because the loop
     * condition checks for null first.
     */
    private static String byte2hex(byte[] b) {
        StringBuilder hs = new StringBuilder();
        String stmp;
        for (int n = 0; b != null && n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1) {
                hs.append('0');
            }
            hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }
    /**
     * Signs with HMAC-SHA256, hex-encodes the digest in lowercase, then Base64-encodes that hex
     * text, not the raw digest.
     */
    private static String hmac(String source, String key) throws Exception {
        // Key and source are both converted with ISO-8859-1, so the verifying side must use the
        // same charset to get a matching digest.
        byte[] keyBytes = key.getBytes(StandardCharsets.ISO_8859_1);
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);

        byte[] rawHmac = mac.doFinal(source.getBytes(StandardCharsets.ISO_8859_1));
        // The 32-byte digest becomes 64 hex bytes; Base64 of 64 bytes gives 88 characters.
        byte[] hexBytes = bytesToHex(rawHmac);

        Base64.Encoder encoder = Base64.getEncoder();
        byte[] bytes = encoder.encode(hexBytes);

        return new String(bytes,StandardCharsets.UTF_8);
    }

    /**
     * Reads "number", falls back to "billno" when the first read throws, and returns an empty
     * string if both fail; each failure is only logged.
     */
    public static String getBillNumber(DynamicObject parentObj) {
        String number = StringUtils.getEmpty();
        try {
            number = parentObj.getString("number");
        } catch (Exception e) {
            logger.error("父单据不存在number属性，尝试获取billno属性", e);
            try {
                number = parentObj.getString("billno");
            } catch (Exception ex) {
                logger.error("父单据不存在billno属性，无法获取编码字段，忽略", ex);
            }
        }
        return number;
    }

    /**
     * Same fallback as getBillNumber, using "name" and then "billname".
     */
    public static String getBillName(DynamicObject parentObj) {
        String name = StringUtils.getEmpty();
        try {
            name = parentObj.getString("name");
        } catch (Exception e) {
            logger.error("父单据不存在name属性，尝试获取billname属性", e);
            try {
                name = parentObj.getString("billname");
            } catch (Exception ex) {
                logger.error("父单据获取billname失败，忽略属性值", ex);
            }
        }
        return name;
    }

    /**
     * 求对应影像文件的页码数
     *
     * @param file 文件信息
     * @return 页数
     * @throws Exception 异常信息
     */
    public static int getFilePages(StartComparisonFile file) throws Exception {
        // Page count of a file already cached locally: PDFs are counted locally, listed image
        // types count as one page, and any other type is sent to the remote counting service.
        String fileName = file.getFileName();
        String tempFileId = file.getTempFileId();
        // A null file name becomes the text "null", which has no extension, so such a file goes to
        // the remote count.
        String fileType = Files.getFileExtension(String.valueOf(fileName));
        List<String> supportList = Arrays.asList(CommonUtil.SUPPORT_IMAGE_TYPE.split(","));
        // Two separate streams are opened, because the PDF fallback needs a fresh reader after the
        // fast counter has consumed the first; try-with-resources closes both.
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId);
             InputStream inputStreamCopy = LocalTempFileCache.getInputStream(tempFileId)) {
            if (inputStream == null) {
                throw new KDBizException("系统异常，获取文件异常，请联系管理员处理。");
            }
            if ("pdf".equalsIgnoreCase(fileType)) {
                int total = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(inputStream);
                if (total < 1) {
                    // The fast counter returned zero or less, so the whole document is loaded with
                    // PDFBox from the untouched second stream.
                    total = validOrGetPdfNum(inputStreamCopy);
                    logger.info("记录修正之后的pdf文件页码数：" + total);
                }
                return total;
            } else if (supportList.contains(fileType.toLowerCase())) {
                return 1;
            } else {
                // Anything that is neither a PDF nor a listed image, for example Word or OFD, is
                // counted by the remote service.
                return getWordOrOfdPages(inputStream, fileName);
            }
        }
    }

    private static int getWordOrOfdPages(InputStream inputStream, String fileName) throws Exception {
        // Uploads the stream as a multipart part named "file" and reads the page count from the
        // service's JSON reply.
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntityBuilder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
        HttpEntity httpEntity = multipartEntityBuilder.build();
        logger.info("开始请求算法调度获取页码数接口...");
        // Blocks on the HTTP call; transport failures from OcrHttpClientUtils propagate to the
        // caller.
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryFilePageCount", httpEntity);
        logger.info("结束算法调度页码数接口...");
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        // Error code 0 means success, and the data field is parsed as an int; any other code is
        // logged with the full reply and turned into a localized KDBizException.
        if (0 == resultData.getErrorCode()) {
            return Integer.parseInt(String.valueOf(resultData.getData()));
        } else {
            logger.info(String.format("视觉识别信息提取，文件解析获取页数异常，操作请求信息: %s", resultStr));
            throw new KDBizException(ResManager.loadKDString("解析文件获取页数异常", "CommonUtil_4", "ai-cvp-common",new Object[0]));
        }
    }

    /**
     * Handles the control's request to validate a chosen file: args is JSON with url, fileName and
     * type. The outcome is pushed to the control as a map with the temp id and validResult. For
     * comparison files the temp id is cached under a base or compare key; for extraction it is
     * cached under an extraction key. A typeEnum other than the two handled values produces no
     * reply.
     */
    public static void validSelectedFile(IFormView view, String args, String selfControlName, String commandStr, VisualTypeEnum typeEnum) {
        Map<String, Object> resultMap = new HashMap<>();
        if (StringUtils.isEmpty(args)) {
            errorTips(view, resultMap, "文件校验失败，文件不存在。", "文件校验入参为空", selfControlName, commandStr);
            return;
        }
        // Takes url, fileName and type from the JSON; only the comparison branch requires type.
        ValidFileVO fileVO = JSON.parseObject(args, ValidFileVO.class);
        String url = fileVO.getUrl();
        String fileName =fileVO.getFileName();
        String type = fileVO.getType();
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(fileName)) {
            errorTips(view, resultMap, "文件校验失败，必要参数为空，请联系管理员处理。", "文件校验失败，必要参数为空。", selfControlName, commandStr);
            return;
        }
        String localTempId = StringUtils.getEmpty();
        try {
            IPageCache pageCache = view.getPageCache();
            if (typeEnum == VisualTypeEnum.DIFF_COMPARISON) {
                // Reports its own failures through errorTips, which writes validResult=false into
                // resultMap and replies to the control.
                diffComparisonBaseValid(view, selfControlName, commandStr, resultMap, type, url);
                // The key is present only if diffComparisonBaseValid has already reported a
                // failure, so the copy step is skipped.
                if (resultMap.containsKey(KEY_VALID_RESULT)) {
                    return;
                }
                // Copies the remote attachment into the local temp cache; the id is recorded in
                // resultMap before validation so a later failure still knows which file to remove.
                localTempId = LocalTempFileCache.saveToLocalTempPath(FileServiceFactory.getAttachmentFileService().getInputStream(url));
                resultMap.put(KEY_TEMP_FILE_ID, localTempId);
                FileValidTypeEnum tEnum = FileValidTypeEnum.getTypeEnum(type);
                // Applies the comparison limits; a failure throws KDBizException and lands in the
                // catch below, which deletes the temp file.
                CommonUtil.fileValid(localTempId, fileName, tEnum, TdaCommon.Tda.TDA_FILE_TYPE_HEAD_VALID, TdaCommon.Tda.TDA_MAX_FILESIZE, TdaCommon.Tda.TDA_MAX_FILENUM);
                // Base and comparison files use different cache keys, so one page can hold one
                // file of each kind at once.
                if (tEnum == FileValidTypeEnum.BASE) {
                    pageCache.put("tempFileId_base", localTempId);
                } else if (tEnum == FileValidTypeEnum.COMPARISON) {
                    pageCache.put("tempFileId_compare", localTempId);
                }
                // Only reached after all three checks in fileValid pass.
                resultMap.put(KEY_VALID_RESULT, true);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
                return;
            } else if (typeEnum == VisualTypeEnum.INFO_EXTRACT) {
                // Extraction checks existence directly, since it has no type parameter to
                // validate.
                boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
                if (exists) {
                    localTempId = LocalTempFileCache.saveToLocalTempPath(FileServiceFactory.getAttachmentFileService().getInputStream(url));
                    resultMap.put(KEY_TEMP_FILE_ID, localTempId);
                    // A null type enum makes the error messages use the extraction-file label from
                    // getTypeStr.
                    CommonUtil.fileValid(localTempId, fileName, null, IeCommon.InfoExtract.TIE_FILE_TYPE_HEAD_VALID, IeCommon.InfoExtract.TIE_MAX_FILESIZE, IeCommon.InfoExtract.TIE_MAX_FILENUM);
                    pageCache.put("tempFileId_extract", localTempId);
                    resultMap.put(KEY_VALID_RESULT, true);
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
                    return;
                } else {
                    errorTips(view, resultMap, "文件不存在，请上传后重试！", "上传的文件不存在。", selfControlName, commandStr);
                    return;
                }
            }
        } catch (KDBizException kde) {
            // localTempId is still empty if the failure happened before the copy; errorTips then
            // overwrites the temp id in the reply with an empty string.
            LocalTempFileCache.remove(localTempId);
            errorTips(view, resultMap, kde.getMessage(), kde.getMessage(), selfControlName, commandStr);
        } catch (Exception th) {
            // Unexpected errors show a generic tip to the user, while the exception message goes
            // only to the log.
            LocalTempFileCache.remove(localTempId);
            errorTips(view, resultMap, "系统异常，请联系管理员处理。", th.getMessage(), selfControlName, commandStr);
        }
    }

    /**
     * Checks that type is a known FileValidTypeEnum value and that the URL exists. Each failure
     * goes to errorTips, which is how the caller learns to stop.
     */
    private static void diffComparisonBaseValid(IFormView view, String selfControlName, String commandStr, Map<String, Object> resultMap, String type, String url) {
        // exist() is checked first, and getTypeEnum is still null-checked below, so an unknown
        // value cannot reach getTypeStr as null.
        if (StringUtils.isEmpty(type) || !FileValidTypeEnum.exist(type)) {
            errorTips(view, resultMap, "文件校验失败，必要参数为空或无效，请联系管理员处理。", "文件校验失败，必要参数为空或无效。", selfControlName, commandStr);
            return;
        }
        FileValidTypeEnum tEnum = FileValidTypeEnum.getTypeEnum(type);
        if (tEnum == null) {
            errorTips(view, resultMap, "文件校验失败，必要参数无效，请联系管理员处理。", "文件校验失败，必要参数无效。", selfControlName, commandStr);
            return;
        }
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        // The message names which document is missing, original or comparison, based on the enum.
        if (!exists) {
            errorTips(view, resultMap, getTypeStr(tEnum).concat("不存在。请上传后重试！"), "上传文件不存在。", selfControlName, commandStr);
        }
    }

    /**
     * Runs checks from cheapest to most costly: file size, then the real type from the header
     * bytes, then page count; the first failure throws.
     */
    public static void fileValid(String localTempId, String fileName, FileValidTypeEnum fileTypeEnum, String allowTypes, long maxFileSize, int maxFileNum) throws Exception {
        // An empty id means the copy never happened, so there is nothing on disk to check.
        if (StringUtils.isEmpty(localTempId)) {
            throw new KDBizException(BosErrorCode.nullError, "校验失败，文件不存在，请联系管理员处理。");
        }
        // IO errors from any check are logged and rethrown as a KDBizException; business
        // exceptions pass through unchanged.
        try {
            checkFileSize(localTempId, fileTypeEnum, maxFileSize);
            validFileType(localTempId, allowTypes, fileTypeEnum);
            checkFilePageNum(localTempId, fileName, fileTypeEnum, maxFileNum);
        } catch (IOException e) {
            logger.error("io 异常，请查看。", e);
            throw new KDBizException("系统io 异常，请联系管理员处理。");
        }
    }

    /**
     * Detects the real type from the file header and applies the page limit to PDF, OFD, DOC and
     * DOCX; image types are accepted, and any other type gets no page check.
     */
    private static void checkFilePageNum(String id, String fileName, FileValidTypeEnum fileTypeEnum, int maxFileNum) throws Exception {
        logger.info("checkFilePageNum begin...");
        // Two streams on the same temp file, since type detection reads the first one and a
        // counter may need a reader of its own.
        try (InputStream inputStream = LocalTempFileCache.getInputStream(id);
             InputStream inputStreamCopy = LocalTempFileCache.getInputStream(id)) {
            if (inputStream == null || inputStreamCopy == null) {
                throw new KDBizException("获取文件异常，请联系管理员处理。");
            }
            // The type comes from the content, not from the file name, so a renamed file is judged
            // by what it really is.
            String typeHead = StreamHandleUtils.getTypeResult(inputStream);
            List<String> supportList = Arrays.asList(CommonUtil.SUPPORT_IMAGE_TYPE.split(","));
            if (StreamHandleUtils.validFileTypeInTypes(typeHead, supportList)) {
                logger.info("上传图片类型文件。");
            } else if (StreamHandleUtils.validFileTypeInTypes(typeHead, Collections.singletonList("pdf"))) {
                // Gets both streams so that the PDFBox fallback can read from the second one.
                validPageNumByPdf(fileTypeEnum, inputStream, inputStreamCopy, maxFileNum);
            } else if (StreamHandleUtils.validFileTypeInTypes(typeHead, Collections.singletonList("ofd"))
                    || StreamHandleUtils.validFileTypeInTypes(typeHead, Arrays.asList("doc", "docx"))) {
                // Passes the copy, because the first stream has already been given to type
                // detection.
                validPageNumByWord(fileTypeEnum, fileName, inputStreamCopy, maxFileNum);
            }
        }
    }

    private static void validPageNumByWord(FileValidTypeEnum fileTypeEnum, String fileName, InputStream inputStreamCopy, int maxFileNum) throws Exception {
        logger.info("开始查询ofd、word文档的页数");
        // Remote count through the same service that getFilePages uses.
        int pageNum = getWordOrOfdPages(inputStreamCopy, fileName);
        logger.info("记录上传ofd或word文件页码数：" + getTypeStr(fileTypeEnum) + "页数大小为：" + pageNum);
        // The limit is inclusive: with maxFileNum 100, a 100-page file passes and a 101-page file
        // is rejected.
        if (pageNum > maxFileNum) {
            throw new KDBizException(getTypeStr(fileTypeEnum).concat("页数超出").concat(String.valueOf(maxFileNum)).concat("页,请重新上传。"));
        }
    }

    private static void validPageNumByPdf(FileValidTypeEnum fileTypeEnum, InputStream inputStream, InputStream inputStreamCopy, int maxFileNum) {
        // Tries the fast counter first on the stream that type detection has already read.
        int pageNum = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(inputStream);
        logger.info("记录上传pdf文件页码数：" + getTypeStr(fileTypeEnum) + "页数大小为：" + pageNum);
        // Zero or less from the fast counter triggers a full PDFBox load from the second stream.
        if (pageNum < 1) {
            pageNum = validOrGetPdfNum(inputStreamCopy);
            logger.info("记录修正之后的pdf文件页码数：" + pageNum);
        }
        // Guards against a count that is still negative after the fallback, which is reported as a
        // system error and not as a limit error.
        if (pageNum < 0) {
            logger.error("获取pdf页码异常。");
            throw new KDBizException("系统异常，请联系管理员处理。");
        }
        // Same inclusive limit as the Word/OFD check, for example 30 pages pass a limit of 30.
        if (pageNum > maxFileNum) {
            throw new KDBizException(getTypeStr(fileTypeEnum).concat("页数超出").concat(String.valueOf(maxFileNum)).concat("页,请重新上传。"));
        }
    }

    public static int validOrGetPdfNum(InputStream inputStreamCopy) {
        // Loads the whole document to read its page count; try-with-resources closes it, and load
        // errors become a KDBizException.
        try (PDDocument document = PDDocument.load(inputStreamCopy)) {
            if (document == null) {
                throw new KDBizException("pdf页码数获取异常，请联系管理员。");
            }
            return document.getNumberOfPages();
        } catch (IOException ie) {
            logger.error("pdf获取页数异常。", ie);
            throw new KDBizException("获取pdf页数异常，请稍后重试。");
        }
    }

    /**
     * Public variant used by other forms: logs, shows the tip (or a generic fallback text when the
     * tip is empty) and sends a plain false to the control.
     */
    public static void errorTips(IFormView view, String tips, String logMsg, String selfControlName, String commandStr) {
        if(!StringUtils.isEmpty(logMsg)){
            logger.error(logMsg);
        }
        if (!StringUtils.isEmpty(tips)) {
            view.showTipNotification(tips);
        }else {
            view.showTipNotification("未知异常，请联系管理员处理。");
        }
        OcrControlUtils.setCustomcontrolData(view, selfControlName, commandStr, false);
    }

    /**
     * Variant for file validation: it resets the reply map so that the control receives an empty
     * temp id and validResult=false.
     */
    private static void errorTips(IFormView view, Map<String, Object> resultMap, String tips, String logMsg, String selfControlName, String commandStr) {
        if(!StringUtils.isEmpty(logMsg)){
            logger.error(logMsg);
        }
        if (!StringUtils.isEmpty(tips)) {
            view.showTipNotification(tips);
        } else {
            view.showTipNotification("未知异常，请联系管理员处理。");
        }
        // Null-safe, so callers without a map still send a complete reply.
        if (resultMap == null) {
            resultMap = new HashMap<>();
        }
        // Clears any temp id stored before the failure, so the control never keeps an id whose
        // file the caller deletes.
        resultMap.put(KEY_TEMP_FILE_ID, "");
        resultMap.put(KEY_VALID_RESULT, false);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
    }

    /**
     * 校验文件大小
     *
     * @param id           文件id
     * @param fileTypeEnum 文件类型
     * @param maxFileSize  最大文件大小
     * @throws IOException io 异常
     */
    private static void checkFileSize(String id, FileValidTypeEnum fileTypeEnum, long maxFileSize) throws IOException {
        logger.info("checkFileSize begin...");
        // Compares the byte length of the local copy to the limit; only a length strictly greater
        // than the limit fails, so a file of exactly maxFileSize passes.
        File file = LocalTempFileCache.getFile(id);
        if (!file.exists()) {
            throw new KDBizException("系统异常，文件获取异常，请联系管理员处理。");
        }
        // Example: with a 10,485,760-byte limit, a 10,485,761-byte file throws, and the message
        // names the document kind.
        if (file.length() > maxFileSize) {
            throw new KDBizException(getTypeStr(fileTypeEnum).concat("超过可支持的最大文件大小，请重新上传。"));
        }
    }

    /**
     * Label for messages: null means an extraction file, BASE the original document, COMPARISON
     * the comparison document, and any other value a generic file.
     */
    private static String getTypeStr(FileValidTypeEnum fileTypeEnum) {
        return fileTypeEnum == null ? "信息提取文件" : fileTypeEnum == FileValidTypeEnum.BASE ? "原文档" : fileTypeEnum == FileValidTypeEnum.COMPARISON ? "比对文档" : "文件";
    }

    /**
     * 校验文件类型
     *
     * @param tempFileId   本地文件id
     * @param allowedTypes 允许的类型,逗号分隔，如：jpg,png
     * @param fileTypeEnum 文件类型
     */
    public static void validFileType(String tempFileId, String allowedTypes, FileValidTypeEnum fileTypeEnum) throws IOException {
        logger.info("validFileType begin...");
        // allowedTypes is split on commas without trimming, so entries must not have spaces after
        // the commas.
        List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId)) {
            if (inputStream == null) {
                throw new KDBizException("系统异常，获取文件异常，请联系管理员处理。");
            }
            // Matching is done on the stream content by StreamHandleUtils, not on the name's
            // extension.
            boolean fileTypeValid = StreamHandleUtils.validFileTypeInTypes(inputStream, allowTypesList);
            if (!fileTypeValid) {
                throw new KDBizException(getTypeStr(fileTypeEnum).concat("格式不是系统支持的格式，请确认后再试。"));
            }

        }
    }

    /**
     * Same check as the three-argument version, with a generic message that does not name the
     * document kind.
     */
    public static void validFileType(String tempfileId, String allowedTypes) throws IOException {
        logger.info("common valid file type begin ...");
        List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempfileId)) {
            if (inputStream == null) {
                throw new KDBizException("系统异常，获取文件异常，请联系管理员处理。");
            }
            boolean fileTypeValid = StreamHandleUtils.validFileTypeInTypes(inputStream, allowTypesList);
            if (!fileTypeValid) {
                throw new KDBizException("传递的文件类型不支持,请检查传递的文件类型是否正确。（可通过文件流查看文件真实类型。）");
            }

        }
    }

    /**
     * 构造弹框前端展示的数据 ，附件列表信息
     */
    public static void createAttachmentList(IFormView view, String args, String selfControlName, String commandStr, String[] allowTypesArr) {
        // Builds the attachment list for the control: the parent page's contract template first,
        // then one entry for each attachment panel on the business form, holding that bill's files
        // of the allowed types.
        List<AttachmentVO> attachments = new ArrayList<> (3);
        CommonUtil.addContractAttachments(attachments, view, allowTypesArr);
        FormShowParameter showParameter = view.getFormShowParameter();
        // args is taken as the bill's id, and the form number comes from the "businessobject" show
        // parameter; both feed the attachment query.
        String billId = args;
        String billKey = (String) showParameter.getCustomParam("businessobject");
        String idByNumber = MetadataDao.getIdByNumber(billKey, MetaCategory.Form);
        // Reads runtime metadata so that every attachment panel placed on the form is found.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        List<ControlAp<?>> items = formMetadata.getItems();
        items.forEach(controlAp -> {
            if (controlAp instanceof AttachmentPanelAp) {
                String key = controlAp.getKey();
                // Restricts to this bill type and id, to the current panel, and to the allowed
                // extensions.
                QFilter[] filters = new QFilter[]{
                        new QFilter("FBillType", "=", billKey),
                        new QFilter("FInterID", "=", billId),
                        new QFilter("fattachmentpanel", "=", key),
                        new QFilter("fextname", "in", allowTypesArr)
                };
                String attachmentEntity = "bos_attachment";
                String selectField = "fnumber,fcreatemen,fcreatetime,ffileid,fattachmentname,fextname,fattachmentsize";
                DynamicObject[] atts = BusinessDataServiceHelper.load(attachmentEntity, selectField, filters);
                logger.info(String.format("TDA/TIE 自定义控件操作 - 获取附件列表 附件面板标识：%s,文件数量:%s "
                        , key, atts != null ? atts.length : 0));
                if (atts != null) {
                    // Each attachment row becomes an AttData; when the creator lookup fails, only
                    // the name is left empty and the row is still kept.
                    List<AttData> attDatas = Arrays.stream(atts).map(att -> {
                        String createName = StringUtils.getEmpty();
                        try {
                            DynamicObject fcreatemen = att.getDynamicObject("fcreatemen");
                            if (fcreatemen != null) {
                                // The creator is a base-data object; its name property is read
                                // through the entity type and resolved to the current locale.
                                createName = ((OrmLocaleValue) fcreatemen.get((((BasedataEntityType) fcreatemen.getDataEntityType()).getNameProperty()))).getLocaleValue();
                            }
                        } catch (Exception e) {
                            logger.error("获取创建用户信息异常", e);
                        }
                        return new AttData(att.get("fnumber"), createName, att.getDate("fcreatetime").getTime(), att.getString("ffileid"), att.getString("fattachmentname"), att.getString("fextname"), att.getLong("fattachmentsize"));
                    }).collect(Collectors.toList());
                    // A panel whose query returns an empty array still gets an entry with an empty
                    // data list.
                    attachments.add(new AttachmentVO(key, controlAp.getName().getLocaleValue(), attDatas));
                }
            }
        });
        // Sends the complete list, template first, to the control in one call.
        OcrControlUtils.setCustomcontrolData(view, selfControlName, commandStr, attachments);
    }

    public static void addContractAttachments(List<AttachmentVO> attachments, IFormView view, String[] allowTypesArr) {
        // The parent page id comes from the "pageId" custom parameter; a missing form parameter,
        // id or parent view leaves the list unchanged.
        String PAGE_ID = "pageId";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        Object parentPageId = formShowParameter.getCustomParam(PAGE_ID);
        if (parentPageId == null) {
            logger.info("parent pageid is null,no attachments added.");
            return;
        }
        // Opens the parent view without plugins, only to read its page cache.
        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (parentView == null) {
            logger.info("parent view is null");
            return;
        }
        // The parent stores the template as JSON for one AttachmentVO under the big-object key
        // "contractAtt".
        String contractAttStr = parentView.getPageCache().getBigObject("contractAtt");
        try {
            if (!StringUtils.isEmpty(contractAttStr)) {
                // Logs at most the first 199 characters of long payloads.
                logger.info("自定义合同模板：{}", contractAttStr.length() > 200 ? contractAttStr.substring(0, 199) : contractAttStr);
                AttachmentVO contractAttVo = JSON.parseObject(contractAttStr, AttachmentVO.class);
                String contractKeyName = contractAttVo.getKey();
                String contractName = contractAttVo.getName();
                List<AttData> data = contractAttVo.getData();
                if (data != null && !data.isEmpty()) {
                    // Keeps only files whose type text is in allowTypesArr; files with no type are
                    // dropped.
                    contractAttVo.setData(data.stream().filter(att -> att.getFileType() != null && Arrays.asList(allowTypesArr).contains(att.getFileType().toString())).collect(Collectors.toList()));
                }
                // Supplies a default key and name when the JSON leaves them empty, so the control
                // always gets both.
                contractAttVo.setKey(StringUtils.isEmpty(contractKeyName) ? "contractAtt" : contractKeyName);
                contractAttVo.setName(StringUtils.isEmpty(contractName) ? "合同模板附件" : contractName);
                attachments.add(contractAttVo);
            } else {
                logger.info("当前不存在自定义合同模板...");
            }
        } catch (Exception e) {
            // Malformed JSON adds nothing and shows an error notification; attachments already in
            // the list are kept.
            logger.error("添加自定义合同模板失败，请检查合同模板的格式是否正确。", e);
            view.showErrorNotification("添加自定义合同模板错误，合同模板格式错误。");
        }
    }

    /**
     * 根据正则表达式判断字符串是否有效。
     *
     * @param str      字符串
     * @param regexStr 正则表达式
     * @return 是否有效
     */
    public static boolean validStrByPattern(String str, String regexStr) {
        // An empty pattern counts as invalid; otherwise only the last match found is checked for
        // being non-empty.
        if (StringUtils.isEmpty(regexStr)) {
            return false;
        }
        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(str);
        String result = "";
        // Example: the pattern "\\d+" on "ab12" finds "12", so the result is true; with no match
        // the result stays "" and is false.
        while (matcher.find()) {
            result = matcher.group();
        }
        return !StringUtils.isEmpty(result);
    }

    /**
     * Parses input such as "1,3-5" into page numbers added to the caller's set, here {1,3,4,5}.
     * Any invalid part throws KDBizException, but pages from parts already handled stay in the
     * set.
     */
    public static void validAndGetInputPages(Set<Integer> resultSet, String str) throws KDBizException {
        if (StringUtils.isEmpty(str)) {
            logger.error("用户输入为空。。。");
            throw new KDBizException("输入内容为空,请输入后再试。");
        }
        // Full-width commas are treated as ASCII commas.
        if (str.contains("，")) {
            str = str.replace('，', ',');
        }
        // A trailing comma would be silently dropped by split, so it is rejected here as an empty
        // entry.
        if (str.endsWith(",")) {
            throw new KDBizException(TIPS_BLANK_INPUT);
        }
        String[] split = str.split(",");
        // Catches inner blanks such as "1,,2" or "1, ,2".
        List<String> emptyList = Arrays.stream(split).filter(s -> StringUtils.isEmpty(s.trim())).collect(Collectors.toList());
        if (!emptyList.isEmpty()) {
            throw new KDBizException(TIPS_BLANK_INPUT);
        }
        // Trimming into a set merges duplicate entries such as "2, 2".
        Set<String> strings = Arrays.stream(split).map(String::trim).collect(Collectors.toSet());
        for (String st : strings) {
            if (st.contains("-")) {
                // More than one dash, as in "1-2-3", is rejected.
                String[] rangeParts = st.split("-");
                if (rangeParts.length > 2) {
                    throw new KDBizException(TIPS);
                }
                // "3-" splits into one part and "-3" keeps only one non-blank part, so both fail
                // the check for two bounds.
                List<String> rangeBounds = Arrays.stream(rangeParts).filter(s -> !StringUtils.isEmpty(s.trim())).map(String::trim).collect(Collectors.toList());
                if (rangeBounds.size() < 2) {
                    throw new KDBizException(TIPS);
                }
                String smallerStr = rangeBounds.get(0);
                String biggerStr = rangeBounds.get(1);
                if (!StringUtils.isEmpty(smallerStr) && !StringUtils.isEmpty(biggerStr)) {
                    int bigInt = Integer.parseInt(biggerStr);
                    int smallint = Integer.parseInt(smallerStr);
                    // The lower bound must be at least 1 and the upper bound strictly greater, so
                    // "3-3" and "5-2" are rejected; text that is not a number throws
                    // NumberFormatException from parseInt.
                    if (smallint < 1 || bigInt <= smallint) {
                        throw new KDBizException(TIPS);
                    }
                    Set<Integer> set = transferToSet(smallint, bigInt);
                    if (!set.isEmpty()) {
                        resultSet.addAll(set);
                    }
                } else {
                    throw new KDBizException(TIPS);
                }
            } else {
                // A single entry must be a number of at least 1; "0" is rejected.
                int page = Integer.parseInt(st);
                if (page < 1) {
                    throw new KDBizException(TIPS);
                }
                resultSet.add(page);
            }
        }
    }

    /**
     * 设置 taskid 与 traceid 的关系
     */
    public static void setTaskIdAndTraceIdRelation(String taskId, String traceId) {
        // Records the mapping only when the "PROCVPRN" license group is held and the product
        // version is not "1.0"; otherwise the call does nothing.
        boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        // The mapping goes into the shared "ai-cvp" app cache, keyed by task id.
        if (!"1.0".equalsIgnoreCase(productVersion) && cvprn_License){
            IAppCache appCache = AppCache.get("ai-cvp");
            appCache.put(taskId, traceId);
        }else {
            return;
        }
    }

    private static Set<Integer> transferToSet(int smallint, int bigint) throws KDBizException {
        // Repeats the bound checks so that direct callers are also held to them.
        if (smallint >= 1 && bigint >= 1 && bigint > smallint) {
            Set<Integer> set = new TreeSet<>();
            // Runs i from smallint-1 to bigint-1 and adds i+1, giving the inclusive range: 3 and 5
            // yield {3,4,5}.
            for (int i = smallint - 1; i < bigint; i++) {
                set.add(i + 1);
            }
            return set;
        } else {
            throw new KDBizException("自定义提取范围无效，请重新输入。");
        }
    }

    public static void asyncClearTempFile(String tempFileId) {

        // Deletion runs on the ThreadUtils pool, so the caller returns at once; the result is only
        // logged.
        ThreadUtils.get().execute(new Runnable() {
            @Override
            public void run() {
                boolean removeFlag = LocalTempFileCache.remove(tempFileId);
                logger.info("删除临时文件结果：{},文件id:{}", removeFlag, tempFileId);
            }
        });
    }

    public static String getPermanentUrl(byte[] entryBytes, String imageId, String entityNumber) {
        // Uploads the bytes to the image file service as "<imageId>.png", under a path built from
        // the current tenant, account and entity number, and returns what upload returns.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        try (ByteArrayInputStream in = new ByteArrayInputStream(entryBytes)) {
            String fullFileName = String.format("%s.%s", imageId, "png");
            String path = FileNameUtils.getBillImageFileName(tenantId, accountId, entityNumber, fullFileName);
            FileItem item = new FileItem(fullFileName, path, in);
            FileService imageFileService = FileServiceFactory.getImageFileService();
            // The name always ends in ".png", whatever the bytes contain.
            return imageFileService.upload(item);
        } catch (IOException ie) {
            logger.error("获取图片io 异常。", ie);
            throw new KDBizException("获取图片异常,请重新尝试。");
        }
    }

    public static int getCellSiteByField(org.apache.poi.ss.usermodel.Row theRow, String fieldCode) {
        // Scans the row left to right and returns the column index of the first cell whose text
        // equals fieldCode, or -1 when none does.
        Iterator<Cell> iterator = theRow.iterator();
        while (iterator.hasNext()) {
            Cell nextCell = iterator.next();
            // POI throws for cells that do not hold text, such as numeric cells, so the row is
            // expected to contain text headers.
            String cellValue = nextCell.getStringCellValue();
            if (!StringUtils.isEmpty(cellValue) && cellValue.equals(fieldCode)) {
                return nextCell.getColumnIndex();
            }
        }
        return -1;
    }

    public static void updateStringCellForOutputExcel(org.apache.poi.ss.usermodel.Row theRow, int col, TypeTransferEnum typeEnum) {
        // Rewrites one cell's text in place, Base64-encoding or decoding it according to typeEnum.
        Cell oldCell = theRow.getCell(col);
        // A missing cell is created blank, and its text reads as an empty string.
        if (oldCell == null) {
            oldCell = theRow.createCell(col);
        }
        String oldCellValue = oldCell.getStringCellValue();
        // createCell on an existing column replaces that cell, so the value is read first, just
        // above.
        Cell newCell = theRow.createCell(col);

        if (typeEnum == TypeTransferEnum.ToBase64Str) {
            oldCellValue = encodeASBase64(oldCellValue);
        } else if (typeEnum == TypeTransferEnum.ToCommonStr) {
            oldCellValue = decodeBase64Str(oldCellValue);
        }

        // Any other typeEnum value, including null, writes the original text back unchanged.
        newCell.setCellValue(oldCellValue);
    }

    /**
     * UTF-8 Base64; null is returned as is. Example: "abc" becomes "YWJj".
     */
    public static String encodeASBase64(String str) {
        if (null == str) {
            return str;
        }
        Charset utf8 = StandardCharsets.UTF_8;
        return new String(Base64.getEncoder().encode(str.getBytes(utf8)), utf8);
    }

    /**
     * The reverse of encodeASBase64: "YWJj" gives "abc". Input that is not valid Base64 makes the
     * JDK decoder throw IllegalArgumentException.
     */
    public static String decodeBase64Str(String base64Str) {
        if (null == base64Str) {
            return base64Str;
        }
        Charset utf8 = StandardCharsets.UTF_8;
        return new String(Base64.getDecoder().decode(base64Str.getBytes(utf8)), utf8);
    }

    /**
     * 清理上传文件，
     * @param path 文件路径
     * @param fileServiceTypeEnum  文件上传方式
     */
    public static void clearUploadFile(String path, FileServiceTypeEnum fileServiceTypeEnum) {
        // Picks the file service that matches the upload type; any other or null type is logged
        // and nothing is deleted.
        FileService service = null;
        if (fileServiceTypeEnum == FileServiceTypeEnum.IMAGE_FILE_SERVICE){
            service = FileServiceFactory.getImageFileService();
        }else if(fileServiceTypeEnum == FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE){
            service = FileServiceFactory.getAttachmentFileService();
        }else {
            logger.error("未知的文件上传方式，无法清理。");
            return;
        }
        // Deletes only when the path is non-empty and the service confirms it exists.
        if (!StringUtils.isEmpty(path) && service.exists(path)) {
            logger.info("删除上传的源文件。。。");
            try {
                // Delete failures are logged and not rethrown, so cleanup never stops the caller.
                service.delete(path);
            } catch (Exception e) {
                logger.error("删除文件异常，请管理员查看日志",e);
            }
        }
    }

    /**
     * Null or empty text is returned unchanged; anything else is passed to Encrypters.encode.
     */
    public static String encryptString(String str){
        return !StringUtils.isEmpty(str) ? Encrypters.encode(str) : str;
    }

    /**
     * The counterpart to encryptString, with the same pass-through for null or empty input.
     */
    public static String decodeString( String str){
        return !StringUtils.isEmpty(str) ? Encrypters.decode(str) : str;
    }
}
