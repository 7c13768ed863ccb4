/*
 * Base for recognizers that opens the file to recognize from platform storage and returns the
 * stream produced by OcrControlUtils.getZipImageInputStream, which subclasses send to the OCR
 * service and then close.
 */
package kd.ai.cvp.core.ocr;

import java.io.IOException;
import java.io.InputStream;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.param.ClsRecParams;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;

/**
 * @see:文字识别抽象
 */
public abstract class AbsRec implements IRecognize {


    /**
     * @return 获取识别的字节输入流
     */
    protected InputStream getRecIn(StorageTypeEnum storageType, String path) throws IOException {
        // 获取压缩流
        InputStream in;
        // Only TMP and ATTACHMENT storage can be read; any other type throws, and a null type
        // throws NullPointerException from the enum switch.
        switch (storageType) {
            case TMP:
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
                break;
            case ATTACHMENT:
                in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
                break;
            default:
                throw new KDBizException("被识别文件非苍穹文件服务存储，无法获取到文件资源");
        }
        // 压缩流产生图片流
        return OcrControlUtils.getZipImageInputStream(in, true);
    }

    /**
     * @see:OCR算法识别 不做数据处理 由AI组件服务统一处理数据
     *
     * @param params 识别参数
     */
    protected OcrAlgoDistingshInfo dataNormaRec(ClsRecParams params){
        // Returns null for any params.
        return null;
    }

}
