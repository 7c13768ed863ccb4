/** Stand-in for the Kingdee Cosmic platform (kd.bos): a listener of tab page selection. */
package kd.bos.form.control.events;

public interface TabSelectListener {
	void tabSelected(TabSelectEvent event);
}
