/** Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a business entity (bill, base data), with its fields and entries. */
package kd.bos.entity;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
	public MainEntityType(String name) {
		super(name);
	}

	/** The entry types of this entity. */
	public List<EntryType> getEntryTypes() {
		return getProperties().stream().filter(p -> p instanceof EntryProp)
				.map(p -> (EntryType) ((EntryProp) p).getItemType()).collect(Collectors.toList());
	}
}
