/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event before a file upload. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
	public BeforeUploadEvent(Object source) {
		super(source);
	}
}
