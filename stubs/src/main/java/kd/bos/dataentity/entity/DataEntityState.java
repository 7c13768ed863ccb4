/** Stand-in for the Kingdee Cosmic platform (kd.bos): the state of a data entity (read from the database, changed properties). */
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
	private boolean fromDatabase;
	private final BitSet bizChanged = new BitSet();

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public void setBizChanged(int ordinal, boolean changed) {
		bizChanged.set(ordinal, changed);
	}

	/** Clears the changed marks ({@code false}), as after a save. */
	public void setDirty(boolean dirty) {
		if (!dirty) {
			bizChanged.clear();
		}
	}
}
