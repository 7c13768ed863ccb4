/** Stand-in for the Kingdee Cosmic platform (kd.bos): a control of a form: key, owning view, and the listeners that the host fires. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class Control {
	protected String key;
	protected IFormView view;
	protected final List<ClickListener> clickListeners = Collections.synchronizedList(new ArrayList<>());
	protected final List<ItemClickListener> itemClickListeners = Collections.synchronizedList(new ArrayList<>());
	protected final List<UploadListener> uploadListeners = Collections.synchronizedList(new ArrayList<>());

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		addOnce(clickListeners, listener);
	}

	public void addItemClickListener(ItemClickListener listener) {
		addOnce(itemClickListeners, listener);
	}

	public void addUploadListener(UploadListener listener) {
		addOnce(uploadListeners, listener);
	}

	private static <T> void addOnce(List<T> list, T l) {
		if (l != null && list.stream().noneMatch(x -> x == l)) {
			list.add(l);
		}
	}

	/** Host: a click on this control; returns the number of listeners told. */
	public int click() {
		EventObject e = new EventObject(this);
		List<ClickListener> ls = new ArrayList<>(clickListeners);
		ls.forEach(l -> l.click(e));
		return ls.size();
	}

	/** Host: a click on an item of this control (toolbar, tab, wizard); false if a listener cancelled it. */
	public boolean itemClick(String itemKey, List<? extends ItemClickListener> extra) {
		List<ItemClickListener> ls = new ArrayList<>(itemClickListeners);
		if (extra != null) {
			extra.stream().filter(x -> ls.stream().noneMatch(y -> y == x)).forEach(ls::add);
		}
		BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
		for (ItemClickListener l : ls) {
			l.beforeItemClick(before);
			if (before.isCancel()) {
				return false;
			}
		}
		ItemClickEvent e = new ItemClickEvent(this, itemKey);
		ls.forEach(l -> l.itemClick(e));
		return true;
	}

	/** Host: files uploaded to this control (before, upload, after); false if a listener cancelled it. */
	public boolean upload(Object[] urls) {
		List<UploadListener> ls = new ArrayList<>(uploadListeners);
		BeforeUploadEvent before = new BeforeUploadEvent(this);
		for (UploadListener l : ls) {
			l.beforeUpload(before);
		}
		UploadEvent e = new UploadEvent(this, urls);
		for (UploadListener l : ls) {
			l.upload(e);
		}
		if (e.isCancel()) {
			return false;
		}
		UploadEvent after = new UploadEvent(this, urls);
		ls.forEach(l -> l.afterUpload(after));
		return true;
	}

	/** Records a line on the owning view. */
	protected void show(String line) {
		if (view instanceof FormView) {
			((FormView) view).record(line);
		}
	}
}
