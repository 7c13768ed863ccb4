/*
 * Maps diploma field keys returned by the algorithm to their Chinese labels. Several keys are
 * shared with CODEnum, but the labels can differ.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 毕业证书预置项枚举常量
 */
public enum DiplomaEnum implements PersetEnum {

	NAME("name", "姓名"),
	SEX("sex", "性别"),
	BIRTH_DATE("birthDate", "出生日期"),
	SCHOOL("school", "学校名称"),
	MAJOR("major", "专业"),
	EDUCATION_SYSTEM("educationSystem", "学制"),
	GRADUATION_DATE("graduationDate", "毕业日期"),
	CERTIFICATE_NO("certificateNo", "证书编号");

	private final String key;
	private final String value;

	DiplomaEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Matching is exact and case-sensitive across all eight constants. "school" gives this enum's
	 * school label, and an unknown key gives null.
	 */
	@Override
	public String getValue(String key) {
		return PersetEnum.valueOfKey(values(), key);
	}

	@Override
	public String getKey() {
		return this.key;
	}

	@Override
	public String getValue() {
		return this.value;
	}
}
