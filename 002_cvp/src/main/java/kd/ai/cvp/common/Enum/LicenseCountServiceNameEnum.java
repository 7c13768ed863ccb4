/*
 * Gives, for each service name, how many licence counts one page uses. The name is matched
 * case-insensitively against the constants.
 */
package kd.ai.cvp.common.Enum;

/**
 * 流量许可计数：各服务每页消耗的许可次数（倍率）
 * 未登记的服务按 1 次/页计
 */
public enum LicenseCountServiceNameEnum {
	/** OCR 识别：每张图片（PDF首页）1 次 */
	OCR("ocr", 1),
	/** 文档差异比对：原文档与比对文档页数之和，每页 1 次 */
	TDA_SERVICE_FOR_PDF("tda", 1),
	/** 文档信息提取：每页先识别再抽取，每页 2 次 */
	TIE_SERVICE_FOR_PDF("tie", 2);

	private final String name;
	private final int countTimes;

	LicenseCountServiceNameEnum(String name, int countTimes) {
		this.name = name;
		this.countTimes = countTimes;
	}

	public String getName() {
		return name;
	}

	public static int getLicenseCountTimesByName(String name) {
		for (LicenseCountServiceNameEnum e : values()) {
			if (e.name.equalsIgnoreCase(name)) {
				return e.countTimes;
			}
		}
		// Any unlisted name, including null, returns 1. So "TIE" gives 2, but an unknown name such
		// as "xyz" counts as 1 per page.
		return 1;
	}
}
