/*
 * Maps passport field keys returned by the algorithm to their Chinese labels. Each of the
 * constants pairs one key with one label.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 护照预置项枚举常量
 */
public enum PassportEnum implements PersetEnum {

	PASSPORT_TYPE("passportType", "类型"),
	COUNTRY_CODE("countryCode", "国家码"),
	PASSPORT_NO("passportNo", "护照号码"),
	NAME("name", "姓名"),
	SEX("sex", "性别"),
	BIRTH_DATE("birthDate", "出生日期"),
	BIRTH_PLACE("birthPlace", "出生地点"),
	ISSUE_DATE("issueDate", "签发日期"),
	ISSUE_PLACE("issuePlace", "签发地点"),
	EXPIRY_DATE("expiryDate", "有效期至"),
	AUTHORITY("authority", "签发机关");

	private final String key;
	private final String value;

	PassportEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * The lookup is case-sensitive and covers all constants. "passportNo" resolves, while
	 * "passportno" or an unknown key gives null.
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
