/** Stand-in for the Kingdee Cosmic platform (kd.bos): JSON serialization of objects (fastjson). */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}
}
