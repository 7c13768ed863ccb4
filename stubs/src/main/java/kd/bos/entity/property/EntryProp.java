/** Stand-in for the Kingdee Cosmic platform (kd.bos): an entry (child rows table) of an entity; its value is a DynamicObjectCollection. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
	private final EntryType itemType;

	public EntryProp(String name, EntryType itemType) {
		super(name, itemType.getAlias(), DynamicObjectCollection.class, false);
		this.itemType = itemType;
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
