/*
 * Maps the field keys the algorithm returns for a bank receipt to their Chinese labels. getKey and
 * getValue() expose the pair for each constant.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 银行回单预置项枚举常量
 */
public enum BRNlpEnum implements PersetEnum {

	PAYER_NAME("payerName", "付款人名称"),
	PAYER_ACCOUNT("payerAccount", "付款人账号"),
	PAYER_BANK("payerBank", "付款人开户行"),
	PAYEE_NAME("payeeName", "收款人名称"),
	PAYEE_ACCOUNT("payeeAccount", "收款人账号"),
	PAYEE_BANK("payeeBank", "收款人开户行"),
	AMOUNT("amount", "金额"),
	TRADE_DATE("tradeDate", "交易日期"),
	SERIAL_NO("serialNo", "流水号"),
	PURPOSE("purpose", "用途");

	private final String key;
	private final String value;

	BRNlpEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Searches all of this enum's constants, not only the one it is called on. So
	 * PAYER_NAME.getValue("amount") gives the AMOUNT label, and a key it does not know gives null.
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
