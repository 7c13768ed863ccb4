/** Stand-in for the Kingdee Cosmic platform (kd.bos): which plug-in (class name) and action id hear of a child form closing. */
package kd.bos.form;

public class CloseCallBack {
	private final String className;
	private final String actionId;

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
