/** Stand-in for the Kingdee Cosmic platform (kd.bos): the grid of an entry (its selected rows follow the model's current row). */
package kd.bos.form.control;

public class EntryGrid extends Control {
	public int[] getSelectRows() {
		int row = view == null ? -1 : view.getModel().getEntryCurrentRowIndex(key);
		return row < 0 ? new int[0] : new int[] {row};
	}
}
