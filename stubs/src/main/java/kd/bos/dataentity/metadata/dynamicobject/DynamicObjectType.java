/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a DynamicObject: a name, a table (alias) and
 * ordered properties. Property names are looked up ignoring case; a name "f<key>" also finds the property "<key>".
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
	private String name;
	private String alias;
	private LocaleString displayName;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private final Map<String, IDataEntityProperty> byName = new HashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getExtendName() {
		return name;
	}

	/** The table of the entity (empty for query results). */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public LocaleString getDisplayName() {
		return displayName != null ? displayName : new LocaleString(name);
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String propertyName) {
		if (propertyName == null) {
			return null;
		}
		String key = propertyName.trim().toLowerCase(Locale.ROOT);
		IDataEntityProperty p = byName.get(key);
		if (p == null && key.length() > 1 && key.startsWith("f")) {
			p = byName.get(key.substring(1));
		}
		return p;
	}

	public IDataEntityProperty getPrimaryKey() {
		return byName.get("id");
	}

	/** Adds a property at the end (its ordinal is its position). */
	public void addProperty(DynamicProperty property) {
		property.bind(properties.size());
		properties.add(property);
		byName.put(property.getName().toLowerCase(Locale.ROOT), property);
	}

	@Override
	public String toString() {
		return name;
	}
}
