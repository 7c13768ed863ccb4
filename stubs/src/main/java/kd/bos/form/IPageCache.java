/** Stand-in for the Kingdee Cosmic platform (kd.bos): the page cache of a form (string values and big objects kept for the page's life). */
package kd.bos.form;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	String getBigObject(String key);

	void removeBigObject(String key);
}
