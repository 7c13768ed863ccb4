/*
 * Holds the source-type string reported to the algorithm service when licence usage is written
 * off, one constant per call source. getSourceType returns that string.
 */
package kd.ai.cvp.common.Enum;

/**
 * 许可用量核销时告知算法服务的调用来源
 */
public enum SourceTypeEnum {
	/** 预置模板识别 */
	PRESETTEMPLATE("presetTemplate"),
	/** 自定义模板识别 */
	SELFDESIGNTEMPLATE("selfDesignTemplate"),
	/** 文档差异比对 */
	FILEDIFFERENCE("fileDifference"),
	/** 文档信息提取 */
	INFOEXTRACT("infoExtract");

	private final String sourceType;

	SourceTypeEnum(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceType() {
		return sourceType;
	}
}
