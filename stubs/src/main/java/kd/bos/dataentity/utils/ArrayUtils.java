/** Stand-in for the Kingdee Cosmic platform (kd.bos): array helpers. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {
	private ArrayUtils() {
	}

	/** The elements of the first array followed by those of the second (null counts as empty). */
	public static <T> T[] addAll(T[] first, T[] second) {
		if (first == null) {
			return second == null ? null : second.clone();
		}
		T[] all = Arrays.copyOf(first, first.length + (second == null ? 0 : second.length));
		if (second != null) {
			System.arraycopy(second, 0, all, first.length, second.length);
		}
		return all;
	}
}
