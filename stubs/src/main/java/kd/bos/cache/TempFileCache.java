/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the temporary file cache. A file is kept for the given number of
 * seconds and is found again by its URL ("tempfile/download.do?configKey=...&amp;id=..."; extra parameters such as
 * kd_cs_ticket may follow).
 */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
	/** Stores the content; returns the absolute http URL of the file. */
	String saveAsFullUrl(String name, byte[] data, int timeoutSeconds);

	InputStream getInputStream(String url);

	boolean exists(String url);

	void remove(String url);
}
