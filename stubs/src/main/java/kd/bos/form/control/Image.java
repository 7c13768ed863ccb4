/** Stand-in for the Kingdee Cosmic platform (kd.bos): an image control (its url is recorded; uploads). */
package kd.bos.form.control;

public class Image extends Control {
	public void setUrl(String url) {
		String s = String.valueOf(url);
		show("image " + key + ": " + (s.length() > 80 ? s.substring(0, 60) + "...(" + s.length() + " chars)" : s));
	}
}
