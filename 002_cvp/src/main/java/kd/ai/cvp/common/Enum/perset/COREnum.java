/*
 * Maps resignation-certificate field keys returned by the algorithm to their Chinese labels. Each
 * constant pairs one key with one label.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 离职证明预置项枚举常量
 */
public enum COREnum implements PersetEnum {

	NAME("name", "姓名"),
	ID_NUMBER("idNumber", "身份证号"),
	COMPANY("company", "公司名称"),
	DEPARTMENT("department", "部门"),
	POSITION("position", "职位"),
	ENTRY_DATE("entryDate", "入职日期"),
	LEAVE_DATE("leaveDate", "离职日期");

	private final String key;
	private final String value;

	COREnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Resolves a key across all seven constants. "leaveDate" gives the LEAVE_DATE label from any
	 * constant, and an unknown key gives null.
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
