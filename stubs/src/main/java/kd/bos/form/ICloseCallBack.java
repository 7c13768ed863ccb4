/** Stand-in for the Kingdee Cosmic platform (kd.bos): a plug-in told when a form it opened closes. */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
	default void closedCallBack(ClosedCallBackEvent e) {
	}
}
