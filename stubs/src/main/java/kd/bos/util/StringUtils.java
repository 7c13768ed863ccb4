/** Stand-in for the Kingdee Cosmic platform (kd.bos): string helpers. */
package kd.bos.util;

public final class StringUtils {
	private StringUtils() {
	}

	public static String getEmpty() {
		return "";
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
