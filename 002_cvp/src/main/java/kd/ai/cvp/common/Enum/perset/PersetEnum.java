/*
 * The contract every preset-field enum implements: a per-constant key and label, plus a lookup by
 * key. valueOfKey provides the shared linear search.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 预置模板字段枚举：算法返回JSON的字段key与其中文名称
 * 实现类须自行声明 getValue(String)，识别结果转换时通过反射调用
 */
public interface PersetEnum {

	/** 算法返回的字段key */
	String getKey();

	/** 字段中文名称 */
	String getValue();

	/** 根据算法字段key获取中文名称，未知key返回null */
	String getValue(String key);

	/** 在一组枚举中按key查找中文名称 */
	static String valueOfKey(PersetEnum[] elems, String key) {
		for (PersetEnum elem : elems) {
			// The comparison is exact and case-sensitive. A null key never equals a constant's
			// key, so it falls through and returns null.
			if (elem.getKey().equals(key)) {
				return elem.getValue();
			}
		}
		return null;
	}
}
