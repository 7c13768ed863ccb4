/** Stand-in for the Kingdee Cosmic platform (kd.bos): the design-time description of a control of a form (key and name). */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
	private String key;
	private LocaleString name;

	public ControlAp() {
	}

	public ControlAp(String key, String name) {
		this.key = key;
		this.name = new LocaleString(name);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}
}
