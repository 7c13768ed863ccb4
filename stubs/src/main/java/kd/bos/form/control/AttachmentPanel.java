/** Stand-in for the Kingdee Cosmic platform (kd.bos): an attachment panel control (uploads). */
package kd.bos.form.control;

public class AttachmentPanel extends Control {
}
