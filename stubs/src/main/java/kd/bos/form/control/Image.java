/** Stand-in for the Kingdee Cosmic platform (kd.bos): an image control (its url is recorded; uploads). */
package kd.bos.form.control;

public class Image extends Control {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
		String s = String.valueOf(url);
		show("image " + key + ": " + (s.length() > 80 ? s.substring(0, 60) + "...(" + s.length() + " chars)" : s));
	}
}
