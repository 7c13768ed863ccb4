/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event before a form closes. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
	public BeforeClosedEvent(Object source) {
		super(source);
	}
}
