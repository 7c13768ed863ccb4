/** Stand-in for the Kingdee Cosmic platform (kd.bos): a drop-down field editor (its items are recorded). */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
	public void setComboItems(List<ComboItem> items) {
		show("combo " + key + ": " + (items == null ? new ArrayList<ComboItem>() : items).stream()
				.map(i -> i.getValue() + "=" + (i.getCaption() == null ? "" : i.getCaption().getLocaleValue()))
				.collect(Collectors.joining(", ", "[", "]")));
	}
}
