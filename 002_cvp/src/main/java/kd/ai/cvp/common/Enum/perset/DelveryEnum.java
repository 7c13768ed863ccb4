/*
 * Maps delivery-note field keys returned by the algorithm to their Chinese labels, one constant
 * for each recognised field.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 发货单预置项枚举常量
 */
public enum DelveryEnum implements PersetEnum {

	BILL_NO("billNo", "单号"),
	DELIVERY_DATE("deliveryDate", "发货日期"),
	SHIPPER("shipper", "发货单位"),
	RECEIVER("receiver", "收货单位"),
	ADDRESS("address", "收货地址"),
	CONTACT("contact", "联系人"),
	PHONE("phone", "联系电话"),
	TOTAL_AMOUNT("totalAmount", "合计金额");

	private final String key;
	private final String value;

	DelveryEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Resolves the key against all constants and ignores the one it is called on. Unknown keys,
	 * and a differently cased key such as "BillNo", give null.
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
