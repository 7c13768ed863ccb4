/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event in which list plug-ins add filters to the list query. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
	private final List<QFilter> qFilters;
	private List<QFilter> customQFilters = new ArrayList<>();

	public SetFilterEvent(Object source, List<QFilter> qFilters) {
		super(source);
		this.qFilters = qFilters;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public void setCustomQFilters(List<QFilter> customQFilters) {
		this.customQFilters = customQFilters == null ? new ArrayList<>() : customQFilters;
	}
}
