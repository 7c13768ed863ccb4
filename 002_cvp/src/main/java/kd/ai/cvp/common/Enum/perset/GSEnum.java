/*
 * Maps the single general-text recognition key to its Chinese label. The enum has only one
 * constant.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 通用文字识别预置项枚举常量
 */
public enum GSEnum implements PersetEnum {

	TEXT("text", "文字内容");

	private final String key;
	private final String value;

	GSEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * With one constant, only the key "text" gives a label. Any other key, or null, gives null.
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
