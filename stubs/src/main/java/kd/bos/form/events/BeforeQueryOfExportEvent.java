/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event before a list export queries its rows (filters can be changed; source is the list view). */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class BeforeQueryOfExportEvent extends EventObject {
	private QFilter[] filters;

	public BeforeQueryOfExportEvent(Object source, QFilter[] filters) {
		super(source);
		this.filters = filters;
	}

	public QFilter[] getFilters() {
		return filters;
	}

	public void setFilters(QFilter[] filters) {
		this.filters = filters;
	}
}
