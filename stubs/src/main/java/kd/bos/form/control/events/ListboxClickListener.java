/** Stand-in for the Kingdee Cosmic platform (kd.bos): a listener of list box clicks. */
package kd.bos.form.control.events;

public interface ListboxClickListener {
	void listboxClick(ListboxEvent event);
}
