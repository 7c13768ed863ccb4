/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): lists the filterable fields of an entity, one map per field:
 * fieldName, fieldCaption, fieldType (java.sql.Types; text is -9 NVARCHAR), entryEntity (entity or entry key).
 * A reference field gives its "ref.number" and "ref.name".
 */
package kd.bos.entity;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
	public List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean onlyMain) {
		List<Map<String, Object>> list = new ArrayList<>();
		addColumns(list, entityType, entityType.getName(), onlyMain);
		return list;
	}

	private void addColumns(List<Map<String, Object>> list, DynamicObjectType type, String entry, boolean onlyMain) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				if (!onlyMain) {
					addColumns(list, ((EntryProp) p).getItemType(), p.getName(), true);
				}
			} else if (p instanceof BasedataProp) {
				MainEntityType ref = ((BasedataProp) p).getComplexType();
				for (String sub : new String[] {"number", "name"}) {
					if (ref.getProperty(sub) != null) {
						list.add(column(p.getName() + "." + sub, p.getName() + "." + sub, Types.NVARCHAR, entry));
					}
				}
			} else if (!(p instanceof MulBasedataProp) && !"id".equals(p.getName())) {
				list.add(column(p.getName(), p.getDisplayName().getLocaleValue(), sqlType(((DynamicProperty) p).getColumnType()), entry));
			}
		}
	}

	private static int sqlType(Class<?> t) {
		if (t == Long.class) {
			return Types.BIGINT;
		}
		if (t == Integer.class) {
			return Types.INTEGER;
		}
		if (t == BigDecimal.class) {
			return Types.DECIMAL;
		}
		if (t == Date.class) {
			return Types.TIMESTAMP;
		}
		return t == Boolean.class ? Types.BOOLEAN : Types.NVARCHAR;
	}

	private static Map<String, Object> column(String name, String caption, int type, String entry) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("fieldName", name);
		m.put("fieldCaption", caption);
		m.put("fieldType", type);
		m.put("entryEntity", entry);
		return m;
	}
}
