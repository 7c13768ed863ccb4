/** Stand-in for the Kingdee Cosmic platform (kd.bos): a file upload to a control (the uploaded urls; cancelable). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
	private final Object[] urls;
	private boolean cancel;

	public UploadEvent(Object source, Object[] urls) {
		super(source);
		this.urls = urls;
	}

	public Object[] getUrls() {
		return urls;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
