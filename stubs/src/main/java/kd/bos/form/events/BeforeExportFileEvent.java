/** Stand-in for the Kingdee Cosmic platform (kd.bos): the event before a list export writes its file (file name can be changed). */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

public class BeforeExportFileEvent extends EventObject {
	private final MainEntityType mainEntityType;
	private String fileName;

	public BeforeExportFileEvent(Object source, MainEntityType mainEntityType, String fileName) {
		super(source);
		this.mainEntityType = mainEntityType;
		this.fileName = fileName;
	}

	public MainEntityType getMainEntityType() {
		return mainEntityType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
