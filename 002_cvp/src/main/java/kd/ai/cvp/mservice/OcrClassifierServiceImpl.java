package kd.ai.cvp.mservice;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.op.ClassifierOperateMService;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;

/**
 * 组合识别微服务：单文件分类并按所分模板识别
 */
public class OcrClassifierServiceImpl {

	/**
	 * @param businessobject 业务对象标识
	 * @param classifyId     组合识别器ID
	 * @param fileName       文件名
	 * @param fileType       文件后缀
	 * @param fileSize       文件大小
	 * @param file           文件路径
	 * @param storageType    文件存储类型（tmp / att / img）
	 * @return 分类及识别结果
	 */
	public ClsMServiceSingleData singleClassify(String businessobject, long classifyId, String fileName, String fileType,
			long fileSize, String file, String storageType) {
		ClsTargetFile target = new ClsTargetFile(file, null, fileName, fileType, String.valueOf(fileSize),
				StorageTypeEnum.getStorageTypeEnum(storageType));
		return ClassifierOperateMService.instance.operate(target, classifyId);
	}
}
