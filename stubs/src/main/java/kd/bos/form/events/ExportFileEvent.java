/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event after a list export wrote its file. */
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {
	private final File file;

	public ExportFileEvent(Object source, File file) {
		super(source);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
