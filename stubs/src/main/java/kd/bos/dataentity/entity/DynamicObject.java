/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a data entity of a DynamicObjectType. Values are got and set
 * by property name (ignoring case, "ref.field" goes through references); a reference field holds the referenced
 * DynamicObject (loaded on first use when only its id is known), an entry holds a DynamicObjectCollection.
 * An object read from the database fetches the properties that its load did not select when they are first used;
 * a save writes the properties it holds.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.OrmEngine;

public class DynamicObject extends DataEntityBase {
	/** A reference known by its id only (multi-select: comma-separated ids). */
	private static final class Unresolved {
		final Object raw;

		Unresolved(Object raw) {
			this.raw = raw;
		}
	}

	private final DynamicObjectType type;
	private final Map<IDataEntityProperty, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		if (type == null) {
			throw new IllegalArgumentException("DynamicObject 需要实体类型");
		}
		this.type = type;
	}

	public DynamicObject(DynamicObjectType type, Object pk) {
		this(type);
		set("id", pk);
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		IDataEntityProperty pk = type.getPrimaryKey();
		return pk == null ? null : get(pk);
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	private IDataEntityProperty property(String name) {
		IDataEntityProperty p = type.getProperty(name);
		if (p == null) {
			throw new IllegalArgumentException(String.format("实体 %s 没有属性 %s", type.getName(), name));
		}
		return p;
	}

	public Object get(String name) {
		IDataEntityProperty p = type.getProperty(name);
		int dot = name == null ? -1 : name.indexOf('.');
		if (p == null && dot > 0) {
			Object head = get(name.substring(0, dot));
			if (head == null || head instanceof DynamicObject) {
				return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
			}
		}
		return get(p != null ? p : property(name));
	}

	public Object get(int ordinal) {
		return get(type.getProperties().get(ordinal));
	}

	public Object get(IDataEntityProperty p) {
		if (values.containsKey(p)) {
			Object v = values.get(p);
			if (v instanceof Unresolved) {
				Object r = resolve(p, ((Unresolved) v).raw);
				if (r != null) {
					values.put(p, r);
				}
				return r;
			}
			return v;
		}
		if (!(p instanceof DynamicProperty)) {
			return null;
		}
		if (getDataEntityState().getFromDatabase() && type.getAlias() != null && p != type.getPrimaryKey() && p.getAlias() != null) {
			OrmEngine.fetch(this, (DynamicProperty) p);
			if (values.containsKey(p)) {
				return get(p);
			}
		}
		Object d = p instanceof EntryProp ? new DynamicObjectCollection(((EntryProp) p).getItemType())
				: p instanceof MulBasedataProp ? new DynamicObjectCollection(((MulBasedataProp) p).getItemType())
				: ((DynamicProperty) p).getDefaultValue();
		if (d instanceof DynamicObjectCollection || d instanceof ILocaleString) {
			values.put(p, d);
		}
		return d;
	}

	private Object resolve(IDataEntityProperty p, Object raw) {
		if (p instanceof BasedataProp) {
			return OrmEngine.loadRef(((BasedataProp) p).getBaseEntityId(), raw);
		}
		MulBasedataProp mp = (MulBasedataProp) p;
		MainEntityType ref = EntityMetadataCache.findDataEntityType(mp.getBaseEntityId());
		Class<?> idType = ref == null ? String.class : ((DynamicProperty) ref.getPrimaryKey()).getColumnType();
		DynamicObjectCollection c = new DynamicObjectCollection(mp.getItemType());
		for (String s : String.valueOf(raw).split(",")) {
			if (!s.trim().isEmpty()) {
				Object id = DynamicProperty.convert(s.trim(), idType);
				DynamicObject item = new DynamicObject(mp.getItemType());
				item.values.put(mp.getItemType().getProperty("fbasedataid"), new Unresolved(id));
				item.values.put(mp.getItemType().getProperty("fbasedataid_id"), id);
				c.add(item);
			}
		}
		return c;
	}

	public void set(String name, Object value) {
		IDataEntityProperty p = type.getProperty(name);
		int dot = name == null ? -1 : name.indexOf('.');
		if (p == null && dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
			((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
			return;
		}
		set(p != null ? p : property(name), value);
	}

	public void set(IDataEntityProperty p, Object value) {
		Object v = value;
		if (p instanceof EntryProp || p instanceof MulBasedataProp) {
			if (v instanceof DynamicObjectCollection) {
				// kept as it is
			} else if (p instanceof MulBasedataProp && v != null) {
				StringJoiner ids = new StringJoiner(",");
				for (Object o : DynamicProperty.toArray(v)) {
					Object id = o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")
							? ((DynamicObject) o).get("fbasedataid") : o;
					id = id instanceof DataEntityBase ? ((DataEntityBase) id).getPkValue() : id;
					if (!emptyId(id)) {
						ids.add(String.valueOf(id));
					}
				}
				v = new Unresolved(ids.toString());
			} else {
				v = null;
			}
		} else if (p instanceof BasedataProp) {
			v = v instanceof DynamicObject ? v : emptyId(v) ? null : new Unresolved(((DynamicProperty) p).toValue(v));
		} else if (p instanceof DynamicProperty) {
			v = ((DynamicProperty) p).toValue(v);
		}
		if (v == null && (p instanceof EntryProp || p instanceof MulBasedataProp)) {
			values.remove(p);
			get(p);
		} else {
			values.put(p, v);
		}
		getDataEntityState().setBizChanged(p.getOrdinal(), true);
	}

	private static boolean emptyId(Object v) {
		String s = v == null ? "" : String.valueOf(v).trim();
		return s.isEmpty() || s.equals("0");
	}

	/** Whether this object holds a value for the property (loaded or set). */
	public boolean isLoaded(IDataEntityProperty p) {
		return values.containsKey(p);
	}

	/** The value to store in the property's column: ids for references, comma-separated ids for multi-select. */
	public Object getDbValue(DynamicProperty p) {
		Object v = values.get(p);
		if (v instanceof Unresolved) {
			return ((Unresolved) v).raw;
		}
		if (p instanceof MulBasedataProp) {
			StringJoiner ids = new StringJoiner(",");
			for (DynamicObject item : v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v) {
				Object id = item.getDbValue((DynamicProperty) item.type.getProperty("fbasedataid"));
				id = emptyId(id) ? item.values.get(item.type.getProperty("fbasedataid_id")) : id;
				if (!emptyId(id)) {
					ids.add(String.valueOf(id));
				}
			}
			return ids.toString();
		}
		return DynamicProperty.convert(v, p.getColumnType());
	}

	/** Puts a value read from the database (not a change). */
	public void setDbValue(DynamicProperty p, Object raw) {
		if (p instanceof EntryProp) {
			values.put(p, raw);
		} else if (p instanceof MulBasedataProp) {
			values.put(p, new Unresolved(raw == null ? "" : raw));
		} else if (p instanceof BasedataProp) {
			values.put(p, emptyId(raw) ? null : new Unresolved(raw));
		} else {
			// the platform's text columns are never NULL: an empty text reads back as ""
			values.put(p, raw == null && p.getColumnType() == String.class && !(p.getDefaultValue() instanceof ILocaleString) ? "" : p.toValue(raw));
		}
	}

	public String getString(String name) {
		Object v = get(name);
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		return v == null ? null : v instanceof DataEntityBase ? String.valueOf(((DataEntityBase) v).getPkValue()) : String.valueOf(v);
	}

	public long getLong(String name) {
		Object v = get(name);
		v = DynamicProperty.convert(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v, Long.class);
		return v == null ? 0L : (Long) v;
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object v = DynamicProperty.convert(get(name), Boolean.class);
		return v != null && (Boolean) v;
	}

	public Date getDate(String name) {
		return (Date) DynamicProperty.convert(get(name), Date.class);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	@Override
	public String toString() {
		StringJoiner s = new StringJoiner(", ", type.getName() + "{", "}");
		for (IDataEntityProperty p : type.getProperties()) {
			if (values.containsKey(p)) {
				Object v = values.get(p);
				s.add(p.getName() + "=" + (v instanceof Unresolved ? "#" + ((Unresolved) v).raw
						: v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : v));
			}
		}
		return s.toString();
	}
}
