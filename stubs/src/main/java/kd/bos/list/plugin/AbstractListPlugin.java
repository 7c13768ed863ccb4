/** Stand-in for the Kingdee Cosmic platform (kd.bos): the base of list plug-ins: list filter and export events. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
	public void setFilter(SetFilterEvent e) {
	}

	public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
	}

	public void beforeExportFile(BeforeExportFileEvent e) {
	}

	public void afterExportFile(ExportFileEvent e) {
	}
}
