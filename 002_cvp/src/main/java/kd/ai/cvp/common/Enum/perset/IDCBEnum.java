/*
 * Maps the field keys for the emblem side of an identity card to their Chinese labels. The enum
 * has two constants.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 身份证反面（国徽面）预置项枚举常量
 */
public enum IDCBEnum implements PersetEnum {

	ISSUE_AUTHORITY("issueAuthority", "签发机关"),
	VALID_PERIOD("validPeriod", "有效期限");

	private final String key;
	private final String value;

	IDCBEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Only "issueAuthority" and "validPeriod" resolve. Portrait-side keys such as "name" give null
	 * here.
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
