/** Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters a list (or an F7 look-up list) is opened with. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private String billTypeId;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public String getBillTypeId() {
		return billTypeId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	/** Nothing here reads the options below (rights, selection, title, filters, look-up, page mode). */
	public void setHasRight(boolean hasRight) {
	}

	public void setMultiSelect(boolean multiSelect) {
	}

	public void setShowApproved(boolean showApproved) {
	}

	public void setShowTitle(boolean showTitle) {
	}

	public void setShowQuickFilter(boolean showQuickFilter) {
	}

	public void setShowUsed(boolean showUsed) {
	}

	public void setLookUp(boolean lookUp) {
	}

	public void setPageMode(int pageMode) {
	}
}
