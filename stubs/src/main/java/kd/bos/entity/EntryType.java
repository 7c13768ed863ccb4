/** Stand-in for the Kingdee Cosmic platform (kd.bos): the type of the rows of an entry (id = fentryid, parent id = fid, seq = fseq). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
	private final MainEntityType parentType;

	public EntryType(String name, MainEntityType parentType) {
		super(name);
		this.parentType = parentType;
	}

	public MainEntityType getParentType() {
		return parentType;
	}
}
