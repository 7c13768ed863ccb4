/** Stand-in for the Kingdee Cosmic platform (kd.bos): a list of DynamicObjects (entry rows, multi-select values, query results). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private transient DynamicObjectType dynamicObjectType;
	private transient DynamicObject parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType dynamicObjectType, DynamicObject parent) {
		this.dynamicObjectType = dynamicObjectType;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	void setParent(DynamicObject parent) {
		this.parent = parent;
		forEach(o -> o.setParent(parent));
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

	@Override
	public boolean add(DynamicObject o) {
		if (o != null && parent != null) {
			o.setParent(parent);
		}
		return super.add(o);
	}
}
