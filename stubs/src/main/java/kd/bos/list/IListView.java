/** Stand-in for the Kingdee Cosmic platform (kd.bos): the view of a list: its rows' selection and refresh. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
	String getBillFormId();

	ListSelectedRowCollection getSelectedRows();

	void refresh();
}
