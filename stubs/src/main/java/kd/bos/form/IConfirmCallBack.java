/** Stand-in for the Kingdee Cosmic platform (kd.bos): a plug-in told how a confirmation was answered. */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
	default void confirmCallBack(MessageBoxClosedEvent e) {
	}
}
