/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event before an item click is handled (cancelable). */
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
	private boolean cancel;

	public BeforeItemClickEvent(Object source, String itemKey) {
		super(source, itemKey);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
