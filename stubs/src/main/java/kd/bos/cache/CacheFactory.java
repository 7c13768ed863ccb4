/** Stand-in for the Kingdee Cosmic platform (kd.bos): the cache factory; the common one gives the temporary file cache. */
package kd.bos.cache;

import kd.bos.cache.tempfile.BaseTempFileCache;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final TempFileCache tempFileCache = new BaseTempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
