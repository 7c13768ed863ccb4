/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a multi-select base-data field, stored as comma-separated ids.
 * Its value is a DynamicObjectCollection of rows whose "fbasedataid" is the referenced DynamicObject
 * ("fbasedataid_id" its id).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
	private final String baseEntityId;
	private final DynamicObjectType itemType;

	public MulBasedataProp(String name, String alias, String baseEntityId) {
		super(name, alias, String.class, false);
		this.baseEntityId = baseEntityId;
		this.itemType = new DynamicObjectType(name);
		itemType.addProperty(new DynamicProperty("pkid", Long.class));
		itemType.addProperty(new BasedataProp("fbasedataid", null, Object.class, baseEntityId));
		itemType.addProperty(new DynamicProperty("fbasedataid_id", Object.class));
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public Object toValue(Object v) {
		return v;
	}
}
