/** Stand-in for the Kingdee Cosmic platform (kd.bos): the multilanguage value of a field of a data entity (e.g. name). */
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {
	public OrmLocaleValue() {
	}

	public static OrmLocaleValue of(Object value) {
		OrmLocaleValue v = new OrmLocaleValue();
		if (value instanceof Map) {
			((Map<?, ?>) value).forEach((k, s) -> v.put(String.valueOf(k), s == null ? null : String.valueOf(s)));
		} else if (value != null) {
			v.setLocaleValue(String.valueOf(value));
		}
		return v;
	}
}
