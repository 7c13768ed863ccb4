/** Stand-in for the Kingdee Cosmic platform (kd.bos): the save operation (saves the form's data). */
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
	public Save(String operateKey, ListSelectedRow listFocusRow) {
		super(operateKey, listFocusRow);
	}
}
