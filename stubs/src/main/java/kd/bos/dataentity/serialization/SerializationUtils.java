package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in for the Kingdee Cosmic platform (kd.bos): JSON serialization of objects (fastjson). */
public final class SerializationUtils {
	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}
}
