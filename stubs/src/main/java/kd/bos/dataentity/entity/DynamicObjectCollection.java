/** Stand-in for the Kingdee Cosmic platform (kd.bos): a list of DynamicObjects (entry rows, multi-select values, query results). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private transient DynamicObjectType dynamicObjectType;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType dynamicObjectType) {
		this.dynamicObjectType = dynamicObjectType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	/** Adds a new row of the item type (entry rows get the next seq). */
	public DynamicObject addNew() {
		DynamicObject o = new DynamicObject(dynamicObjectType);
		if (dynamicObjectType.getProperty("seq") != null) {
			o.set("seq", size() + 1);
		}
		add(o);
		return o;
	}
}
