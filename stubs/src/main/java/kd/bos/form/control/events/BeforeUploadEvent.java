/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event before a file upload (cancelable). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public BeforeUploadEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
