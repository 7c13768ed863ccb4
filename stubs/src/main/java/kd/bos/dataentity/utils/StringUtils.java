/** Stand-in for the Kingdee Cosmic platform (kd.bos): string helpers of the data-entity layer. */
package kd.bos.dataentity.utils;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** True for null and for a value whose text is only white space. */
	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}
}
