/*
 * Maps the field keys for the front page of a vehicle licence to their Chinese labels. The keys
 * are what the algorithm returns for this document type.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 行驶证正页预置项枚举常量
 */
public enum DLFEnum implements PersetEnum {

	PLATE_NO("plateNo", "号牌号码"),
	VEHICLE_TYPE("vehicleType", "车辆类型"),
	OWNER("owner", "所有人"),
	ADDRESS("address", "住址"),
	USE_CHARACTER("useCharacter", "使用性质"),
	MODEL("model", "品牌型号"),
	VIN("vin", "车辆识别代号"),
	ENGINE_NO("engineNo", "发动机号码"),
	REGISTER_DATE("registerDate", "注册日期"),
	ISSUE_DATE("issueDate", "发证日期");

	private final String key;
	private final String value;

	DLFEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Searches every constant by exact key. NAME-style keys such as "name" are not present here,
	 * so they give null even though other preset enums define them.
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
