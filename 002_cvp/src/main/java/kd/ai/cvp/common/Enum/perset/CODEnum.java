/*
 * Maps degree-certificate field keys returned by the algorithm to their Chinese labels. The key is
 * what the recognition result carries.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 学位证书预置项枚举常量
 */
public enum CODEnum implements PersetEnum {

	NAME("name", "姓名"),
	SEX("sex", "性别"),
	BIRTH_DATE("birthDate", "出生日期"),
	SCHOOL("school", "学位授予单位"),
	MAJOR("major", "专业"),
	DEGREE("degree", "学位"),
	ISSUE_DATE("issueDate", "授予日期"),
	CERTIFICATE_NO("certificateNo", "证书编号");

	private final String key;
	private final String value;

	CODEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Matches the key exactly, case included, against every constant. "birthDate" finds a label,
	 * but "birthdate" gives null.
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
