/** Stand-in for the Kingdee Cosmic platform (kd.bos): the page cache of one form: a map. */
package kd.bos.mvc.cache;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * Caches page strings in maps; putting null removes the key, and reading a null key gives null.
 */
public class PageCache implements IPageCache {
	private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, String> bigObjects = new ConcurrentHashMap<>();

	@Override
	public String get(String key) {
		return key == null ? null : values.get(key);
	}

	@Override
	public void put(String key, String value) {
		set(values, key, value);
	}

	@Override
	public String getBigObject(String key) {
		return key == null ? null : bigObjects.get(key);
	}

	@Override
	public void removeBigObject(String key) {
		bigObjects.remove(key);
	}

	private static void set(ConcurrentHashMap<String, String> map, String key, String value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}
}
