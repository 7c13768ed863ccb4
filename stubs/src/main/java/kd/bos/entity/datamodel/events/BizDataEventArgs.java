/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event in which a plug-in may supply the new data object of a form. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
	public BizDataEventArgs(Object source) {
		super(source);
	}
}
