/** Stand-in for the Kingdee Cosmic platform (kd.bos): the per-application cache, an in-memory map for each app. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache implements IAppCache {
	private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();
	private final Map<String, Object> values = new ConcurrentHashMap<>();
	private final String appName;

	private AppCache(String appName) {
		this.appName = appName;
	}

	public static IAppCache get(String appName) {
		return APPS.computeIfAbsent(appName, AppCache::new);
	}

	@Override
	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		Object v = key == null ? null : values.get(key);
		return v == null ? null : type == String.class && !(v instanceof String) ? type.cast(String.valueOf(v)) : type.cast(v);
	}

	@Override
	public void remove(String key) {
		if (key != null) {
			values.remove(key);
		}
	}

	@Override
	public String toString() {
		return "AppCache[" + appName + "]" + values;
	}
}
