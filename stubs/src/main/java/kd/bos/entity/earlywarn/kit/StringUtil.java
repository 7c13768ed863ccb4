/** Stand-in for the Kingdee Cosmic platform (kd.bos): the early-warning kit's string helpers. */
package kd.bos.entity.earlywarn.kit;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
