/** Stand-in for the Kingdee Cosmic platform (kd.bos): the base of data entities (primary key and state). */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
	private final DataEntityState dataEntityState = new DataEntityState();

	public abstract Object getPkValue();

	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}
}
