/*
 * Each constant lists the file suffixes it covers, in lowercase and separated by commas.
 * existValue tests one suffix against every constant's list.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;

/**
 * 识别支持的文件类型（文件后缀，小写，多个以逗号分隔）
 */
public enum DistingushFileTypeEnum {
	PDF("pdf"),
	IMAGE("jpg,jpeg,png");

	private final String vlaue;

	DistingushFileTypeEnum(String vlaue) {
		this.vlaue = vlaue;
	}

	public String getVlaue() {
		return vlaue;
	}

	/** 后缀是否为支持识别的文件类型 */
	public static boolean existValue(String suffix) {
		// A null suffix returns false. The suffix is lowercased, so "PNG" matches IMAGE, but
		// ".png" with its dot does not match.
		return suffix != null && Arrays.stream(values())
				.anyMatch(e -> Arrays.asList(e.vlaue.split(",")).contains(suffix.toLowerCase()));
	}
}
