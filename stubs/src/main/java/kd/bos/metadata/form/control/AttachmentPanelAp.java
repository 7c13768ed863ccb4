/** Stand-in for the Kingdee Cosmic platform (kd.bos): the design-time description of an attachment panel. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanel> {
	public AttachmentPanelAp(String key, String name) {
		super(key, name);
	}
}
