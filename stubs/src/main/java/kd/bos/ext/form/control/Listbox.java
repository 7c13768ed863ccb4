/** Stand-in for the Kingdee Cosmic platform (kd.bos): a list box control: items, the active item, click events. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
	private final List<ListboxItem> items = new ArrayList<>();
	private final List<ListboxClickListener> listboxClickListeners = new ArrayList<>();

	public void addListboxClickListener(ListboxClickListener listener) {
		if (!listboxClickListeners.contains(listener)) {
			listboxClickListeners.add(listener);
		}
	}

	public void addItems(List<ListboxItem> list) {
		items.addAll(list);
		show("listbox " + key + ": " + items.stream().map(i -> i.getId() + "=" + i.getContent())
				.collect(Collectors.joining(", ", "[", "]")));
	}

	public void activeItem(String itemId) {
		show("listbox " + key + " active: " + itemId);
	}

	/** Host: a click on an item. */
	public void listboxClick(String itemId) {
		ListboxEvent e = new ListboxEvent(this, itemId);
		new ArrayList<>(listboxClickListeners).forEach(l -> l.listboxClick(e));
	}
}
