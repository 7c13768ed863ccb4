package kd.ai.cvp.core.cls;

import java.util.List;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;

/**
 * @Classname: IClassifierExecutor
 * @Description:分类器执行器
 */
public interface IClassifierExecutor {
    /**
     * @param storageType:       存储类型
     * @param file:              待分类的影像资料
     * @param classifierInfo:    分类信息
     * @param covertPageMaxSize: 最多转换的页数
     * @return 分类处理结果
     */
    ClsProcessResult classify(StorageTypeEnum storageType, ClsTargetFile file,
                              List<ClsInfo> classifierInfo, int covertPageMaxSize);
}
