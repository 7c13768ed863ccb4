/** Stand-in for the Kingdee Cosmic platform (kd.bos): the design-time description of a control of a form (key and name). */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
	private final String key;
	private final LocaleString name;

	public ControlAp(String key, String name) {
		this.key = key;
		this.name = new LocaleString(name);
	}

	public String getKey() {
		return key;
	}

	public LocaleString getName() {
		return name;
	}
}
