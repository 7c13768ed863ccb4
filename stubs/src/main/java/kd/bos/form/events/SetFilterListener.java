/** Stand-in for the Kingdee Cosmic platform (kd.bos): a list plug-in that sets the list's filters. */
package kd.bos.form.events;

public interface SetFilterListener {
	void setFilter(SetFilterEvent e);
}
