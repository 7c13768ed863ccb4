/*
 * Gives the PDF and IMAGE constants of DistingushFileTypeEnum a second name. The constructor is
 * private, so the class is never instantiated.
 */
package kd.ai.cvp.common.Enum;

/**
 * 公共工具类中对识别文件类型的引用名，与 {@link DistingushFileTypeEnum} 为同一组常量
 */
public final class DistingushComFileTypeEnum {
	public static final DistingushFileTypeEnum PDF = DistingushFileTypeEnum.PDF;
	public static final DistingushFileTypeEnum IMAGE = DistingushFileTypeEnum.IMAGE;

	private DistingushComFileTypeEnum() {
	}
}
