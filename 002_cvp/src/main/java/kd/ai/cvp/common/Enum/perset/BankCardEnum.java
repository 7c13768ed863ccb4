/*
 * Maps the bank-card field keys returned by the algorithm to their Chinese labels, one constant
 * per recognised field.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 银行卡预置项枚举常量
 */
public enum BankCardEnum implements PersetEnum {

	CARD_NUMBER("cardNumber", "银行卡号"),
	BANK_NAME("bankName", "开户银行"),
	CARD_TYPE("cardType", "卡类型"),
	VALID_DATE("validDate", "有效期");

	private final String key;
	private final String value;

	BankCardEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * The lookup runs over values(), so the constant it is called on does not matter. A key such
	 * as "cvv" gives null.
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
