/** Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters a bill form is opened with: the bill's primary key besides the form's. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}
}
