/** Stand-in for the Kingdee Cosmic platform's AI kit (kd.bos.ai): JSON encoding of request and result objects (fastjson). */
package kd.bos.ai.util;

import com.alibaba.fastjson.JSON;

public final class JsonUtil {
	private JsonUtil() {
	}

	public static String encodeToString(Object value) {
		return JSON.toJSONString(value);
	}

	public static <T> T decodeFromString(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}
}
