/** Stand-in for the Kingdee Cosmic platform (kd.bos): the id (and optionally plug-in) that hears a confirmation's answer. */
package kd.bos.form;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final IConfirmCallBack plugin;

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public ConfirmCallBackListener(String callBackId, IConfirmCallBack plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public IConfirmCallBack getPlugin() {
		return plugin;
	}
}
