/** Stand-in for the Kingdee Cosmic platform (kd.bos): reflection helpers. */
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionUtils {
	private ReflectionUtils() {
	}

	public static void makeAccessible(AccessibleObject member) {
		if (member != null) {
			member.setAccessible(true);
		}
	}
}
