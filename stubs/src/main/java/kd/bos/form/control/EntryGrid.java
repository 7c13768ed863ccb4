/** Stand-in for the Kingdee Cosmic platform (kd.bos): the grid of an entry (its selected rows follow the model's current row). */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
	public int[] getSelectRows() {
		int row = view == null ? -1 : view.getModel().getEntryCurrentRowIndex(key);
		return row < 0 ? new int[0] : new int[] {row};
	}

	/** Host: selects a row of the grid (the model's current row of the entry). */
	public void selectRow(int row) {
		if (view instanceof FormView) {
			((FormView) view).getFormModel().setEntryCurrentRowIndex(key, row);
		}
	}
}
