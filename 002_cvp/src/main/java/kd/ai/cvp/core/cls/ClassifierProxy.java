/*
 * Routes a file to a classifier by its type: PDFs go to ClassifierPDFImpl, image types listed in
 * ClsCommon.ViewParam.FILE_IMAGE_TYPE to ClassifierImageImpl, and anything else is rejected with a
 * KDBizException.
 */
package kd.ai.cvp.core.cls;

import java.util.Arrays;
import java.util.List;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * @Classname:ClassifierProxy 分类器代理对象
 * @Description: 多类型文件归一
 */
public abstract class ClassifierProxy implements IClassifierExecutor {


    /**
     * Page limit used when the caller passes zero or a negative value, so a limit of 0 converts at
     * most 500 PDF pages.
     */
    private static final int default_max_cover_page = 500;

    public static ClsProcessResult execute(StorageTypeEnum storageType, ClsTargetFile file, List<ClsInfo> classifierInfos, int covertPageMaxSize) {
        if (covertPageMaxSize <= 0) {
            covertPageMaxSize = default_max_cover_page;
        }
        // 路由找到对应的类型的继承实现方法
        ClassifierProxy proxy = null;
        // Type names are compared ignoring case, so "PDF" and "pdf" both take the PDF path, which
        // is checked before the image list.
        if ("pdf".equalsIgnoreCase(file.getFileType())) {
            // pdf
            proxy = ClassifierPDFImpl.instance;
        }
        else if (Arrays.stream(ClsCommon.ViewParam.FILE_IMAGE_TYPE).anyMatch(t -> t.equalsIgnoreCase(file.getFileType()))) {
            // 图片类 img
            proxy = ClassifierImageImpl.instance;
        }
        else {
            throw new KDBizException(ResManager.loadKDString("该文件类型不支持，请重新上传需要分类的文件", "TdaEntityOperate_2",
                    "ai-cvp-plugin", new Object[0]));
        }
        return proxy.classify(storageType, file, classifierInfos, covertPageMaxSize);
    }


}
