/** Stand-in for the Kingdee Cosmic platform (kd.bos): a label control (its text is recorded). */
package kd.bos.form.control;

public class Label extends Control {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		show("label " + key + ": " + text);
	}
}
