/** Stand-in for the Kingdee Cosmic platform (kd.bos): an operation run on a form or list (its key and the list's focus row). */
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public class FormOperate {
	private final String operateKey;
	private final IFormView view;
	private final ListSelectedRow listFocusRow;

	public FormOperate(String operateKey, IFormView view, ListSelectedRow listFocusRow) {
		this.operateKey = operateKey;
		this.view = view;
		this.listFocusRow = listFocusRow;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public IFormView getView() {
		return view;
	}

	public ListSelectedRow getListFocusRow() {
		return listFocusRow;
	}
}
