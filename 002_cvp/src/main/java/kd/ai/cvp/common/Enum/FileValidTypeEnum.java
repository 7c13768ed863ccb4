/*
 * Resolves the type string of an upload validation request to BASE or COMPARISON by comparing the
 * stored type case-insensitively. exist is a yes-or-no wrapper around that lookup.
 */
package kd.ai.cvp.common.Enum;

/**
 * 差异比对上传文件的角色：原文档 / 比对文档（前端校验请求中的 type）
 * 注意：文件头字节校验见 {@link FileTypeValidEnum}
 */
public enum FileValidTypeEnum {
	/** 原文档 */
	BASE("base"),
	/** 比对文档 */
	COMPARISON("compare");

	private final String type;

	FileValidTypeEnum(String type) {
		this.type = type;
	}

	public static FileValidTypeEnum getTypeEnum(String type) {
		for (FileValidTypeEnum e : values()) {
			if (e.type.equalsIgnoreCase(type)) {
				return e;
			}
		}
		// An unknown type returns null, and so does a null type, because equalsIgnoreCase(null) is
		// false. exist turns that null into false.
		return null;
	}

	public static boolean exist(String type) {
		return getTypeEnum(type) != null;
	}
}
