/** Stand-in for the Kingdee Cosmic platform (kd.bos): an item of a list box control (id and text). */
package kd.bos.entity;

import java.io.Serializable;

public class ListboxItem implements Serializable {
	private String id;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
