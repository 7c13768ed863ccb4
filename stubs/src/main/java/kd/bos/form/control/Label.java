/** Stand-in for the Kingdee Cosmic platform (kd.bos): a label control (its text is recorded). */
package kd.bos.form.control;

public class Label extends Control {
	public void setText(String text) {
		show("label " + key + ": " + text);
	}
}
