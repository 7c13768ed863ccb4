/** Stand-in for the Kingdee Cosmic platform (kd.bos): an operation with no platform action of its own (plug-ins handle it). */
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
	public Donothing(String operateKey, ListSelectedRow listFocusRow) {
		super(operateKey, listFocusRow);
	}
}
