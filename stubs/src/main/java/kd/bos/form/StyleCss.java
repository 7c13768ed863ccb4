/** Stand-in for the Kingdee Cosmic platform (kd.bos): the inline size of an opened form (nothing here reads it). */
package kd.bos.form;

public class StyleCss {
	public void setWidth(String width) {
	}

	public void setHeight(String height) {
	}
}
