/*
 * Maps the field keys for the portrait side of an identity card to their Chinese labels, one
 * constant per recognised field.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 身份证正面（人像面）预置项枚举常量
 */
public enum IDCFEnum implements PersetEnum {

	NAME("name", "姓名"),
	SEX("sex", "性别"),
	NATION("nation", "民族"),
	BIRTH("birth", "出生"),
	ADDRESS("address", "住址"),
	ID_NUMBER("idNumber", "公民身份号码");

	private final String key;
	private final String value;

	IDCFEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Searches all six constants with an exact, case-sensitive match. Emblem-side keys such as
	 * "validPeriod" give null.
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
