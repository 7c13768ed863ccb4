/** Stand-in for the Kingdee Cosmic platform (kd.bos): the list control of a list form (selected rows; binding reloads the rows). */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
	public ListSelectedRowCollection getSelectedRows() {
		return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
	}

	public void bindData(Object bindingContext) {
		if (view instanceof IListView) {
			((IListView) view).refresh();
		}
	}
}
