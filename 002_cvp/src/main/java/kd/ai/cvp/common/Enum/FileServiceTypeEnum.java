package kd.ai.cvp.common.Enum;

/**
 * 上传文件所在的平台文件服务，用于清理上传文件
 * 与 {@link StorageTypeEnum} 的 IMAGE / ATTACHMENT 为同一组服务；临时存储的文件由 LocalTempFileCache 自行清理
 */
public enum FileServiceTypeEnum {
	/** 图片服务 */
	IMAGE_FILE_SERVICE,
	/** 附件服务 */
	ATTACHMENT_FILE_SERVICE
}
