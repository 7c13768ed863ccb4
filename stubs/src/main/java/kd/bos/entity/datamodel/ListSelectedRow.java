/** Stand-in for the Kingdee Cosmic platform (kd.bos): one selected row of a list (its primary key). */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	@Override
	public String toString() {
		return String.valueOf(primaryKeyValue);
	}
}
