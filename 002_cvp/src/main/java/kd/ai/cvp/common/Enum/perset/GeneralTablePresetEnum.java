/*
 * Maps the single general-table recognition key to its Chinese label. The result is treated as one
 * whole table, not as separate fields.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 通用表格识别预置项枚举常量（识别结果为二维表格，按表格整体返回）
 */
public enum GeneralTablePresetEnum implements PersetEnum {

	TABLE("table", "表格内容");

	private final String key;
	private final String value;

	GeneralTablePresetEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Only the key "table" resolves, and every other key gives null. The constant it is called on
	 * does not change the result.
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
