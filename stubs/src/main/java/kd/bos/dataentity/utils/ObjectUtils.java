/** Stand-in for the Kingdee Cosmic platform (kd.bos): object helpers; empty means null, "", or an empty array, collection or map. */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	public static boolean isEmpty(Object o) {
		return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
				|| o instanceof Collection && ((Collection<?>) o).isEmpty() || o instanceof Map && ((Map<?, ?>) o).isEmpty()
				|| o.getClass().isArray() && Array.getLength(o) == 0;
	}
}
