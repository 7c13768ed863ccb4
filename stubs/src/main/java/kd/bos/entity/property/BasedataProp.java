/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a base-data (reference) field. Its column stores the id of
 * the referenced entity; on a DynamicObject its value is the referenced DynamicObject.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {
	private final String baseEntityId;

	public BasedataProp(String name, String alias, Class<?> idType, String baseEntityId) {
		super(name, alias, idType, false);
		this.baseEntityId = baseEntityId;
	}

	/** The key of the referenced entity. */
	public String getBaseEntityId() {
		return baseEntityId;
	}

	/** The referenced entity type (a bare type of that name if the schema does not describe it). */
	public MainEntityType getComplexType() {
		MainEntityType t = EntityMetadataCache.findDataEntityType(baseEntityId);
		return t != null ? t : new MainEntityType(baseEntityId);
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public Object toValue(Object v) {
		return v instanceof DynamicObject ? v : convert(v, getColumnType());
	}
}
