/** Stand-in for the Kingdee Cosmic platform (kd.bos): a tab container: its pages, the current page, page selection events. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
	private final List<Control> items = new ArrayList<>();
	private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
	private String currentTab;

	public List<Control> getItems() {
		return items;
	}

	/** Host: declares the pages of this tab, in order; the first is current. */
	public void setItemKeys(String... keys) {
		items.clear();
		for (String k : keys) {
			Control c = new Control();
			c.setKey(k);
			c.setView(view);
			items.add(c);
		}
		currentTab = keys.length > 0 ? keys[0] : null;
	}

	public String getCurrentTab() {
		return currentTab;
	}

	public void addTabSelectListener(TabSelectListener listener) {
		if (!tabSelectListeners.contains(listener)) {
			tabSelectListeners.add(listener);
		}
	}

	/** Selects a page; the page selection reaches the listeners as the client would send it back. */
	public void activeTab(String tabKey) {
		currentTab = tabKey;
		show("tab " + key + " -> " + tabKey);
		TabSelectEvent e = new TabSelectEvent(this, tabKey);
		new ArrayList<>(tabSelectListeners).forEach(l -> l.tabSelected(e));
	}
}
