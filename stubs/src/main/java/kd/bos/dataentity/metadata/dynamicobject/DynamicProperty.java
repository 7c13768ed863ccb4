/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a plain field of an entity type, stored in one column.
 * Its type is the Java type of the column (Long, Integer, BigDecimal, String, Date, Boolean); "name" fields are
 * multilanguage (OrmLocaleValue) and stored as their current value.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String alias;
	private final Class<?> type;
	private final boolean localized;
	private int ordinal;
	private Object defaultValue;

	public DynamicProperty(String name, String alias, Class<?> type, boolean localized) {
		this.name = name;
		this.alias = alias;
		this.type = type == null ? Object.class : type;
		this.localized = localized;
	}

	public DynamicProperty(String name, Class<?> type) {
		this(name, null, type, false);
	}

	void bind(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	/** The Java type of the stored column value. */
	public Class<?> getColumnType() {
		return type;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	/** The value a new entity has. */
	public Object getDefaultValue() {
		if (defaultValue != null) {
			return defaultValue;
		}
		if (localized) {
			return new OrmLocaleValue();
		}
		if (type == Long.class) {
			return 0L;
		}
		if (type == Integer.class) {
			return 0;
		}
		if (type == BigDecimal.class) {
			return BigDecimal.ZERO;
		}
		return type == Boolean.class ? Boolean.FALSE : type == String.class ? "" : null;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** A value as the property holds it. */
	public Object toValue(Object v) {
		if (localized) {
			return v == null ? null : v instanceof OrmLocaleValue ? v : OrmLocaleValue.of(v);
		}
		return convert(v, type);
	}

	/** Converts a value to the Java type of a column: ids of entities, localized texts, booleans '1'/'0' ... */
	public static Object convert(Object v, Class<?> type) {
		if (v instanceof DataEntityBase) {
			v = ((DataEntityBase) v).getPkValue();
		}
		if (v instanceof ILocaleString) {
			v = ((ILocaleString) v).getLocaleValue();
		}
		if (v == null || type == null || type == Object.class || type.isInstance(v) && !(v instanceof Timestamp)) {
			return v;
		}
		if (v instanceof Enum) {
			v = ((Enum<?>) v).name();
		}
		String s = v instanceof Date ? null : String.valueOf(v).trim();
		try {
			if (type == String.class) {
				if (v instanceof Boolean) {
					return (Boolean) v ? "1" : "0";
				}
				return v instanceof Date ? new Timestamp(((Date) v).getTime()).toString() : String.valueOf(v);
			}
			if (type == Date.class) {
				return v instanceof Date ? new Date(((Date) v).getTime())
						: v instanceof Number ? new Date(((Number) v).longValue()) : s.isEmpty() ? null : parseDate(s);
			}
			if (type == Boolean.class) {
				return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
			}
			if (s == null || s.isEmpty()) {
				return null;
			}
			if (type == Long.class) {
				return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(s).longValue();
			}
			if (type == Integer.class) {
				return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(s).intValue();
			}
			if (type == BigDecimal.class) {
				return new BigDecimal(s);
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("值 " + v + " 不能转换为 " + type.getSimpleName(), e);
		}
		return v;
	}

	private static Date parseDate(String s) {
		if (s.matches("\\d+")) {
			return new Date(Long.parseLong(s));
		}
		String t = s.replace('T', ' ');
		return t.length() <= 10 ? java.sql.Date.valueOf(t) : new Date(Timestamp.valueOf(t.length() == 16 ? t + ":00" : t).getTime());
	}

	/** Values of a filter operand: arrays and collections become a list. */
	public static Object[] toArray(Object v) {
		if (v instanceof Collection) {
			return ((Collection<?>) v).toArray();
		}
		if (v != null && v.getClass().isArray()) {
			int n = java.lang.reflect.Array.getLength(v);
			Object[] a = new Object[n];
			for (int i = 0; i < n; i++) {
				a[i] = java.lang.reflect.Array.get(v, i);
			}
			return a;
		}
		return new Object[] {v};
	}

	@Override
	public String toString() {
		return name;
	}
}
